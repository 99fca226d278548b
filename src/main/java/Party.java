/*
 * Holds the player's party: a roster of heroes taken from Hero.allHeroes, two inventories (items
 * and key items) kept as parallel id and count arrays, gold, and the drops and experience won from
 * towers. readHeader loads the starting inventory and copies it into the default arrays, which
 * resetDefaults later restores. writeTo and readStorage save and reload the inventories, gold,
 * roster and every hero's state in the same order. Adding or removing an inventory entry rebuilds
 * both arrays one element longer or shorter, so each array's length always equals the number of
 * distinct entries. The inherited count marks how many leading roster slots are active, and
 * updateAverageLevel averages over those slots.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Party extends BaseUnit
{
    /**
     * Item ids won by gainExperience since the last onReset; each call appends to this array.
     */
    public int[] gainedItemIds;
    public int[] gainedKeyIds;
    /**
     * Already multiplied by GameConfig.expMultiplier when added; onReset sets it back to zero.
     */
    public int pendingExp;
    /**
     * Added to the mean hero level in updateAverageLevel; starts at 1 and is replaced by
     * readHeader.
     */
    public int levelBonus;
    /**
     * The mean level of the active units plus levelBonus, used by gainExperience to scale
     * experience.
     */
    public int averageLevel;
    /**
     * keyItemIds[i] and keyItemCounts[i] describe the same entry, so every change to one array has
     * to change the other at the same index.
     */
    public short[] keyItemIds;
    public short[] keyItemCounts;
    public short itemIds[];
    public short itemCounts[];
    public static final int[] levelSteps;
    public int gold;
    /**
     * Number of heroes in the roster; it matches unitIds.length after addMember, removeMember and
     * readStorage.
     */
    public int memberCount;
    /**
     * Set by each constructor call, so it refers to the most recently created party.
     */
    public static Party instance;
    /**
     * Snapshot of the starting inventory taken in readHeader; resetDefaults copies from it, and
     * nothing else changes it.
     */
    private short[] defaultKeyIds;
    private short[] defaultKeyCounts;
    private short[] defaultItemIds;
    private short[] defaultItemCounts;

    static
    {
        levelSteps = new int[] { 0, 0, 5, 5, 10, 10 };
    }

    public Party()
    {
        gainedItemIds = new int[0];
        gainedKeyIds = new int[0];
        pendingExp = 0;
        levelBonus = 1;
        averageLevel = 1;
        keyItemIds = new short[0];
        keyItemCounts = new short[0];
        itemIds = new short[0];
        itemCounts = new short[0];
        gold = 0;
        memberCount = 0;
        defaultKeyIds = new short[0];
        defaultKeyCounts = new short[0];
        defaultItemIds = new short[0];
        defaultItemCounts = new short[0];
        // Fixed capacity of three slots; addMember writes units[memberCount] directly, and the
        // code never grows this array.
        units = new Hero[3];

        for (int i = 0; i < units.length; ++i)
        {
            units[i] = new Hero();
        }

        // Publishes the new party only after all of its fields are set up.
        Party.instance = this;
    }

    public void onReset()
    {
        gainedItemIds = new int[0];
        gainedKeyIds = new int[0];
        pendingExp = 0;
        updateAverageLevel();
    }

    /**
     * Integer mean over the first count units. For example, levels 5, 6 and 8 with count 3 give 19
     * / 3 = 6, and with levelBonus 1 the result is 7. A count of zero throws ArithmeticException
     * at the division.
     */
    public void updateAverageLevel()
    {
        averageLevel = 0;

        for (int i = 0; i < count; ++i)
        {
            averageLevel += units[i].level;
        }

        averageLevel /= count;
        averageLevel += levelBonus;
    }

    public void gainExperience(Tower tower)
    {
        int n = 0;
        // Sized for the case where every drop is taken; the result is trimmed to the real number
        // afterwards.
        int[] array = new int[gainedItemIds.length + tower.itemDrops.length];
        MathUtil.copyArray(gainedItemIds, 0, array, 0, gainedItemIds.length);

        // Guaranteed drops (chance 100) are all taken; the first random drop ends the roll
        for (int i = 0; i < tower.itemDrops.length; ++i)
        {
            if (MathUtil.randomInt(0, 99) < tower.itemDropRates[i])
            {
                array[n + gainedItemIds.length] = tower.itemDrops[i];
                ++n;
                // After any drop with a rate below 100 succeeds, every later drop in the list is
                // skipped. With rates {100, 30, 100}, the first drop is always kept, and the third
                // can only be kept if the second roll fails.
                if (tower.itemDropRates[i] != 100)
                {
                    break;
                }
            }
        }

        // Copies back only the old entries plus the n new ones, discarding the unused tail of the
        // scratch array.
        int n2 = gainedItemIds.length;
        gainedItemIds = null;
        gainedItemIds = new int[n2 + n];
        MathUtil.copyArray(array, 0, gainedItemIds, 0, gainedItemIds.length);
        array = null;
        n = 0;
        // Key item drops follow the same rules as normal drops, but into gainedKeyIds.
        array = new int[gainedKeyIds.length + tower.keyItemDrops.length];
        MathUtil.copyArray(gainedKeyIds, 0, array, 0, gainedKeyIds.length);

        for (int j = 0; j < tower.keyItemDrops.length; ++j)
        {
            if (MathUtil.randomInt(0, 99) < tower.keyItemDropRates[j])
            {
                array[n + gainedKeyIds.length] = tower.keyItemDrops[j];
                ++n;
                if (tower.keyItemDropRates[j] != 100)
                {
                    break;
                }
            }
        }

        n2 = gainedKeyIds.length;
        gainedKeyIds = null;
        gainedKeyIds = new int[n2 + n];
        MathUtil.copyArray(array, 0, gainedKeyIds, 0, gainedKeyIds.length);
        array = null;
        // The reward is scaled by the level gap using integer math, then clamped. With expReward
        // 100, tower level 8, averageLevel 6 and expLevelPercent 10, the result is 100 +
        // 100*2*10/100 = 120, capped at 100*expCapMultiplier. A tower far below the party level
        // can give a negative value, which the clamp raises to 0.
        int exp = MathUtil.clamp(tower.expReward + tower.expReward * (tower.level - averageLevel) * GameConfig.expLevelPercent / 100, 0, tower.expReward * GameConfig.expCapMultiplier);
        // The global multiplier is applied after the clamp, so the cap applies to the value before
        // multiplying.
        pendingExp += exp * GameConfig.expMultiplier;
    }

    public void readHeader(DataInputStream dis)
    {
        // Base fields are read first so the stream is positioned at the party data; unitIds[0]
        // must index Hero.allHeroes by the time the loop below runs.
        super.readHeader(dis);

        try
        {
            // Four short arrays follow, each with its own length prefix: key item ids, key item
            // counts, item ids, item counts.
            levelBonus = dis.readShort();
            keyItemIds = new short[dis.readShort()];

            for (int i = 0; i < keyItemIds.length; ++i)
            {
                keyItemIds[i] = dis.readShort();
            }

            // The copies are separate arrays, so later inventory changes leave the defaults
            // intact.
            defaultKeyIds = new short[keyItemIds.length];
            MathUtil.copyArray(keyItemIds, 0, defaultKeyIds, 0, keyItemIds.length);
            keyItemCounts = new short[dis.readShort()];

            for (int j = 0; j < keyItemCounts.length; ++j)
            {
                keyItemCounts[j] = dis.readShort();
            }

            defaultKeyCounts = new short[keyItemCounts.length];
            MathUtil.copyArray(keyItemCounts, 0, defaultKeyCounts, 0, keyItemCounts.length);
            itemIds = new short[dis.readShort()];

            for (int k = 0; k < itemIds.length; ++k)
            {
                itemIds[k] = dis.readShort();
            }

            defaultItemIds = new short[itemIds.length];
            MathUtil.copyArray(itemIds, 0, defaultItemIds, 0, itemIds.length);
            itemCounts = new short[dis.readShort()];

            for (int l = 0; l < itemCounts.length; ++l)
            {
                itemCounts[l] = dis.readShort();
            }

            defaultItemCounts = new short[itemCounts.length];
            MathUtil.copyArray(itemCounts, 0, defaultItemCounts, 0, itemCounts.length);
            // A freshly read header always starts with one member, and that member fills the only
            // active slot.
            memberCount = 1;
            count = 1;

            for (int n = 0; n < memberCount; ++n)
            {
                units[n] = Hero.allHeroes[unitIds[n]];
            }
        }
        catch (IOException ex)
        {
            // The error is only printed; fields assigned before the failure keep their new values
            // and the rest keep their old ones.
            ex.printStackTrace();
        }
    }

    public void addItem(int id)
    {
        addItemCount(id, 1);
    }

    public void addItemCount(int id, int amount)
    {
        // Returning here keeps a zero amount from creating an entry with count 0.
        if (amount == 0)
        {
            return;
        }

        for (int i = 0; i < itemIds.length; ++i)
        {
            if (id == itemIds[i])
            {
                // A matching entry is adjusted and clamped to 0..99. A negative amount can bring
                // it to 0, but the entry stays in the arrays.
                itemCounts[i] += amount;
                itemCounts[i] = (short)MathUtil.clamp(itemCounts[i], 0, 99);
                return;
            }
        }

        // The locals shadow the fields, so this.itemIds and this.itemCounts still mean the old
        // arrays here. For example, ids {4,7} with counts {2,1} plus addItemCount(9,120) give ids
        // {4,7,9} and counts {2,1,99}.
        short[] itemIds = new short[this.itemIds.length + 1];
        short[] itemCounts = new short[itemIds.length];
        MathUtil.copyArray(this.itemCounts, 0, itemCounts, 0, this.itemCounts.length);
        itemCounts[itemIds.length - 1] = (short)amount;
        itemCounts[itemIds.length - 1] = (short)MathUtil.clamp(itemCounts[itemIds.length - 1], 0, 99);
        MathUtil.copyArray(this.itemIds, 0, itemIds, 0, this.itemIds.length);
        itemIds[itemIds.length - 1] = (short)id;
        this.itemIds = itemIds;
        this.itemCounts = itemCounts;
    }

    public void addKeyItem(int id)
    {
        addKeyItemCount(id, 1);
    }

    public void addKeyItemCount(int id, int amount)
    {
        if (amount == 0)
        {
            return;
        }

        // Same rules as addItemCount, applied to the key item arrays.
        for (int i = 0; i < keyItemIds.length; ++i)
        {
            if (id == keyItemIds[i])
            {
                keyItemCounts[i] += amount;
                keyItemCounts[i] = (short)MathUtil.clamp(keyItemCounts[i], 0, 99);
                return;
            }
        }

        short[] keyItemIds = new short[this.keyItemIds.length + 1];
        short[] keyItemCounts = new short[keyItemIds.length];
        MathUtil.copyArray(this.keyItemCounts, 0, keyItemCounts, 0, this.keyItemCounts.length);
        keyItemCounts[keyItemIds.length - 1] = (short)amount;
        keyItemCounts[keyItemIds.length - 1] = (short)MathUtil.clamp(keyItemCounts[keyItemIds.length - 1], 0, 99);
        MathUtil.copyArray(this.keyItemIds, 0, keyItemIds, 0, this.keyItemIds.length);
        keyItemIds[keyItemIds.length - 1] = (short)id;
        this.keyItemIds = keyItemIds;
        this.keyItemCounts = keyItemCounts;
    }

    public void addToPocket(int id, int amount, int pocket)
    {
        // Pocket 0 is normal items and 1 is key items; any other pocket value does nothing.
        switch (pocket)
        {
            case 0:
                addItemCount(id, amount);
                break;

            case 1:
                addKeyItemCount(id, amount);
                break;
        }
    }

    public void removeItem(int id)
    {
        for (int i = 0; i < itemIds.length; ++i)
        {
            if (id == itemIds[i])
            {
                // Takes away one unit. When the count reaches zero, later entries shift left one
                // place and both arrays are copied into shorter ones. For example, ids {4,7,9}
                // with counts {2,1,5} minus id 7 give {4,9} with {2,5}. An id that is not held
                // changes nothing.
                --itemCounts[i];

                if (itemCounts[i] <= 0)
                {
                    for (int j = i; j < itemIds.length - 1; ++j)
                    {
                        itemIds[j] = itemIds[j + 1];
                        this.itemCounts[j] = this.itemCounts[j + 1];
                    }

                    short[] itemIds = new short[this.itemIds.length - 1];
                    short[] itemCounts = new short[itemIds.length];
                    MathUtil.copyArray(this.itemCounts, 0, itemCounts, 0, itemCounts.length);
                    MathUtil.copyArray(this.itemIds, 0, itemIds, 0, itemIds.length);
                    this.itemIds = itemIds;
                    this.itemCounts = itemCounts;
                }

                return;
            }
        }
    }

    public void removeKeyItem(int id)
    {
        // Same removal steps as removeItem, applied to the key item arrays.
        for (int i = 0; i < keyItemIds.length; ++i)
        {
            if (id == keyItemIds[i])
            {
                --keyItemCounts[i];

                if (keyItemCounts[i] <= 0)
                {
                    for (int j = i; j < keyItemIds.length - 1; ++j)
                    {
                        keyItemIds[j] = keyItemIds[j + 1];
                        this.keyItemCounts[j] = this.keyItemCounts[j + 1];
                    }

                    short[] keyItemIds = new short[this.keyItemIds.length - 1];
                    short[] keyItemCounts = new short[keyItemIds.length];
                    MathUtil.copyArray(this.keyItemCounts, 0, keyItemCounts, 0, keyItemCounts.length);
                    MathUtil.copyArray(this.keyItemIds, 0, keyItemIds, 0, keyItemIds.length);
                    this.keyItemCounts = keyItemCounts;
                    this.keyItemIds = keyItemIds;
                }

                return;
            }
        }
    }

    public void addMember(short memberId)
    {
        // A hero already in the roster is ignored, so a member is never added twice.
        for (int i = 0; i < memberCount; ++i)
        {
            if (unitIds[i] == memberId)
            {
                return;
            }
        }

        units[memberCount] = Hero.allHeroes[memberId];
        ++memberCount;
        // unitIds is rebuilt one longer with the new id last, and units is then refilled from it
        // so both arrays list heroes at the same indexes.
        short[] unitIds = new short[memberCount];
        MathUtil.copyArray(this.unitIds, 0, unitIds, 0, memberCount - 1);
        unitIds[memberCount - 1] = memberId;
        this.unitIds = null;
        this.unitIds = unitIds;

        for (int j = 0; j < this.unitIds.length; ++j)
        {
            units[j] = Hero.allHeroes[this.unitIds[j]];
        }

        // A hero with dirty set is moved straight into slot count, and moveMember then grows
        // count, so the hero joins the active slots.
        if (Hero.allHeroes[memberId].dirty)
        {
            moveMember(count, memberId);
        }
    }

    public void removeMember(short memberId)
    {
        for (int i = 0; i < memberCount; ++i)
        {
            if (unitIds[i] == memberId)
            {
                --memberCount;

                // The active count is reduced only when the departing hero's dirty flag is set.
                if (((Hero)units[i]).dirty)
                {
                    --count;
                }

                // Shifts the ids left over the removed one before truncating; units is then
                // rebuilt from the new ids. Slots past the new length keep their old references.
                for (int j = i; j < memberCount; ++j)
                {
                    unitIds[j] = unitIds[j + 1];
                }

                short[] unitIds = new short[memberCount];
                MathUtil.copyArray(this.unitIds, 0, unitIds, 0, memberCount);
                this.unitIds = unitIds;

                for (int k = 0; k < this.unitIds.length; ++k)
                {
                    units[k] = Hero.allHeroes[this.unitIds[k]];
                }

                return;
            }
        }
    }

    public void moveMember(int slot, int memberId)
    {
        // An id that is not in the roster leaves everything unchanged.
        int index = -1;

        for (int i = 0; i < memberCount; ++i)
        {
            if (unitIds[i] == memberId)
            {
                index = i;
                break;
            }
        }

        if (index == -1)
        {
            return;
        }

        // Moving a hero into the first slot past the active range makes that slot active.
        if (slot == count)
        {
            ++count;
        }

        // Swaps units and unitIds together so they stay matched by index.
        Combatant o;
        o = units[slot];
        units[slot] = units[index];
        units[index] = o;
        short id = unitIds[slot];
        unitIds[slot] = unitIds[index];
        unitIds[index] = id;
    }

    /**
     * Returns how many more of an item fit under the 99 cap. An id that is not held, or an unknown
     * pocket, returns the full 99. Pockets 1 and 2 both check key items.
     */
    public int getRemaining(int id, int pocket)
    {
        switch (pocket)
        {
            case 0:
                for (int i = 0; i < itemIds.length; ++i)
                {
                    if (id == itemIds[i])
                    {
                        return 99 - itemCounts[i];
                    }
                }

                break;

            case 1:
            case 2:
                for (int j = 0; j < keyItemIds.length; ++j)
                {
                    if (id == keyItemIds[j])
                    {
                        return 99 - keyItemCounts[j];
                    }
                }

                break;
        }

        return 99;
    }

    /**
     * Writes key items and then items as a length followed by id and count pairs, then gold,
     * memberCount, count, each member id as one byte, and every hero's state. readStorage reads
     * the same order, so changes must be made to both methods together.
     */
    public void writeTo(DataOutputStream dos) throws IOException
    {
        dos.writeShort(keyItemIds.length);

        for (int i = 0; i < keyItemIds.length; ++i)
        {
            dos.writeShort(keyItemIds[i]);
            dos.writeShort(keyItemCounts[i]);
        }

        dos.writeShort(itemIds.length);

        for (int j = 0; j < itemIds.length; ++j)
        {
            dos.writeShort(itemIds[j]);
            dos.writeShort(itemCounts[j]);
        }

        dos.writeInt(gold);
        dos.writeByte(memberCount);
        dos.writeByte(count);

        for (int k = 0; k < memberCount; ++k)
        {
            // Ids are written as single bytes and read back with the signed readByte, so only ids
            // from 0 to 127 load back the same.
            dos.writeByte(unitIds[k]);
        }

        for (int l = 0; l < Hero.allHeroes.length; ++l)
        {
            Hero.allHeroes[l].saveState(dos);
        }
    }

    public void readStorage(DataInputStream dis) throws IOException
    {
        short s = dis.readShort();
        keyItemIds = new short[s];
        keyItemCounts = new short[s];

        for (int i = 0; i < keyItemIds.length; ++i)
        {
            keyItemIds[i] = dis.readShort();
            keyItemCounts[i] = dis.readShort();
        }

        s = dis.readShort();
        itemIds = new short[s];
        itemCounts = new short[s];

        for (int j = 0; j < itemIds.length; ++j)
        {
            itemIds[j] = dis.readShort();
            itemCounts[j] = dis.readShort();
        }

        gold = dis.readInt();
        memberCount = dis.readByte();
        count = dis.readByte();
        // Limits active slots to the roster size even if the stored count is larger.
        count = ((count < memberCount) ? count : memberCount);
        unitIds = new short[memberCount];

        for (int k = 0; k < memberCount; ++k)
        {
            unitIds[k] = (short)dis.readByte();
            units[k] = Hero.allHeroes[unitIds[k]];
        }

        // State is read for every hero, not just party members, matching what writeTo wrote.
        for (int l = 0; l < Hero.allHeroes.length; ++l)
        {
            Hero.allHeroes[l].loadState(dis);
        }
    }

    public void resetDefaults()
    {
        // Drops heroes 1, 2 and 3 from the roster; each call does nothing if that hero is not a
        // member. pendingExp and the gained arrays are not touched.
        removeMember((short)1);
        removeMember((short)2);
        removeMember((short)3);
        gold = 200;
        // Copies from the snapshot instead of sharing it, so later changes to the inventory leave
        // the defaults unchanged.
        keyItemIds = new short[defaultKeyIds.length];
        MathUtil.copyArray(defaultKeyIds, 0, keyItemIds, 0, defaultKeyIds.length);
        keyItemCounts = new short[defaultKeyCounts.length];
        MathUtil.copyArray(defaultKeyCounts, 0, keyItemCounts, 0, defaultKeyCounts.length);
        itemIds = new short[defaultItemIds.length];
        MathUtil.copyArray(defaultItemIds, 0, itemIds, 0, defaultItemIds.length);
        itemCounts = new short[defaultItemCounts.length];
        MathUtil.copyArray(defaultItemCounts, 0, itemCounts, 0, defaultItemCounts.length);
    }

    public void removeFromPocket(int pocket, int id, int amount)
    {
        switch (pocket)
        {
            case 0:
                for (int i = 0; i < itemIds.length; ++i)
                {
                    if (id == itemIds[i])
                    {
                        // Subtracts the whole amount with no clamp. Any result at or below zero
                        // removes the entry, so taking 5 from a count of 3 removes the item.
                        itemCounts[i] -= amount;

                        if (itemCounts[i] <= 0)
                        {
                            for (int j = i; j < itemIds.length - 1; ++j)
                            {
                                itemIds[j] = itemIds[j + 1];
                                itemCounts[j] = itemCounts[j + 1];
                            }

                            short[] itemIds = new short[this.itemIds.length - 1];
                            short[] itemCounts = new short[itemIds.length];
                            MathUtil.copyArray(this.itemCounts, 0, itemCounts, 0, itemCounts.length);
                            MathUtil.copyArray(this.itemIds, 0, itemIds, 0, itemIds.length);
                            this.itemIds = itemIds;
                            this.itemCounts = itemCounts;
                        }

                        return;
                    }
                }

                break;

            // Pockets 1 and 2 both refer to key items, handled with the same shift and truncate
            // steps as normal items.
            case 1:
            case 2:
                for (int k = 0; k < keyItemIds.length; ++k)
                {
                    if (id == keyItemIds[k])
                    {
                        keyItemCounts[k] -= amount;

                        if (keyItemCounts[k] <= 0)
                        {
                            for (int l = k; l < keyItemIds.length - 1; ++l)
                            {
                                keyItemIds[l] = keyItemIds[l + 1];
                                keyItemCounts[l] = keyItemCounts[l + 1];
                            }

                            short[] keyItemIds = new short[this.keyItemIds.length - 1];
                            short[] keyItemCounts = new short[keyItemIds.length];
                            MathUtil.copyArray(this.keyItemCounts, 0, keyItemCounts, 0, keyItemCounts.length);
                            MathUtil.copyArray(this.keyItemIds, 0, keyItemIds, 0, keyItemIds.length);
                            this.keyItemCounts = keyItemCounts;
                            this.keyItemIds = keyItemIds;
                        }

                        return;
                    }
                }

                break;
        }
    }
}
