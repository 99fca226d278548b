/*
 * Holds one battle unit's stats and runs its side of combat. Base values are loaded from the
 * template arrays or copied from another unit, and resetToBase copies them into the current
 * arrays. Attack rolls, incoming hits, items, buffs and debuffs then adjust those current arrays.
 * Index 5 of curStats works as the health pool: it is clamped to baseStats[5], and checkDeath
 * marks the unit not alive when it reaches zero. One status effect at a time is tracked through
 * activeSkill and skillTicks; incoming hits set it and endTurn counts it down.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class Combatant extends Template {
	/**
	 * Filled by readFrom with a count-prefixed list of shorts; copyFrom gives each copy its own
	 * array.
	 */
	public short[] effectIds = new short[0];

	/**
	 * 等级
	 */
	public int level = 0;

	/**
	 * 可移动范围
	 */
	public int rangeLimit = 15;

	/**
	 * 经验值（敌人：掉落的金钱）
	 */
	public int exp = 0;

	/**
	 * 行动力条（*
	 */
	public int idleTicks = 0;

	/**
	 * 是否已行动过的标志
	 */
	public boolean acted = false;

	/**
	 * 是否可以移动的标志
	 */
	public boolean canMove = true;

	/**
	 * 是否可以行动的标志（*
	 */
	public boolean alive = true;

	/**
	 * 轮次计数(*)
	 */
	public int turnCount = 0;

	/**
	 * 命中计数(*)
	 */
	public int hitCount = 0;

	/**
	 * 回避计数(*)
	 */
	public int missCount = 0;

	/**
	 * 当前状态值
	 */
	public int[] curStats = new int[6];

	/**
	 * 命中率(%), 减伤率(%), 减伤换算值
	 */
	public int[] modifiers = new int[3];

	/**
	 * 技能表
	 */
	public int[][] skillTable = new int[3][3];

	/**
	 * 基础状态值
	 */
	public int[] baseStats = new int[6];

	/**
	 * 基础的命中率(%), 减伤率(%), 减伤换算值
	 */
	public int[] baseMods = new int[3];

	/**
	 * 基础技能表
	 */
	public int[][] baseSkillTable = new int[3][3];

	/**
	 * 附加行为值(ADDACT)
	 */
	public int flags = 0;

	/**
	 * 当前发动技能编号(-1:无技能)
	 */
	public int activeSkill = -1;

	/**
	 * 当前技能计时(*)
	 */
	public int skillTicks = 0;

	/**
	 * 显示姓名(UTF-8)
	 */
	public String displayName = "";

	/**
	 * 暴击负伤率(%)
	 */
	public short critRate = 20;

	/**
	 * 暴击攻击力补正(%)(>100)(*
	 */
	public short critBonus = 20;

	/**
	 * 击晕状态
	 */
	public boolean stunned = false;

	/**
	 * 最后一次受到的伤害(*)
	 */
	public int lastDamage = 0;

	/**
	 * 最后一次遭受的伤害的结果(*)
	 */
	public int lastHitResult = 0;

	/**
	 * 头衔(*
	 */
	public String title = "";

	/**
	 * 位置的X坐标(VSSV)
	 */
	public int homeX = 0;

	/**
	 * 位置的Y坐标(VSSV)
	 */
	public int homeY = 0;
	/**
	 * 增益
	 */
	public int[][] buffs = new int[10][2];
	/**
	 * 异常
	 */
	public int[][] debuffs = new int[10][2];

	/**
	 * 是否已经死亡
	 */
	public boolean dead = false;

	/**
	 * 是否已经隐藏
	 */
	public boolean hidden = false;

	/**
	 * 属性(-1:无)
	 */
	public int elementId = -1;

	/**
	 * 装备的魔法道具(null:无魔法道具）
	 */
	public Effect equipment = null;
	/**
	 * 行动力
	 */
	public int speed = 20;
	/**
	 * 移动力
	 */
	public int maxSpeed = 40;

	@Override
	public void copyFrom(Template other) {
		// Copies base values only. curStats, modifiers and skillTable are left as they were, so
		// resetToBase is needed before the copy fights.
		super.copyFrom(other);
		Combatant chara = (Combatant) other;
		level = chara.level;
		exp = chara.exp;
		MathUtil.copyArray(chara.baseStats, 0, baseStats, 0, baseStats.length);
		MathUtil.copyArray(chara.baseMods, 0, baseMods, 0, baseMods.length);
		// The loop bounds come from skillTable, but the values copied are the base table; both are
		// 3 by 3.
		for (int i = 0; i < skillTable.length; i++)
			for (int j = 0; j < skillTable[i].length; j++)
				baseSkillTable[i][j] = chara.baseSkillTable[i][j];
		displayName = chara.displayName;
		title = new String(chara.title);
		homeX = chara.homeX;
		homeY = chara.homeY;
		// A fresh array sized to the source, so the element copy below fills it completely and the
		// two units do not share it.
		effectIds = new short[chara.effectIds.length];
		speed = chara.speed;
		maxSpeed = chara.maxSpeed;
		MathUtil.copyArray(chara.effectIds, 0, effectIds, 0, effectIds.length);
		// When equipment is present it is duplicated through copyOf, so an equipped effect is not
		// shared between units.
		if (chara.equipment != null)
			equipment = chara.equipment.copyOf(chara.equipment);
		else
			equipment = chara.equipment;
	}

	/**
	 * 复制基础状态(基础状态 -> 当前状态)
	 */
	public void resetToBase() {
		MathUtil.copyArray(baseStats, 0, curStats, 0, baseStats.length);
		MathUtil.copyArray(baseMods, 0, modifiers, 0, baseMods.length);
		for (int i = 0; i < skillTable.length; i++)
			for (int j = 0; j < skillTable[i].length; j++)
				skillTable[i][j] = baseSkillTable[i][j];
		// Slots are freed with -1 directly, and their effects are not undone one by one, because
		// the copies above have already overwritten the current stats.
		for (int i = 0; i < buffs.length; i++)
			buffs[i][0] = -1;
		for (int i = 0; i < debuffs.length; i++)
			debuffs[i][0] = -1;
	}

	/**
	 * 处理战斗数值
	 * @param battle
	 * @param isAttacker true:主动  false:被动
	 */
	public void applyAction(BattleManager battle, boolean isAttacker) {
		// The passive path only raises an event, and onEvent has an empty body. On the active path
		// quickBattle picks resolveAttack, otherwise resolveDefend, and pruneDefeated runs after
		// either one.
		if (!isAttacker) {
			onEvent(battle.playerTeam);
		} else {
			if (battle.quickBattle) {
				resolveAttack(battle.playerTeam, battle.enemyTeam);
			} else {
				resolveDefend(battle.playerTeam, battle.enemyTeam);
			}
			battle.pruneDefeated();
		}
	}

	/**
	 * 发生事件
	 * @param party 
	 */
	private void onEvent(BaseUnit party) {

	}

	/**
	 * 执行行动
	 * @param battle 
	 */
	public void act(BattleManager battle) {
		// activeSkill 0 skips the action entirely, 2 takes the passive path, and -1 or any other
		// value attacks; endTurn runs in every case.
		switch (activeSkill) {
		case 0:
			break;
		case 2:
			applyAction(battle, false);
			break;
		default:
			applyAction(battle, true);
			break;
		}
		endTurn();
	}

	/**
	 * 结束行动
	 */
	public void endTurn() {
		// Resets the idle counter and acted flag and counts the turn before status ticking, so
		// tickStatus still sees the status that was active during this turn.
		idleTicks = 0;
		acted = false;
		turnCount++;
		tickStatus();
	}

	/**
	 * 回合结束时处理状态异常
	 */
	private void tickStatus() {
		switch (activeSkill) {
		// Status 1 drains a tenth of maximum health each turn but never kills: with baseStats[5]
		// 120 and 8 left, 8 - 12 = -4 is raised to 1.
		case 1:
			// 每回合扣除最大值的10%
			curStats[5] -=  baseStats[5] / 10;
			if (curStats[5] <= 0)
				curStats[5] = 1;
			break;
		default:
			break;
		}
		// Only a positive timer counts down; when it reaches zero the status is cleared, so a
		// status set with 3 ticks lasts through three endTurn calls.
		if (skillTicks > 0) {
			skillTicks--;
			if (skillTicks <= 0) {
				activeSkill = -1;
				skillTicks = 0;
			}
		}
	}

	/**
	 * 按几率解除当前状态异常
	 */
	public void maybeCancelSkill() {
		// There is nothing to cancel unless both a running timer and a status exist.
		if (skillTicks <= 0 || activeSkill == -1)
			return;

		// skillTable[status][0] is the percent chance to clear the status early: with 30, the
		// rolls 0 to 29 out of 0..99 clear it.
		if (MathUtil.randomInt(0, 99) >= skillTable[activeSkill][0])
			return;

		activeSkill = -1;
		skillTicks = 0;
	}

	/**
	 * 防御对方的攻击或者技能
	 * @param party
	 * @param target
	 */
	public abstract void resolveDefend(Party party, EnemyTeam target);

	/**
	 * 对敌人进行攻击
	 * @param party
	 * @param target
	 */
	public abstract void resolveAttack(Party party, EnemyTeam target);

	/**
	 * 计算干扰对本单位的影响
	 * @param obstacle
	 */
	public void computeDamageResult(Obstacle obstacle) {
		// lastDamage first holds health before the hit and then the change, so it is negative for
		// a loss and positive for a gain.
		lastDamage = curStats[5];
		receiveHit(obstacle);
		lastDamage = curStats[5] - lastDamage;
		// Result codes are chosen in order: 1 when health fell, or when nothing changed but the
		// obstacle carries a negative percent or flat value; 8 for a positive percent or flat
		// value; 64 when costY or ratePercent is positive; 0 otherwise.
		if (lastDamage < 0)
			lastHitResult = 1;
		else if (lastDamage == 0
				&& (obstacle.damagePercent < 0 || obstacle.values[5] < 0))
			lastHitResult = 1;
		else if (obstacle.damagePercent > 0 || obstacle.values[5] > 0)
			lastHitResult = 8;
		else if (obstacle.costY > 0 || obstacle.ratePercent > 0)
			lastHitResult = 64;
		else
			lastHitResult = 0;

	}

	/**
	 * 执行干扰活动
	 */
	public int receiveHit(Obstacle obstacle) {
		// The revives check runs before the alive check, so a reviving obstacle still applies to a
		// fallen unit; any other obstacle returns 4 with no effect.
		if (obstacle.revives)
			alive = true;
		if (!alive)
			return 4;
		// Kinds 17 to 72 go to resolveSkill as 0 to 55 and skip the health change below;
		// resolveSkill here always returns 0.
		if (obstacle.kind >= 17 && obstacle.kind <= 72)
			return resolveSkill(obstacle.kind - 17);
		// The flags line up with status ids 0, 1 and 2, so each one clears the status of the same
		// index.
		boolean[] curesStatus = {obstacle.blocking, obstacle.curesPoison, obstacle.flipped};
		if (activeSkill != -1 && curesStatus[activeSkill])
			activeSkill = -1;
		// The percent change is applied first and clamped, then the flat costX is applied and
		// clamped again. With maximum 200 and 50 left, damagePercent 25 gives 100, then costX -120
		// gives -20, which is clamped to 0.
		curStats[5] += baseStats[5] * obstacle.damagePercent / 100;
		curStats[5] = MathUtil.clamp(curStats[5], 0, baseStats[5]);
		curStats[5] += obstacle.costX;
		curStats[5] = MathUtil.clamp(curStats[5], 0, baseStats[5]);
		return 0;
	}

	/**
	 * 解析和执行技能
	 * @param skillType
	 */
	public int resolveSkill(int skillType) {
		return 0;
	}

	/**
	 * 受到攻击或者对对方释放技能效果
	 * @param damage
	 */
	public void takeDamage(int[] damage) {
		// Works on a copy so the caller's array is not changed. The layout is [damage, status 0,
		// status 1, status 2, result], as built by rollAttackAgainst.
		int[] damage2 = new int[damage.length];
		MathUtil.copyArray(damage, 0, damage2, 0, damage2.length);
		lastHitResult = damage2[4];
		// Result 2 is a miss and 0 an empty result; in both cases only the code is recorded.
		if (damage2[4] == 2 || damage2[4] == 0)
			return;

		// curStats[3] is a dodge chance in hundredths of a percent: 500 dodges on 5% of rolls.
		if (MathUtil.randomInt(0, 9999) < curStats[3]) {
			lastHitResult = 2;
			return;
		}
		// The reduction percent is recomputed as counts[1] plus curStats[2] divided by
		// modifiers[2]. When modifiers[2] is 0 the previous modifiers[1] is kept, which also
		// avoids dividing by zero.
		if (modifiers[2] != 0)
			modifiers[1] = counts[1] + curStats[2] / modifiers[2];
		// Example: 50 damage with 20% reduction gives 50 * 80 / 100 = 40. A result of 0 or less is
		// raised to 1, so every landed hit costs health.
		damage2[0] *= (100 - modifiers[1]);
		damage2[0] /= 100;
		if (damage2[0] <= 0)
			damage2[0] = 1;
		curStats[5] -= damage2[0];
		lastDamage = damage2[0];
		// Each status slot can be inflicted, and skillTable[i][0] acts as resistance: with 40, a
		// roll of 40..99 applies it. A later slot overrides an earlier one as activeSkill, and the
		// amount doubles as the duration.
		for (int i = 0; i < 3; i++) {
			if (damage2[i + 1] > 0 && MathUtil.randomInt(0, 99) >= skillTable[i][0]) {
				skillTable[i][2] = damage2[i + 1];
				activeSkill = i;
				skillTicks = damage2[i + 1];
			}
		}
	}

	/**
	 * 检查角色死亡
	 */
	public void checkDeath() {
		// Clamps health at zero and clears any status. The last-hit fields are reset even when the
		// unit survives, so read them before calling.
		if (curStats[5] <= 0) {
			curStats[5] = 0;
			alive = false;
			activeSkill = -1;
		}
		lastDamage = 0;
		lastHitResult = 0;
	}

	/**
	 * 对本单位任意角色进行攻击
	 */
	public int[] rollAttack() {
		// Damage is drawn between curStats[0] and curStats[1], and the hit chance is modifiers[0]
		// percent, giving code 1 for a hit and 2 for a miss. A critical, with chance curStats[4]
		// out of 10000, sets damage to twice the maximum and ORs in 0x10: a maximum of 30 gives 60
		// with code 0x11.
		int[] result = new int[2];
		result[0] = curStats[0] + MathUtil.randomInt(0, curStats[1] - curStats[0]);
		if (MathUtil.randomInt(0, 99) >= modifiers[0]) {
			result[1] = 2;
		} else {
			result[1] = 1;
			if (MathUtil.randomInt(0, 9999) < curStats[4]) {
				result[0] = curStats[1] * 2;
				result[1] |= 0x10;
			}
		}
		return result;
	}

	/**
	 * 对指定的角色进行攻击
	 * @param attacker
	 */
	public int[] rollAttackAgainst(Combatant attacker) {
		int[] result = new int[5];
		for (int i = 0; i < result.length; i++)
			result[i] = 0;
		// Hit chance rises by one point per three levels above the other unit: base 90 at level 10
		// against level 4 gives 92. The value stays in modifiers[0] after the call. Integer
		// division truncates toward zero, so a level difference of -2 to 2 changes nothing.
		modifiers[0] = baseMods[0] + (level - attacker.level) / 3;
		if (MathUtil.randomInt(0, 99) >= modifiers[0]) {
			//失败(MISS)
			result[4] = 2;
			return result;
		}
		result[0] = curStats[0] + MathUtil.randomInt(0, curStats[1] - curStats[0]);
		result[4] = 1;
		if (MathUtil.randomInt(0, 9999) < curStats[4]) {
			//暴击
			result[0] = curStats[1] * 2;
			result[4] |= 0x10;
		}
		// Each status slot is inflicted with chance skillTable[i][1] percent and carries the
		// strength skillTable[i][2].
		for (int i = 0; i < 3; i++) {
			if (MathUtil.randomInt(0, 99) < skillTable[i][1]) {
				result[i + 1] = skillTable[i][2];
			}
		}
		return result;
	}

	/**
	 * 读取基础状态(模板数值 -> 基础状态)
	 */
	public void loadBaseStats() {
		// The template arrays values, counts and matrix map to base stats, base modifiers and the
		// base skill table; resetToBase must follow to make them current.
		for (int i = 0; i < 6; i++)
			baseStats[i] = values[i];
		for (int i = 0; i < 3; i++)
			baseMods[i] = counts[i];
		for (int i = 0; i < 3; i++)
			for (int k = 0; k < 3; k++)
				baseSkillTable[i][k] = matrix[i][k];
	}

	/**
	 * Counts down each occupied buff slot. On expiry removeLevelBonus is called with the Actor at
	 * that index before the slot is freed, undoing applyLevelBonus.
	 */
	public void tickBuffs() {
		// 增益盒减值
		for (int i = buffs.length - 1; i >= 0; i--) {
			if (buffs[i][0] != -1) {
				buffs[i][1]--;
				if (buffs[i][1] <= 0) {
					buffs[i][1] = 0;
					removeLevelBonus(Actor.all[buffs[i][0]]);
					buffs[i][0] = -1;
				}
			}
		}
	}

	/**
	 * The same countdown for debuffs, undone through removeItem, the reverse of applyItem.
	 */
	public void tickDebuffs() {
		// 异常盒减值
		for (int i = debuffs.length - 1; i >= 0; i--) {
			if (debuffs[i][0] != -1) {
				debuffs[i][1]--;
				if (debuffs[i][1] <= 0) {
					debuffs[i][1] = 0;
					removeItem(Actor.all[debuffs[i][0]]);
					debuffs[i][0] = -1;
				}
			}
		}
	}

	/**
	 * 增加角色Buff/等级提升效果
	 * @param item
	 */
	public void addBuff(Actor item) {
		// A buff of the same kind only extends to the longer duration. Scanning downward leaves
		// free at the lowest empty index; when no slot is empty, free stays 0 and slot 0 is
		// replaced.
		int free = 0;
		for (int i = buffs.length - 1; i >= 0; i--) {
			if (buffs[i][0] == item.kind) {
				buffs[i][1] = Math.max(item.scale, buffs[i][1]);
				return;
			}
			if (buffs[i][0] == -1)
				free = i;
		}
		buffs[free][0] = item.kind;
		buffs[free][1] = item.scale;
	}
	/**
	 * 增加角色DeBuff效果
	 * @param item
	 */
	public void addDebuff(Actor item) {
		// Same slot rules as addBuff, applied to the debuff table.
		int free = 0;
		for (int i = debuffs.length - 1; i >= 0; i--) {
			if (debuffs[i][0] == item.kind) {
				debuffs[i][1] = Math.max(item.scale, debuffs[i][1]);
				return;
			}
			if (debuffs[i][0] == -1)
				free = i;
		}
		debuffs[free][0] = item.kind;
		debuffs[free][1] = item.scale;
	}
	/**
	 * 启动效果
	 * @param item
	 * @param flags
	 */
	public void applyItem(Actor item, int flags) {

		// The hidden flag revives the unit before the alive check. lastDamage keeps the health
		// from before use, so a later takeHit can work out the change.
		if (item.hidden)
			alive = true;
		if (!alive)
			return;
		lastDamage = curStats[5];
		// A percent heal on maximum health, then clamped: cost 30 on maximum 200 adds 60.
		curStats[5] += baseStats[5] * item.cost / 100;
		curStats[5] = MathUtil.clamp(curStats[5], 0, baseStats[5]);

		for (int i = 0; i < values.length; i++)
			curStats[i] += item.values[i];
		// With both 0x10 and 0x8 set in flags, the flat health value is applied a second time.
		if ((flags & 0x10) != 0 && (flags & 0x8) != 0)
			curStats[5] += item.values[5];
		curStats[5] = MathUtil.clamp(curStats[5], 0, baseStats[5]);
		for (int i = 0; i < counts.length; i++)
			modifiers[i] += item.counts[i];
		// Chances add up, but strength keeps the larger value, which is why removeItem cannot
		// subtract it and sets it to 0 instead.
		for (int i = 0; i < 3; i++) {
			skillTable[i][0] += item.matrix[i][0];
			skillTable[i][1] += item.matrix[i][1];
			skillTable[i][2] = Math.max(skillTable[i][2],
					item.matrix[i][2]);
		}
		// 装备效果
		curStats[2] += baseStats[2] * item.cooldown / 100;
		curStats[2] += item.values[2];
		curStats[0] += baseStats[0] * item.reach / 100;
		curStats[0] += item.values[0];
		curStats[1] += baseStats[1] * item.reach / 100;
		curStats[1] += item.values[1];
	}
	public void removeItem(Actor item) {
		// Mirrors applyItem except that health (index 5) is left alone, so healing from an item is
		// kept after it expires.
		for (int i = 0; i < values.length; i++)
			if (i != 5)
				curStats[i] -= item.values[i];
		for (int i = 0; i < counts.length; i++)
			modifiers[i] -= item.counts[i];
		for (int i = 0; i < 3; i++) {
			skillTable[i][0] -= item.matrix[i][0];
			skillTable[i][1] -= item.matrix[i][1];
			skillTable[i][2] = 0;
		}

		curStats[2] -= baseStats[2] * item.cooldown / 100;
		curStats[2] -= item.values[2];
		curStats[0] -= baseStats[0] * item.reach / 100;
		curStats[0] -= item.values[0];
		curStats[1] -= baseStats[1] * item.reach / 100;
		curStats[1] -= item.values[1];
	}
	/**
	 * 等级提升补正
	 * @param item
	 */
	public void applyLevelBonus(Actor item) {
		// Health changes keep at least 1, so a bonus can lower health but cannot kill. Hit chance
		// is set to 100 plus skills[10] rather than added to, and removeLevelBonus restores it to
		// baseMods[0].
		curStats[5] += baseStats[5] * item.skills[1] / 100;
		curStats[5] = MathUtil.clamp(curStats[5], 1, baseStats[5]);
		curStats[5] += item.skills[0];
		curStats[5] = MathUtil.clamp(curStats[5], 1, baseStats[5]);
		curStats[0] += baseStats[0] * item.reach / 100;
		curStats[1] += baseStats[1] * item.reach / 100;
		curStats[4] += item.skills[9];
		curStats[3] += item.skills[8];
		curStats[2] += item.skills[7];
		modifiers[1] += item.skills[11];
		modifiers[0] = 100;
		modifiers[0] += item.skills[10];
	}

	/**
	 * 恢复变化前的补正值
	 * @param item
	 */
	public void removeLevelBonus(Actor item) {
		curStats[0] -= baseStats[0] * item.reach / 100;
		curStats[1] -= baseStats[1] * item.reach / 100;
		curStats[4] -= item.skills[9];
		curStats[3] -= item.skills[8];
		curStats[2] -= item.skills[7];
		modifiers[1] -= item.skills[11];
		modifiers[0] = baseMods[0];
	}

	/**
	 * 计算动作执行结果
	 * @param action
	 */
	public int[] buildHitResult(Actor action) {
		// Fills the same five-slot layout that takeHit reads.
		int[] result = new int[5];
		for (int i = 0; i < result.length; i++)
			result[i] = 0;
		// A defense of 2 or less marks an action that deals no damage, and the code tells the
		// target what kind it is: 8 for a health change, 64 when power or range is set, 128
		// otherwise.
		if (action.defense <= 2) {
			if (action.cost > 0 || action.values[5] > 0)
				result[4] = 8;
			else if (action.power > 0 || action.range > 0) {
				result[4] = 64;
			} else {
				result[4] = 128;
			}
		} else {
			if (action.stamina == 0) {
				int[] vals = rollAttack();
				// morale is a percent bonus: a roll of 40 with morale 50 gives 40 * 150 / 100 =
				// 60. When stamina is set, the amount comes from this unit's maximum health and
				// the result code stays 0.
				result[0] = vals[0] * (100 + action.morale) / 100;
				result[4] = vals[1];
			} else {
				result[0] = baseStats[5] * (100 + action.morale) / 100;
			}
		}
		result[1] = action.skills[13];
		result[2] = action.skills[14];
		result[3] = action.skills[15];
		return result;
	}

	/**
	 * 计算对本单位的影响
	 * @param damage
	 */
	public void takeHit(int[] damage) {
		int[] damage2 = new int[damage.length];
		MathUtil.copyArray(damage, 0, damage2, 0, damage2.length);
		// Unlike takeDamage, the codes are tested as bits here, so 0x11 from a critical still
		// counts as a hit.
		lastHitResult = damage2[4];
		if ((damage2[4] & 2) != 0)
			return;
		// Non-damage codes skip the damage. lastDamage -= curStats[5] gives the health lost only
		// if lastDamage already holds health from before, as applyItem leaves it.
		if ((damage2[4] & 8) != 0 || (damage2[4] & 64) != 0
				|| (damage2[4] & 128) != 0) {
			lastDamage -= curStats[5];
			return;
		}
		if (modifiers[2] != 0)
			modifiers[1] = counts[1] + curStats[2] / modifiers[2];
		damage2[0] *= (100 - modifiers[1]);
		damage2[0] /= 100;
		if (damage2[0] <= 0)
			damage2[0] = 1;
		curStats[5] -= damage2[0];
		lastDamage -= curStats[5];
		for (int i = 0; i < 3; i++) {
			// Only the first slot that is not fully resisted (below 100) is applied, and no roll
			// is made.
			if (damage2[i + 1] > 0 && skillTable[i][0] < 100) {
				skillTable[i][2] = damage2[i + 1];
				activeSkill = i;
				skillTicks = damage2[i + 1];
				return;
			}
		}
	}

	/**
	 * 读取JAVA二进制数据文件
	 * @param is
	 */
	public void readFrom(DataInputStream is) {
		// Fields follow the template data in a fixed order that must match the file: flags, exp,
		// name, element, title, Y before X, two speed values, then a count and that many effect
		// ids. An IOException stops reading and leaves the later fields unchanged.
		super.readFrom(is);
		try {
			flags = is.readShort();
			exp = is.readUnsignedShort();
			displayName = is.readUTF();
			elementId = is.readShort();
			title = is.readUTF();
			homeY = is.readShort();
			homeX = is.readShort();
			speed = is.readShort();
			maxSpeed = is.readShort();
			effectIds = new short[is.readShort()];
			for (int i = 0; i < effectIds.length; i++)
				effectIds[i] = is.readShort();
		} catch (IOException e) {
		}
	}
}
