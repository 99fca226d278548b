/*
 * Player character built on Combatant. It tracks current and maximum hp, mp and sp, item slots,
 * and a list of owned effect ids. applyEffects rebuilds the derived stats from scratch:
 * loadBaseStats resets the bases, then card bonuses from filled slots, bonuses from active effects
 * and the saved flat bonuses are added, and recalcStats pulls current values back under the new
 * caps. setLevel adds per-level growth to the values that percent bonuses scale. saveState and
 * loadState write and read the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Hero extends Combatant {

    public int attackRate = 0;
    public int defenseRate = 0;
    public int maxStat = 0;
    public int sex = 0;
    public int[] statGrowth = new int[6];

    public int currentHp = 0;
    public int currentMp = 0;
    public int currentSp = 0;
    public int maxHp = 0;
    public int maxMp = 0;
    public int maxSp = 0;

    public short[] itemSlots = new short[5];

    public int pendingGold = 0;
    public Image[] frames = new Image[0];
    public int[] routeNodes = new int[0];
    public int growthRate = 0;

    public String name3 = "";
    public static Hero[] allHeroes = new Hero[0];
    public boolean dirty = false;
    // 数据中数值所对应的等级
    public int baseLevel = 0;

    /**
     * src must be a Hero or the cast fails. itemSlots and routeNodes get fresh arrays of the
     * source's length, while statGrowth is copied into this hero's own array at its own length.
     * growthRate, pendingGold, baseLevel and the bonus fields are not copied.
     */
    public void copyFrom(Template src) {
        super.copyFrom(src);
        Hero h = (Hero) src;
        attackRate = h.attackRate;
        defenseRate = h.defenseRate;
        maxStat = h.maxStat;
        sex = h.sex;
        MathUtil.copyArray(h.statGrowth, 0, this.statGrowth, 0, this.statGrowth.length);
        currentHp = h.currentHp;
        currentMp = h.currentMp;
        currentSp = h.currentSp;
        maxHp = h.maxHp;
        maxMp = h.maxMp;
        maxSp = h.maxSp;
        itemSlots = new short[h.itemSlots.length];
        MathUtil.copyArray(h.itemSlots, 0, this.itemSlots, 0, this.itemSlots.length);
        routeNodes = new int[h.routeNodes.length];
        MathUtil.copyArray(h.routeNodes, 0, this.routeNodes, 0, this.routeNodes.length);
        name3 = h.name3;
    }

    /**
     * Replaces the base reset with one that only clears pendingGold; tickStatus and resetForTurn
     * reach the full base reset through super.
     */
    public void resetToBase() {
        pendingGold = 0;
    }

    public void tickStatus() {
        super.resetToBase();
        currentHp = maxHp;
        currentSp = maxSp;
        pendingGold = 0;
    }

    // Skills come in groups of four; a new group must start at its first entry
    public int resolveSkill(int targetSkillId) {
        // Returns 3 when the level is too low or the id does not start a new group, 0 for the next
        // step in an owned group (slot replaced), 2 for an id already owned or lower, 1 for a
        // skipped step, and 5 when a new group is appended. With 8 owned: 9 gives 0, 11 gives 1
        // and 8 gives 2. Tier-1 entries trigger a rebuild.
        if (level < GameConfig.skillLevels[targetSkillId]) {
            return 3;
        }
        for (int i = 0; i < effectIds.length; i++) {
            if (targetSkillId / 4 == effectIds[i] / 4) {
                if (targetSkillId == effectIds[i] + 1) {
                    setRouteNode(i, targetSkillId);
                    if (Actor.all[targetSkillId].tier == 1) {
                        applyEffects(0);
                    }
                    return 0;
                } else if (targetSkillId <= effectIds[i]) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }
        if (targetSkillId % 4 == 0) {
            appendRouteNode(targetSkillId);
            if (Actor.all[targetSkillId].tier == 1) {
                applyEffects(0);
            }
            return 5;
        }
        return 3;
    }

    private void applyItemIfActive(Actor e) {
        if (e.tier == 0) {
            return;
        }
        applyItemBonuses(e);
    }

    public void applyItemBonuses(Actor e) {
        // Percent bonuses scale the hero's own values and truncate, so values[0] = 50 with reach
        // 20 adds 10.
        baseStats[0] += values[0] * e.reach / 100;
        baseStats[1] += values[1] * e.reach / 100;
        baseStats[2] += values[2] * e.cooldown / 100;
        baseStats[5] += values[5] * e.cost / 100;
        maxHp += attackRate * e.power / 100;
        maxHp += e.range / 100;

        for (int i = 0; i < baseStats.length; i++) {
            baseStats[i] += e.values[i];
        }
        for (int i = 0; i < baseMods.length; i++) {
            baseMods[i] += e.counts[i];
        }
        // baseMods[1] is recomputed here, not added to, from the running baseStats[2]; baseMods[2]
        // must be non-zero or the division throws.
        baseMods[1] = counts[1] + baseStats[2] / baseMods[2];
        for (int i = 0; i < baseSkillTable.length; i++) {
            for (int j = 0; j < baseSkillTable[i].length - 1; j++) {
                baseSkillTable[i][j] += e.matrix[i][j];
            }
        }
        maxSp += e.speed;
    }

    private void applyCardBonuses(TileData e) {
        // Cards multiply by whole factors rather than percentages, and unlike effects they leave
        // maxSp alone.
        baseStats[5] += values[5] * e.powerScale;
        maxHp += attackRate * e.levelScale;
        maxHp += e.flatBonus;

        for (int i = 0; i < baseStats.length; i++) {
            baseStats[i] += e.values[i];
        }
        for (int i = 0; i < baseMods.length; i++) {
            baseMods[i] += e.counts[i];
        }
        baseMods[1] = counts[1] + baseStats[2] / baseMods[2];
        for (int i = 0; i < baseSkillTable.length; i++) {
            for (int j = 0; j < baseSkillTable[i].length - 1; j++) {
                baseSkillTable[i][j] += e.matrix[i][j];
            }
        }
    }

    public void resolveAttack(Party party, EnemyTeam enemyParty) {
        // Only the first enemy is hit, and it must be a Tower. On a kill, gold is queued in
        // pendingGold and the enemy is removed, so the next call targets the new first unit.
        if (enemyParty.count <= 0) {
            return;
        }
        Tower target = (Tower) enemyParty.units[0];
        target.takeDamage(rollAttackAgainst(target));
        target.checkDeath();
        if (!target.alive) {
            party.gainExperience(target);
            pendingGold += computeGoldReward(party.averageLevel, target);
            enemyParty.removeEnemy(0);
        }
    }

    public void resolveDefend(Party party, EnemyTeam enemyParty) {
    }

    public static int computeGoldReward(int averageLevel, Combatant target) {
        int levelDiff = target.level - averageLevel;
        // Gold starts at exp and moves by goldLevelPercent of it per level the target sits above
        // the party average (down when below). It is then clamped between 0 and exp times
        // goldCapMultiplier and scaled by goldScale / 5. With exp 100, two levels above and a
        // percent of 10, it is 120 before the cap.
        int gold = target.exp + target.exp * levelDiff * GameConfig.goldLevelPercent / 100;
        gold = MathUtil.clamp(gold, 0, target.exp * GameConfig.goldCapMultiplier);
        return gold * GameConfig.goldScale / 5;
    }

    public void appendRouteNode(int nodeId) {
        short[] tmp = new short[effectIds.length + 1];
        MathUtil.copyArray(effectIds, 0, tmp, 0, effectIds.length);
        tmp[effectIds.length] = (short) nodeId;
        effectIds = null;
        effectIds = tmp;
    }

    public void setRouteNode(int slotIndex, int nodeId) {
        effectIds[slotIndex] = (short) nodeId;
    }

    public void loadBaseStats() {
        super.loadBaseStats();
        // The maxima restart from these base fields, so bonuses added during a rebuild do not pile
        // up across rebuilds.
        maxHp = attackRate;
        maxMp = defenseRate;
        maxSp = maxStat;
    }

    public void setLevel(int newLevel) {
        // Growth is applied as the difference from the current level, so going down subtracts.
        // Going from level 3 to 5 with statGrowth[0] = 4 adds 8; attackRate, which seeds maxHp,
        // grows by growthRate per level.
        for (int i = 0; i < values.length; i++) {
            values[i] += statGrowth[i] * (newLevel - level);
        }
        attackRate += (newLevel - level) * growthRate;
        level = newLevel;
    }

    public void applyLevelBonus(Actor e) {
        // Each pool is clamped after the percent step and again after the flat step: with maxHp
        // 200 and skills[3] = 10, hp rises by 20 before skills[2] is added. sp is not clamped.
        currentHp += e.skills[3] * maxHp / 100;
        currentHp = MathUtil.clamp(currentHp, 0, maxHp);
        currentHp += e.skills[2];
        currentHp = MathUtil.clamp(currentHp, 0, maxHp);
        currentMp += e.skills[5] * maxMp / 100;
        currentMp = MathUtil.clamp(currentMp, 0, maxMp);
        currentMp += e.skills[4];
        currentMp = MathUtil.clamp(currentMp, 0, maxMp);
        currentSp += e.skills[6];
        super.applyLevelBonus(e);
    }

    public void applyItem(Actor e, int tick) {
        super.applyItem(e, tick);
        if (!alive) {
            return;
        }
        currentHp += maxHp * e.power / 100;
        currentHp = MathUtil.clamp(currentHp, 0, maxHp);
        currentHp += e.range;
        currentHp = MathUtil.clamp(currentHp, 0, maxHp);
        currentMp += maxMp * e.hp / 100;
        currentMp = MathUtil.clamp(currentMp, 0, maxMp);
        currentMp += e.maxHp;
        currentMp = MathUtil.clamp(currentMp, 0, maxMp);
    }

    public void computeDamageResult(Obstacle s) {
        int hpBefore = currentHp;
        super.computeDamageResult(s);
        // When bit 0x40 is set after the base computation, lastDamage becomes currentHp minus its
        // value before the call.
        if ((lastHitResult & 0x40) != 0) {
            lastDamage = currentHp - hpBefore;
        }
    }

    public int receiveHit(Obstacle s) {
        int base = super.receiveHit(s);
        // A non-zero base code is passed through, 4 reports a dead hero, and 0 means hp was raised
        // by ratePercent of maxHp plus costY.
        if (base != 0) {
            return base;
        }
        if (!alive) {
            return 4;
        }
        currentHp += maxHp * s.ratePercent / 100;
        currentHp = MathUtil.clamp(currentHp, 0, maxHp);
        currentHp += s.costY;
        currentHp = MathUtil.clamp(currentHp, 0, maxHp);
        return 0;
    }

    public void readFrom(DataInputStream in) {
        super.readFrom(in);
        try {
            // After the base record come five shorts, a counted list of growth values, a counted
            // list of item slots, then a UTF name. An IOException ends the read quietly and leaves
            // the remaining fields as they were.
            attackRate = in.readShort();
            defenseRate = in.readShort();
            sex = in.readShort();
            maxStat = in.readShort();
            growthRate = in.readShort();
            statGrowth = new int[in.readShort()];
            for (int i = 0; i < statGrowth.length; i++) {
                statGrowth[i] = in.readShort();
            }
            itemSlots = new short[in.readShort()];
            for (int i = 0; i < itemSlots.length; i++) {
                itemSlots[i] = in.readShort();
            }
            // routeHistory and slotHistory hold separate copies of the effect ids and item slots
            // as just read.
            routeHistory = null;
            routeHistory = new short[effectIds.length];
            MathUtil.copyArray(effectIds, 0, routeHistory, 0, effectIds.length);
            slotHistory = null;
            slotHistory = new short[itemSlots.length];
            MathUtil.copyArray(itemSlots, 0, slotHistory, 0, itemSlots.length);
            name3 = in.readUTF();
        } catch (IOException e) {
        }
    }

    public void recalcStats() {
        for (int i = 0; i < curStats.length; i++) {
            curStats[i] = MathUtil.clamp(curStats[i], 0, baseStats[i]);
        }
        for (int i = 0; i < modifiers.length; i++) {
            modifiers[i] = MathUtil.clamp(modifiers[i], 0, baseMods[i]);
        }
        for (int i = 0; i < skillTable.length; i++) {
            for (int j = 0; j < skillTable[i].length; j++) {
                skillTable[i][j] = MathUtil.clamp(skillTable[i][j], 0, baseSkillTable[i][j]);
            }
        }
        currentHp = MathUtil.clamp(currentHp, 0, maxHp);
        currentMp = MathUtil.clamp(currentMp, 0, maxMp);
        currentSp = MathUtil.clamp(currentSp, 0, maxSp);
    }

    public void resetForTurn() {
        super.resetToBase();
        currentHp = maxHp;
        currentMp = 0;
        currentSp = maxSp;
    }

    public static final short[][] spawnPoints = {{192, 151}, {205, 183}, {218, 215}};
    public int bonusCounter = 0;
    public int lastMove = 0;
    private short bonusAtk = 0;
    private short bonusDef = 0;
    private short bonusSpd = 0;
    private short bonusCrit = 0;
    private short bonusEvade = 0;
    private short bonusLuck = 0;
    private short bonusExp = 0;
    public short[] routeHistory = null;
    public short[] slotHistory = null;

    public void applyEffects(int levelDelta) {
        if (levelDelta != 0) {
            setLevel(level + levelDelta);
        }
        loadBaseStats();
        // This step adds to baseMods[1] instead of recomputing it, and it too needs baseMods[2] to
        // be non-zero.
        baseMods[1] += baseStats[2] / baseMods[2];

        for (int s = 0; s < itemSlots.length; s++) {
            if (itemSlots[s] == -1) {
                continue;
            }
            applyCardBonuses(TileData.items[itemSlots[s]]);
        }
        for (int s = 0; s < effectIds.length; s++) {
            applyItemIfActive(Actor.all[effectIds[s]]);
        }
        // Flat bonuses come last: bonusCrit counts in hundreds of baseStats[4], and bonusLuck goes
        // into the first column of skill rows 0 to 2. bonusSpd arrives after the per-bonus
        // recompute of baseMods[1], so it does not reach it.
        baseStats[0] += bonusAtk;
        baseStats[1] += bonusDef;
        baseStats[2] += bonusSpd;
        baseStats[4] += bonusCrit * 100;
        baseStats[5] += bonusEvade;
        baseSkillTable[0][0] += bonusLuck;
        baseSkillTable[1][0] += bonusLuck;
        baseSkillTable[2][0] += bonusLuck;
        maxMp += bonusExp;
    }

    public void setItemSlot(int slot, int itemIndex) {
        // The old item goes back to the party inventory and the new one is taken out before the
        // slot changes. -1 empties the slot, and the rebuild comes before recalcStats so the clamp
        // sees the new caps.
        if (itemSlots[slot] != -1) {
            Party.instance.addItem(itemSlots[slot]);
        }
        if (itemIndex != -1) {
            Party.instance.removeItem(itemIndex);
        }
        itemSlots[slot] = (short) itemIndex;
        applyEffects(0);
        recalcStats();
    }

    public void loadState(DataInputStream in) throws IOException {
        // Reads in saveState's order: byte-counted slot and effect lists, then level, mp, exp,
        // seven bonuses, curStats[5] and hp.
        int cnt = in.readByte();
        itemSlots = new short[cnt];
        for (int i = 0; i < cnt; i++) {
            itemSlots[i] = in.readShort();
        }
        cnt = in.readByte();
        effectIds = new short[cnt];
        for (int i = 0; i < cnt; i++) {
            effectIds[i] = in.readShort();
        }
        // Rebuild stats from the base level up to the saved level
        setLevel(baseLevel);
        // The byte read here is the saved level, so this delta lifts the level from baseLevel to
        // it.
        applyEffects(in.readByte() - baseLevel);
        resetForTurn();
        currentMp = in.readShort();
        exp = in.readInt();
        alive = true;
        bonusAtk = in.readShort();
        bonusDef = in.readShort();
        bonusSpd = in.readShort();
        bonusCrit = in.readShort();
        bonusEvade = in.readShort();
        bonusLuck = in.readShort();
        bonusExp = in.readShort();
        // The earlier rebuild ran with the old bonus values; this one includes the bonuses just
        // read.
        applyEffects(0);
        super.resetToBase();
        curStats[5] = in.readShort();
        currentHp = in.readShort();
        // A saved curStats[5] of 0 or less loads the hero as dead.
        if (curStats[5] <= 0) {
            alive = false;
        }
    }

    public void saveState(DataOutputStream out) throws IOException {
        out.writeByte(itemSlots.length);
        for (int i = 0; i < itemSlots.length; i++) {
            out.writeShort(itemSlots[i]);
        }
        out.writeByte(effectIds.length);
        for (int i = 0; i < effectIds.length; i++) {
            out.writeShort(effectIds[i]);
        }
        // Level and both counts go out as single bytes, so they must fit a byte for loadState to
        // read them back.
        out.writeByte(level);
        out.writeShort(currentMp);
        out.writeInt(exp);
        out.writeShort(bonusAtk);
        out.writeShort(bonusDef);
        out.writeShort(bonusSpd);
        out.writeShort(bonusCrit);
        out.writeShort(bonusEvade);
        out.writeShort(bonusLuck);
        out.writeShort(bonusExp);
        out.writeShort(curStats[5]);
        out.writeShort(currentHp);
    }

    public int canEquip(TileData e) {
        // Checks run in order, so the first failure decides: 1 if the level is too low, 2 on a sex
        // mismatch (e.sex 2 fits either), 3 on an owner mismatch (owner 4 fits any kind), 0 if
        // equippable.
        if (level < e.minLevel) {
            return 1;
        }
        if (e.sex == 2 || sex == e.sex) {
            if (e.owner == 4 || kind == e.owner) {
                return 0;
            }
            return 3;
        }
        return 2;
    }
}
