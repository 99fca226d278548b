/*
 * Builds one screen of UiElement widgets from a binary stream and then fills those widgets with
 * game state. load reads the panel settings and creates the widget array. render changes
 * key-driven counters and paints every widget at a frame taken from the frame counter. The bind,
 * show and set methods write texts, glyph tables, positions, widths and the hasRange flag into
 * widgets chosen by fixed index, so each method needs a loaded layout that has widgets at those
 * indices. Numbers reach widgets as glyph-code arrays made by toGlyphCodes in shortTables[0], and
 * counters[0] is the current list position that several list methods read.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenPanel
{
    /**
     * Passed to every UiElement this panel creates in load.
     */
    public GameCanvas canvas;
    /**
     * Filled by load in stream order and set back to null by dispose; most methods below address
     * entries by fixed position.
     */
    public UiElement[] widgets = null;
    public int link;
    public int originY;
    public int parent;
    /**
     * Highest frame index that render passes to widgets; the frame range is 0..cycleMax, so it
     * holds cycleMax + 1 frames.
     */
    public int cycleMax;
    public int mode;
    public boolean animated;
    /**
     * Chooses in render whether frames wrap around (true) or stop at cycleMax (false).
     */
    public boolean cyclic;
    public boolean locked;
    /**
     * Per-panel counters, created as zeros by load and changed by render's key handling; slot 0 is
     * read as the selected row by updateArrows, bindEquipSlot, showSelectedEquip, updateSelection
     * and highlightSelection, and cycleSelection writes it.
     */
    public int[] counters;
    /**
     * Counter slots that render changes while key code 68 is held; each value must be a valid
     * index into counters, and a slot listed twice changes twice per frame.
     */
    public int[] incrementIndices;
    /**
     * Counter slots that render changes while key code 17 is held, under the same index rule as
     * incrementIndices.
     */
    public int[] decrementIndices;
    /**
     * The last loaded widget whose type is 12, or null if there is none.
     */
    public UiElement focusWidget = null;
    /**
     * When false, render still paints but skips all counter changes.
     */
    public boolean animating = true;
    public short[] payload = null;
    /**
     * Scratch value that bindCharacterBars reuses for each bar it sizes.
     */
    public int barWidth = 0;
    private static final short[] defaultSizes = {30, 30, 0, 0};
    private static final String[] statusLabels = {"\u672A\u5B8C\u6210", "\u5DF2\u5B8C\u6210"};
    public static String[] textLines = new String[0];
    /**
     * Horizontal positions for party slots 0, 1 and 2 in showPartyFormation, so a party shown
     * there can have at most three members.
     */
    private static final int[] slotXs = {11, 61, 111};

    public ScreenPanel(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Reads fields in a fixed order that must match the stream layout: five shorts, three
     * booleans, then three length-prefixed arrays and a length-prefixed list of widgets. A failed
     * read is printed and the method returns early, so fields after the failure keep what they
     * held and the panel can be left partly built.
     */
    public void load(DataInputStream dis)
    {
        try
        {
            this.link = dis.readShort();
            this.originY = dis.readShort();
            this.parent = dis.readShort();
            this.cycleMax = dis.readShort();
            this.mode = dis.readShort();
            this.animated = dis.readBoolean();
            this.cyclic = dis.readBoolean();
            this.locked = dis.readBoolean();
            // Only the length comes from the stream; no counter values are stored, and every slot
            // starts at zero.
            this.counters = new int[dis.readShort()];

            for (int i = 0; i < this.counters.length; ++i)
            {
                this.counters[i] = 0;
            }

            // Each entry is one short, widened to int.
            this.incrementIndices = new int[dis.readShort()];

            for (int i = 0; i < this.incrementIndices.length; ++i)
            {
                this.incrementIndices[i] = dis.readShort();
            }

            this.decrementIndices = new int[dis.readShort()];

            for (int i = 0; i < this.decrementIndices.length; ++i)
            {
                this.decrementIndices[i] = dis.readShort();
            }

            this.widgets = new UiElement[dis.readShort()];
            // These offsets are static and shared by all UiElement instances, so they are cleared
            // here before any widget of this panel is loaded.
            UiElement.globalOffsetX = 0;
            UiElement.globalOffsetY = 0;

            for (int i = 0; i < this.widgets.length; ++i)
            {
                this.widgets[i] = new UiElement(this.canvas);
                // The back-reference is set before the widget's own load runs, so the widget
                // already has its owning panel while it reads.
                this.widgets[i].state = this;
                this.widgets[i].load(dis);

                // When several widgets have type 12, each one overwrites focusWidget, so the last
                // one wins.
                if (this.widgets[i].type == 12)
                {
                    this.focusWidget = this.widgets[i];
                    this.onSpecialWidget();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void onSpecialWidget()
    {
    }

    /**
     * Releases each widget once and drops the array; a second call finds null and returns at once.
     */
    public void dispose()
    {
        if (this.widgets == null)
        {
            return;
        }
        else
        {
            for (int i = 0; i < this.widgets.length; ++i)
            {
                this.widgets[i].release();
            }

            this.widgets = null;
            return;
        }
    }

    /**
     * Works out the frame to paint, applies held-key changes to the counters if animating is on,
     * and then paints every widget in array order, so later widgets are drawn over earlier ones.
     */
    public void render(Graphics g, long frameCounter, int param)
    {
        int frame;

        if (this.cyclic)
        {
            // The cast happens before the modulo; with cycleMax 9 and frameCounter 23 the frame is
            // 23 % 10 = 3.
            frame = (int)frameCounter % (this.cycleMax + 1);
        }
        else
        {
            // Without wrapping, with cycleMax 9 the frame count 23 stops at 9 and stays there.
            frame = MathUtil.clamp((int)frameCounter, 0, this.cycleMax);
        }

        if (this.animating)
        {
            if (GameCanvas.isPressed(68))
            {
                for (int i = 0; i < this.incrementIndices.length; ++i)
                {
                    // Holding key 64 together with key 68 turns the increment into a decrement for
                    // every listed slot.
                    if (GameCanvas.isPressed(64))
                    {
                        --this.counters[this.incrementIndices[i]];
                    }
                    else
                    {
                        ++this.counters[this.incrementIndices[i]];
                    }
                }
            }

            if (GameCanvas.isPressed(17))
            {
                for (int i = 0; i < this.decrementIndices.length; ++i)
                {
                    // Holding key 1 together with key 17 turns the increment into a decrement for
                    // the decrementIndices slots.
                    if (GameCanvas.isPressed(1))
                    {
                        --this.counters[this.decrementIndices[i]];
                    }
                    else
                    {
                        ++this.counters[this.decrementIndices[i]];
                    }
                }
            }
        }

        for (int i = 0; i < this.widgets.length; ++i)
        {
            this.widgets[i].paint(g, frame, this.cycleMax, 0);
        }
    }

    public void setAnimating(boolean animating)
    {
        this.animating = animating;
    }

    /**
     * Writes a hero's numbers into fixed widgets: single values through setNumber, current/maximum
     * pairs through setRatio with '/' as glyph 10, and two bars up to 74 pixels wide through
     * setBarWidths.
     */
    public void bindStats(Hero hero)
    {
        this.setNumber(45, hero.level);
        this.setRatio(55, hero.defenseRate, hero.maxMp, '/');
        this.setRatio(42, hero.curStats[5], hero.baseStats[5], '/');
        this.setRatio(43, hero.currentHp, hero.maxHp, '/');
        this.setNumber(58, hero.baseStats[2]);
        this.setNumber(56, hero.baseStats[0]);
        this.setNumber(57, hero.baseStats[1]);
        // baseStats[3] and baseStats[4] are shown divided by 100 with integer division, so 250
        // shows as 2.
        this.setNumber(59, hero.baseStats[3] / 100);

        // levelCaps is indexed by the current level to get the experience target; once the level
        // reaches the table length there is no target and a fixed glyph sequence is shown in its
        // place.
        if (hero.level < GameConfig.levelCaps.length)
        {
            this.setRatio(61, hero.exp, GameConfig.levelCaps[hero.level], '/');
        }
        else
        {
            this.setGlyphs(61, new short[] {12, 10, 12});
        }

        this.setNumber(60, hero.baseStats[4] / 100);
        this.setBarWidths(39, 1, hero.curStats[5], hero.baseStats[5], 74);
        this.setBarWidths(41, 1, hero.currentHp, hero.maxHp, 74);
    }

    /**
     * Widgets 0-7 and 8-15 form pairs, one pair per battle slot: slots 0-2 take player units and
     * slots 3-7 take enemy units 0-4. Each pair starts with hasRange off.
     */
    public void bindBattleTeams(BattleManager battle)
    {
        short index = 0;

        for (int i = 0; i < 8; ++i)
        {
            this.widgets[i].hasRange = false;
            this.widgets[i + 8].hasRange = false;

            if (i < 3)
            {
                // A player slot beyond the team count keeps its widgets off and where they were.
                if (i < index + battle.playerTeam.count)
                {
                    Combatant unit = battle.playerTeam.units[i - index];

                    if (battle.playerTeam.units[i - index].stunned)
                    {
                        this.widgets[i + 8].hasRange = true;
                    }

                    // The second widget sits above and to the left of the unit's anchor by its own
                    // shortParams[1] and shortParams[2], plus 3 pixels.
                    this.widgets[i + 8].posX = (short)(unit.equipment.posX - this.widgets[i + 8].shortParams[1] - 3);
                    this.widgets[i + 8].posY = (short)(unit.equipment.posY - this.widgets[i + 8].shortParams[2] - unit.maxSpeed - 3);
                    // Centres the first widget over the unit horizontally: with equipment.posX 100
                    // and speed 20 it gets posX 90, and it sits maxSpeed + 3 pixels above
                    // equipment.posY.
                    this.widgets[i].posX = (short)(unit.equipment.posX - unit.speed / 2);
                    this.widgets[i].posY = (short)(unit.equipment.posY - unit.maxSpeed - 3);
                }
            }
            else
            {
                // Enemy slots read units 0 to 4 without checking enemyTeam.count, so the enemy
                // units array must hold at least five entries.
                Combatant unit = battle.enemyTeam.units[i - 3 - index];

                // Enemy widgets are moved only while the unit is stunned; otherwise they keep
                // their old positions.
                if (battle.enemyTeam.units[i - 3 - index].stunned)
                {
                    this.widgets[i + 8].hasRange = true;
                    this.widgets[i + 8].posX = (short)(unit.equipment.posX - this.widgets[i + 8].shortParams[1] - 3);
                    this.widgets[i + 8].posY = (short)(unit.equipment.posY - this.widgets[i + 8].shortParams[2] - unit.maxSpeed - 3);
                    this.widgets[i].posX = (short)(unit.equipment.posX - unit.speed / 2);
                    this.widgets[i].posY = (short)(unit.equipment.posY - unit.maxSpeed - 3);
                }
            }
        }
    }

    /**
     * Each of the three player slots owns six widgets starting at 2 + i * 6. Offsets 2 and 3 hold
     * ratio text, and offsets 4 and 5 are bars up to 46 pixels wide. Widget 1 gets one kind value
     * per player unit.
     */
    public void bindCharacterBars(BattleManager battle)
    {
        this.widgets[1].shortTables[0] = new short[battle.playerTeam.count];

        for (int i = 0; i < 3; ++i)
        {
            if (i < battle.playerTeam.count)
            {
                for (int j = 0; j < 6; ++j)
                {
                    this.widgets[2 + i * 6 + j].hasRange = true;
                }

                Hero hero = (Hero)battle.playerTeam.units[i];
                this.widgets[1].shortTables[0][i] = (short)hero.kind;
                this.barWidth = 0;
                // Clamps the hero's stored value in place, so this call also changes the hero and
                // not only the display.
                hero.curStats[5] = MathUtil.clamp(hero.curStats[5], 0, hero.baseStats[5]);

                if (hero.baseStats[5] != 0)
                {
                    // For example, curStats[5] 30 against baseStats[5] 60 gives 30 * 46 / 60 = 23
                    // pixels; a zero maximum leaves the width at 0, and setWidgetsVisible then
                    // turns the bar off.
                    this.barWidth = hero.curStats[5] * 46 / hero.baseStats[5];
                }

                // Offset 4 gets the curStats[5] bar and offset 5 the hit point bar; after clamping
                // both values lie within their maxima, so no bar is wider than 46.
                this.setWidgetsVisible(2 + i * 6 + 4, 1, this.barWidth);
                this.barWidth = 0;
                hero.currentHp = MathUtil.clamp(hero.currentHp, 0, hero.maxHp);

                if (hero.maxHp != 0)
                {
                    this.barWidth = hero.currentHp * 46 / hero.maxHp;
                }

                this.setWidgetsVisible(2 + i * 6 + 5, 1, this.barWidth);
                this.setRatio(2 + i * 6 + 2, hero.curStats[5], hero.baseStats[5], '/');
                this.setRatio(2 + i * 6 + 3, hero.currentHp, hero.maxHp, '/');
            }
            else
            {
                for (int j = 0; j < 6; ++j)
                {
                    this.widgets[2 + i * 6 + j].hasRange = false;
                }
            }
        }
    }

    // Digits map to glyphs 0-9 and '/' to glyph 10; other characters stay 0.
    private short[] toGlyphCodes(String text)
    {
        // One code per character, so the array has the same length as the text; "35/120" becomes
        // {3, 5, 10, 1, 2, 0}.
        short[] codes = new short[text.length()];

        for (int i = 0; i < codes.length; ++i)
        {
            char ch = text.charAt(i);

            switch (ch)
            {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    codes[i] = (short)(ch - 48);
                    break;

                case '/':
                    codes[i] = 10;
            }
        }

        return codes;
    }

    /**
     * Turns off every widget first and then gives each unit with a nonzero lastHitResult the next
     * widget in order, players first and then enemies. The anchor comes from targets[i] for player
     * i and targets[3 + i] for enemy i. The panel needs at least as many widgets as there are hits
     * in one pass.
     */
    public void bindTargets(UiElement[] targets, BattleManager battle)
    {
        for (int i = 0; i < this.widgets.length; ++i)
        {
            this.widgets[i].hasRange = false;
        }

        int next = 0;

        for (int i = 0; i < battle.playerTeam.count; ++i)
        {
            next = this.bindTarget(targets, battle.playerTeam.units[i], next, 0 + i);
        }

        for (int i = 0; i < battle.enemyTeam.count; ++i)
        {
            next = this.bindTarget(targets, battle.enemyTeam.units[i], next, 3 + i);
        }

        MathUtil.clamp(next, 0, this.widgets.length);
    }

    /**
     * Returns the next free widget index: index + 1 when the unit was hit, index unchanged
     * otherwise.
     */
    private int bindTarget(UiElement[] targets, Combatant unit, int index, int targetSlot)
    {
        if (unit.lastHitResult != 0)
        {
            this.widgets[index].hasRange = true;
            // lastHitResult works here as a flag set whose bits formatNumber reads to pick the
            // glyphs.
            this.widgets[index].shortTables[0] = this.formatNumber(unit.lastHitResult, unit.lastDamage);
            this.widgets[index].posX = targets[targetSlot].posX;
            this.widgets[index].posY = targets[targetSlot].posY;
            // The motion starts at the target anchor (shortParams[2] and [3]) and heads to a point
            // 10 pixels above it through destX and destY.
            this.widgets[index].shortParams[2] = targets[targetSlot].posX;
            this.widgets[index].shortParams[3] = targets[targetSlot].posY;
            this.widgets[index].destX = targets[targetSlot].posX;
            this.widgets[index].destY = (short)(targets[targetSlot].posY - 10);
            this.widgets[index].hasMotion = true;
            this.widgets[index].shortParams[6] = -1;
            ++index;
        }

        return index;
    }

    // Flag 2 yields a fixed glyph sequence; otherwise the value is prefixed with glyph 11 or 12 depending on the flags.
    private short[] formatNumber(int flags, int value)
    {
        if ((flags & 2) != 0)
        {
            return new short[] {13, 14, 15, 16};
        }
        else
        {
            // The value is shown without its sign and capped at 9999, so the digits take at most
            // four glyphs and the result at most five; for example, flags 8 with value -250 gives
            // {11, 2, 5, 0}, and flags 0 with value 12 gives {12, 1, 2}.
            short[] digits = this.toGlyphCodes(String.valueOf(MathUtil.clamp(Math.abs(value), 0, 9999)));
            short[] result = new short[digits.length + 1];
            // Digits are copied from position 1, which leaves position 0 free for the prefix
            // glyph.
            MathUtil.copyArray(digits, 0, result, 1, result.length - 1);

            if ((flags & 8) == 0 && (flags & 64) == 0 && (flags & 128) == 0)
            {
                result[0] = 12;
            }
            else
            {
                result[0] = 11;
            }

            return result;
        }
    }

    /**
     * For each stunned player, widget 1's shortParams[2] gets the missing share of its height and
     * shortParams[4] the rest. With maxMp 50, currentMp 20 and height 40 that is 30 * 40 / 50 = 24
     * and 16. All matches write to the same widgets, so the last stunned player in team order is
     * what stays.
     */
    public void updateHealthBars()
    {
        for (int i = 0; i < BattleManager.instance.playerTeam.count; ++i)
        {
            if (BattleManager.instance.playerTeam.units[i].stunned)
            {
                Hero hero = (Hero)BattleManager.instance.playerTeam.units[i];
                this.widgets[1].shortParams[2] = (short)((hero.maxMp - hero.currentMp) * this.widgets[1].height / hero.maxMp);
                this.widgets[1].shortParams[4] = (short)(this.widgets[1].height - this.widgets[1].shortParams[2]);
                this.setNumber(2, hero.currentMp);
            }
        }
    }

    public int cycleSelection(int delta)
    {
        // Wraps a step into the length of widget 1's table. With length 3, delta -1 gives 2 and
        // delta 3 gives 0. The result is non-negative only while delta is at least minus the
        // length. It is stored as counters[0].
        int index = (delta + this.widgets[1].shortTables[0].length) % this.widgets[1].shortTables[0].length;
        this.counters[0] = index;
        return index;
    }

    public void setTarget(Combatant unit)
    {
        if (unit == null)
        {
            this.widgets[0].hasRange = false;
        }
        else
        {
            this.widgets[0].hasRange = true;
            this.widgets[0].texts[0] = unit.name;
        }
    }

    /**
     * The actor's group picks widget 1's single icon code and also which skills entry, 2 for group
     * 0 and 4 otherwise, is shown in widget 2 without its sign.
     */
    public void showSkillAt(int index)
    {
        Actor actor = Actor.all[index];
        this.widgets[1].shortTables[0] = new short[1];
        this.widgets[1].shortTables[0][0] = (short)actor.group;

        if (actor.group == 0)
        {
            this.widgets[2].shortTables[0] = this.toGlyphCodes(String.valueOf(Math.abs(actor.skills[2])));
        }
        else
        {
            this.widgets[2].shortTables[0] = this.toGlyphCodes(String.valueOf(Math.abs(actor.skills[4])));
        }
    }

    /**
     * Writes into the one-entry table that showSkillAt creates, so widget 1 must already have such
     * a table; widget 2 shows the usable item slot value at the current counters[0].
     */
    public void updateSelection()
    {
        this.widgets[1].shortTables[0][0] = 3;
        this.widgets[2].shortTables[0] = this.toGlyphCodes(String.valueOf(BattleManager.instance.usableItemSlots[this.counters[0]]));
    }

    public void setHint(String text)
    {
        if (text == null)
        {
            this.widgets[0].hasRange = false;
        }
        else
        {
            this.widgets[0].hasRange = true;
            this.widgets[0].texts[0] = text;
            // The text is placed and shortParams[5] is set to 2 only when the hint is shown; a
            // null hint changes only hasRange.
            this.widgets[0].shortParams[5] = 2;
        }
    }

    /**
     * Entries at positions above limit are replaced by filler and the entry at limit itself is
     * kept; with limit 1 and four items, entries 2 and 3 show filler. The template is then cleaned
     * of codes and split at '|' to fit 20 pixels less than widget 27's width.
     */
    public void setDescription(int limit, String[] items, String filler, String template)
    {
        String[] filled = new String[items.length];
        MathUtil.copyArray(items, 0, filled, 0, filled.length);

        for (int i = 0; i < filled.length; ++i)
        {
            if (i > limit)
            {
                filled[i] = filler;
            }
        }

        this.widgets[26].texts = filled;
        StringBuffer buffer = new StringBuffer();

        // A '#' starts a 7-character code that is dropped from the text.
        for (int i = 0; i < template.length(); ++i)
        {
            char ch = template.charAt(i);

            if (ch == '#')
            {
                // Together with the loop's own step this moves past the '#' and the six characters
                // after it; a '#' near the end with fewer than six characters after it simply ends
                // the loop.
                i += 6;
            }
            else
            {
                buffer.append(ch);
            }
        }

        this.widgets[27].texts = MathUtil.splitText(buffer.toString(), '|', this.widgets[27].width - 20);
    }

    /**
     * Mode 0 lists every party item through TileData.items; modes 1 and 2 list only key items
     * whose Obstacle category is 0 or 1. Widgets 27 and 28 then get names and counts, and widget
     * 26 gets an icon code for each row. The ids returned line up row by row with what is shown.
     */
    public short[] loadItemList(int mode)
    {
        short[] ids = null;
        short[] counts = null;
        BaseRecord[] records = null;

        switch (mode)
        {
            case 0:
                ids = GameConfig.party.itemIds;
                counts = GameConfig.party.itemCounts;
                records = new BaseRecord[ids.length];

                for (int i = 0; i < records.length; ++i)
                {
                    records[i] = TileData.items[ids[i]];
                }

                break;

            case 1:
            {
                // The first pass only counts matches so that the three arrays can be made at the
                // exact size before the second pass fills them in the same order.
                int count = 0;

                for (int i = 0; i < GameConfig.party.keyItemIds.length; ++i)
                {
                    if (Obstacle.all[GameConfig.party.keyItemIds[i]].category == 0)
                    {
                        ++count;
                    }
                }

                ids = new short[count];
                counts = new short[count];
                records = new BaseRecord[count];
                int pos = 0;

                for (int i = 0; i < GameConfig.party.keyItemIds.length; ++i)
                {
                    if (Obstacle.all[GameConfig.party.keyItemIds[i]].category == 0)
                    {
                        ids[pos] = GameConfig.party.keyItemIds[i];
                        counts[pos] = GameConfig.party.keyItemCounts[i];
                        records[pos] = Obstacle.all[ids[pos]];
                        ++pos;
                    }
                }

                break;
            }

            case 2:
            {
                int count = 0;

                for (int i = 0; i < GameConfig.party.keyItemIds.length; ++i)
                {
                    if (Obstacle.all[GameConfig.party.keyItemIds[i]].category == 1)
                    {
                        ++count;
                    }
                }

                ids = new short[count];
                counts = new short[count];
                records = new BaseRecord[count];
                int pos = 0;

                for (int i = 0; i < GameConfig.party.keyItemIds.length; ++i)
                {
                    if (Obstacle.all[GameConfig.party.keyItemIds[i]].category == 1)
                    {
                        ids[pos] = GameConfig.party.keyItemIds[i];
                        counts[pos] = GameConfig.party.keyItemCounts[i];
                        records[pos] = Obstacle.all[ids[pos]];
                        ++pos;
                    }
                }

                break;
            }
        }

        StringBuffer buffer = new StringBuffer();
        this.widgets[27].texts = new String[records.length];

        for (int i = 0; i < records.length; ++i)
        {
            this.widgets[27].texts[i] = records[i].name;
        }

        this.widgets[28].texts = new String[records.length];

        for (int i = 0; i < counts.length; ++i)
        {
            // Counts are shown with an "x" in front, so a count of 3 reads "x3"; the buffer is
            // cleared after each row for reuse.
            buffer.append("x");
            buffer.append(counts[i]);
            this.widgets[28].texts[i] = buffer.toString();
            buffer.delete(0, buffer.length());
        }

        this.widgets[26].shortTables[0] = new short[records.length];

        for (int i = 0; i < records.length; ++i)
        {
            switch (mode)
            {
                case 0:
                    // Party items get icon code 2 plus their category, which keeps them apart from
                    // codes 0 and 1 used by the two key item modes.
                    this.widgets[26].shortTables[0][i] = (short)(2 + records[i].category);
                    break;

                case 1:
                    this.widgets[26].shortTables[0][i] = 0;
                    break;

                case 2:
                    this.widgets[26].shortTables[0][i] = 1;
            }
        }

        // An empty list turns off the icon, name and count widgets, so nothing is drawn from the
        // zero-length arrays.
        if (records.length == 0)
        {
            this.widgets[26].hasRange = false;
            this.widgets[27].hasRange = false;
            this.widgets[28].hasRange = false;
        }
        else
        {
            this.widgets[26].hasRange = true;
            this.widgets[27].hasRange = true;
            this.widgets[28].hasRange = true;
        }

        return ids;
    }

    /**
     * An id of -1 shows a fixed text and returns null; otherwise category 0 looks the id up in
     * TileData.items and categories 1 and 2 in Obstacle.all, and the record's description is
     * shown.
     */
    public BaseRecord showItem(short itemId, int category)
    {
        BaseRecord record = null;
        String description;

        if (itemId == -1)
        {
            description = "\u6CA1\u6709\u4EFB\u4F55\u6B64\u7C7B\u7269\u54C1";
            record = null;
        }
        else
        {
            switch (category)
            {
                case 0:
                    record = TileData.items[itemId];
                    break;

                case 1:
                case 2:
                    record = Obstacle.all[itemId];
                    break;
            }

            description = record.description;
        }

        // Wraps at '|' to widget 47's width less one font height; only as many lines as widget 47
        // already has rows are kept, and spare rows are set to empty strings.
        String[] lines = MathUtil.splitText(description, '|', this.widgets[47].width - GameCanvas.font.getHeight());

        for (int i = 0; i < this.widgets[47].texts.length; ++i)
        {
            if (i >= lines.length)
            {
                this.widgets[47].texts[i] = "";
            }
            else
            {
                this.widgets[47].texts[i] = lines[i];
            }
        }

        return record;
    }

    /**
     * Works like loadItemList but shows prices instead of counts, with a fixed text after the
     * number, and it always turns the three list widgets on, even for an empty id list.
     */
    public void bindItems(short[] ids, int category)
    {
        this.widgets[26].hasRange = true;
        this.widgets[27].hasRange = true;
        this.widgets[28].hasRange = true;
        BaseRecord[] records = new BaseRecord[ids.length];

        switch (category)
        {
            case 0:
                for (int i = 0; i < records.length; ++i)
                {
                    records[i] = TileData.items[ids[i]];
                }

                break;

            case 1:
            case 2:
                for (int i = 0; i < records.length; ++i)
                {
                    records[i] = Obstacle.all[ids[i]];
                }
        }

        this.widgets[27].texts = new String[records.length];

        for (int i = 0; i < records.length; ++i)
        {
            this.widgets[27].texts[i] = records[i].name;
        }

        this.widgets[28].texts = new String[records.length];
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < ids.length; ++i)
        {
            buffer.append((records[i]).price);
            buffer.append("\u94F6");
            this.widgets[28].texts[i] = buffer.toString();
            buffer.delete(0, buffer.length());
        }

        this.widgets[26].shortTables[0] = new short[records.length];

        for (int i = 0; i < records.length; ++i)
        {
            switch (category)
            {
                case 0:
                    this.widgets[26].shortTables[0][i] = (short)(2 + records[i].category);
                    break;

                case 1:
                    this.widgets[26].shortTables[0][i] = 0;
                    break;

                case 2:
                    this.widgets[26].shortTables[0][i] = 1;
            }
        }
    }

    /**
     * Shows widget 29 when there are rows before counters[0] and widget 46 when there are rows
     * after it; with three ids and counters[0] at 0, only widget 46 is on, and a list of one entry
     * shows neither.
     */
    public void updateArrows(short[] ids)
    {
        this.widgets[29].hasRange = false;
        this.widgets[46].hasRange = false;

        if (ids.length > 1)
        {
            if (this.counters[0] > 0)
            {
                this.widgets[29].hasRange = true;
            }

            if (this.counters[0] < ids.length - 1)
            {
                this.widgets[46].hasRange = true;
            }
        }
    }

    /**
     * Same rule as updateArrows, but the position comes from param and widget 26 takes the place
     * of widget 29.
     */
    public void updateArrowsAt(int param, short[] ids)
    {
        this.widgets[26].hasRange = false;
        this.widgets[46].hasRange = false;

        if (ids.length > 1)
        {
            if (param > 0)
            {
                this.widgets[26].hasRange = true;
            }

            if (param < ids.length - 1)
            {
                this.widgets[46].hasRange = true;
            }
        }
    }

    /**
     * Widget 2 shows count/limit, widget 4 the unit price, and widget 3 the total, count times
     * that price; useSell decides whether sellPrice or price is used.
     */
    public void showItemDetail(BaseRecord record, int count, int limit, boolean useSell)
    {
        this.widgets[1].texts[0] = record.name;
        this.setRatio(2, count, limit, '/');

        if (useSell)
        {
            this.setNumber(4, record.sellPrice);
            this.setNumber(3, count * record.sellPrice);
        }
        else
        {
            this.setNumber(4, record.price);
            this.setNumber(3, count * record.price);
        }
    }

    public void setGold(int gold)
    {
        // Values of ten million and up are shown as 9999999, which keeps the amount to seven
        // digits.
        if (gold >= 10000000)
        {
            this.setNumber(5, 9999999);
        }
        else
        {
            this.setNumber(5, gold);
        }
    }

    /**
     * Fills widget 8 with names and widget 9 with prices from Obstacle.all, one row per id, and
     * then refreshes the description and arrow through bindEquipSlot, which reads counters[0].
     */
    public void bindShopList(short[] ids)
    {
        UiElement nameWidget = this.widgets[8];
        nameWidget.texts = null;
        nameWidget.texts = new String[ids.length];

        for (int i = 0; i < nameWidget.texts.length; ++i)
        {
            nameWidget.texts[i] = Obstacle.all[ids[i]].name;
        }

        StringBuffer buffer = new StringBuffer();
        UiElement priceWidget = this.widgets[9];
        priceWidget.texts = null;
        priceWidget.texts = new String[ids.length];

        for (int i = 0; i < priceWidget.texts.length; ++i)
        {
            buffer.delete(0, buffer.length());
            buffer.append(Obstacle.all[ids[i]].price);
            buffer.append("\u94F6");
            priceWidget.texts[i] = buffer.toString();
        }

        this.bindEquipSlot(ids);
    }

    public void bindEquipSlot(short[] ids)
    {
        UiElement widget = this.widgets[7];

        if (widget.wrappedLines == null)
        {
            // counters[0] must be a valid index into ids; the description goes into text when the
            // widget has no wrappedLines array and into its first line when it has one.
            widget.text = Obstacle.all[ids[this.counters[0]]].description;
        }
        else
        {
            widget.wrappedLines[0] = Obstacle.all[ids[this.counters[0]]].description;
        }

        UiElement moreArrow = this.widgets[5];

        // Widget 5 stays on while rows remain after the current one and goes off at the last row.
        if (this.counters[0] < ids.length - 1)
        {
            moreArrow.hasRange = true;
        }
        else
        {
            moreArrow.hasRange = false;
        }
    }

    /**
     * The item comes from GameConfig.itemRefs at the given slot; widget 8 shows the count and
     * widget 11 the count times the item's price.
     */
    public void showDrop(int slot, int unused, int count)
    {
        Obstacle item = Obstacle.all[GameConfig.itemRefs[slot]];
        this.widgets[5].texts[0] = item.name;
        this.setNumber(8, count);
        this.setNumber(11, count * item.price);
        this.setNumber(8, count);
    }

    /**
     * Loads the image into widget 16 and sizes the widget and its source region (shortParams[1] to
     * [4]) to the whole image. It then picks a color value by style, fills the name, wrapped
     * description and price widgets, and returns that value.
     */
    public int loadBanner(String imgPath, short style, BaseRecord record)
    {
        try
        {
            this.widgets[16].image = null;
            this.widgets[16].image = Image.createImage(imgPath);
            this.widgets[16].shortParams[1] = 0;
            this.widgets[16].shortParams[2] = 0;
            this.widgets[16].width = (short)this.widgets[16].image.getWidth();
            this.widgets[16].height = (short)this.widgets[16].image.getHeight();
            this.widgets[16].shortParams[3] = this.widgets[16].width;
            this.widgets[16].shortParams[4] = this.widgets[16].height;
        }
        catch (IOException ex)
        {
            // If loading fails the widget keeps a null image, and its width, height and region
            // keep their old values, because those are set only after a successful load.
            ex.printStackTrace();
        }

        // Any style other than 0, 1 or 2 keeps this default and leaves the shortParams[2] values
        // of widgets 19 and 20 as they were, as style 2 also does.
        int color = 16711680;

        switch (style)
        {
            case 0:
                color = 16711680;
                this.widgets[19].shortParams[2] = 0;
                this.widgets[20].shortParams[2] = 0;
                break;

            case 1:
                color = 255;
                this.widgets[19].shortParams[2] = 10;
                this.widgets[20].shortParams[2] = 10;
                break;

            case 2:
                color = 16751103;
                break;
        }

        this.widgets[18].intParams[0] = color;
        this.widgets[22].intParams[0] = color;
        this.widgets[22].intParams[1] = color;
        this.widgets[17].texts[0] = record.name;
        this.widgets[17].intParams[0] = color;
        this.widgets[17].intParams[1] = color;
        this.widgets[18].texts = MathUtil.splitText(record.description, '|', this.widgets[18].width);
        StringBuffer buffer = new StringBuffer();
        buffer.append(record.price);
        buffer.append("\u94F6");
        this.widgets[22].texts[0] = buffer.toString();
        // Widgets 19 and 20 get an offset of style times 10, so style 1 gives 10; initTables runs
        // only after both offsets have been written.
        this.widgets[19].shortParams[1] = (short)(style * 10);
        this.widgets[20].shortParams[1] = (short)(style * 10);
        this.widgets[19].initTables();
        this.widgets[20].initTables();
        return color;
    }

    public void releaseImage()
    {
        this.widgets[16].image = null;
    }

    /**
     * Compares seven values, the six entries of values and then flatBonus, and writes each change
     * as signed text into widget 1's texts. A null record counts as all zeros, so a null before
     * shows the after values as gains.
     */
    public void showStatDiff(TileData before, TileData after)
    {
        int[] beforeValues = new int[7];

        if (before == null)
        {
            for (int i = 0; i < 7; ++i)
            {
                beforeValues[i] = 0;
            }
        }
        else
        {
            for (int i = 0; i < 7; ++i)
            {
                if (i < 6)
                {
                    beforeValues[i] = before.values[i];
                }
                else
                {
                    beforeValues[i] = before.flatBonus;
                }
            }
        }

        int[] afterValues = new int[7];

        for (int i = 0; i < 7; ++i)
        {
            if (after == null)
            {
                afterValues[i] = 0;
            }
            else if (i < 6)
            {
                afterValues[i] = after.values[i];
            }
            else
            {
                afterValues[i] = after.flatBonus;
            }
        }

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < 7; ++i)
        {
            int delta = 0;

            if (i == 4 || i == 3)
            {
                // Entries 3 and 4 are divided by 100 after the subtraction, with truncation toward
                // zero: 250 to 600 shows "+3", and a change of -150 shows "-1".
                delta = (afterValues[i] - beforeValues[i]) / 100;
            }
            else
            {
                delta = afterValues[i] - beforeValues[i];
            }

            buffer.delete(0, buffer.length());

            // A change of zero shows as "+0"; the sign is written here and only the absolute value
            // follows.
            if (delta >= 0)
            {
                buffer.append("+");
            }
            else
            {
                buffer.append("-");
            }

            buffer.append(Math.abs(delta));
            this.widgets[1].texts[i] = buffer.toString();
        }
    }

    /**
     * A value of 0 turns off count widgets in a row starting at start; any other value turns them
     * on and sets their width to it.
     */
    public void setWidgetsVisible(int start, int count, int value)
    {
        for (int i = 0; i < count; ++i)
        {
            if (value == 0)
            {
                this.widgets[start + i].hasRange = false;
            }
            else
            {
                this.widgets[start + i].hasRange = true;
                this.widgets[start + i].width = (short)value;
            }
        }
    }

    /**
     * Scales current against max into a width: current 30, max 120 and barWidth 74 give 2220 / 120
     * = 18. A width that rounds down to 0, such as 1 of 100, turns the widgets off instead of
     * drawing an empty bar.
     */
    public void setBarWidths(int start, int count, int current, int max, int barWidth)
    {
        int width = 0;

        if (current != 0 && max != 0)
        {
            width = current * barWidth / max;
        }

        for (int i = 0; i < count; ++i)
        {
            if (width == 0)
            {
                this.widgets[start + i].hasRange = false;
            }
            else
            {
                this.widgets[start + i].hasRange = true;
                this.widgets[start + i].width = (short)width;
            }
        }
    }

    public void setNumber(int index, int value)
    {
        this.widgets[index].shortTables[0] = toGlyphCodes(String.valueOf(value));
    }

    public void setGlyphs(int index, short[] glyphs)
    {
        this.widgets[index].shortTables[0] = glyphs;
    }

    /**
     * Builds text such as "35/120" and turns it into glyph codes, so the divider gets its own
     * glyph only when it is '/'.
     */
    public void setRatio(int index, int n, int m, char divider)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(n);
        buffer.append(divider);
        buffer.append(m);
        this.widgets[index].shortTables[0] = toGlyphCodes(buffer.toString());
    }

    /**
     * Turns off the three normal markers (widgets 0-2) and the three selected markers (widgets
     * 3-5), then for each member turns on one marker picked by its kind. Kind 0 maps to widget 2
     * or 5 and kind 2 to widget 0 or 3. The member's slot position gives the x value.
     */
    public void showPartyFormation(Party party, int selectedIndex)
    {
        for (int i = 0; i < 3; ++i)
        {
            this.widgets[0 + i].hasRange = false;
            this.widgets[3 + i].hasRange = false;
        }

        for (int i = 0; i < party.memberCount; ++i)
        {
            if (i == selectedIndex)
            {
                this.widgets[3 - party.units[i].kind - 1 + 3].hasRange = true;
            }
            else
            {
                this.widgets[3 - party.units[i].kind - 1 + 0].hasRange = true;
            }

            // Both markers of a kind get the same x, so changing the selection switches which one
            // is on without moving it.
            this.widgets[3 - party.units[i].kind - 1].posX = (short)ScreenPanel.slotXs[i];
            this.widgets[3 - party.units[i].kind - 1 + 3].posX = (short)ScreenPanel.slotXs[i];
        }
    }

    public void showEquipNames(Hero hero)
    {
        for (int i = 0; i < hero.itemSlots.length; ++i)
        {
            // An empty slot is stored as -1 and shows a fixed text; any other value indexes
            // TileData.items.
            if (hero.itemSlots[i] == -1)
            {
                this.widgets[38].texts[i] = "\u65E0";
            }
            else
            {
                this.widgets[38].texts[i] = TileData.items[hero.itemSlots[i]].name;
            }
        }
    }

    public void showSelectedEquip(Hero hero)
    {
        // counters[0] is used as the slot index here, so it must be inside hero.itemSlots.
        short slot = hero.itemSlots[this.counters[0]];

        if (slot == -1)
        {
            this.widgets[39].texts[0] = "\u65E0\u88C5\u5907";
        }
        else
        {
            this.widgets[39].texts[0] = TileData.items[slot].description;
        }
    }

    /**
     * Keeps party items of the given category for which canEquip returns 0, in party order. The
     * name list shown in widget 11 has one extra fixed entry first, so menu row r above 0 matches
     * result[r - 1]. Names come from GameConfig.itemNames and not from the item records.
     */
    public short[] filterEquippable(Hero hero, int category)
    {
        short[] candidates = new short[GameConfig.party.itemIds.length];
        int count = 0;

        for (int i = 0; i < candidates.length; ++i)
        {
            TileData item = TileData.items[GameConfig.party.itemIds[i]];

            if (item.category == category && hero.canEquip(item) == 0)
            {
                candidates[count++] = GameConfig.party.itemIds[i];
            }
        }

        short[] result = new short[count];
        MathUtil.copyArray(candidates, 0, result, 0, count);
        String[] names = new String[count + 1];
        names[0] = "\u5378\u4E0B\u88C5\u5907";

        for (int i = 0; i < result.length; ++i)
        {
            names[i + 1] = GameConfig.itemNames[result[i]];
        }

        this.widgets[11].texts = names;
        return result;
    }

    public void highlightSelection()
    {
        // counters[0] decides which of widgets 0 and 1 gets intParams[0] set to 0 while the other
        // gets 13421772.
        if (this.counters[0] == 0)
        {
            this.widgets[0].intParams[0] = 0;
            this.widgets[1].intParams[0] = 13421772;
        }
        else
        {
            this.widgets[0].intParams[0] = 13421772;
            this.widgets[1].intParams[0] = 0;
        }
    }

    /**
     * Lists the names of the hero's effects in widget 1 with icon code 7 on every row of widget 0,
     * turns both off when the list is empty, and returns hero.effectIds itself for row lookups.
     */
    public short[] bindSkillList(Hero hero)
    {
        short[] effects = hero.effectIds;
        short[] levels = new short[effects.length];
        Actor[] actors = new Actor[effects.length];

        for (int i = 0; i < effects.length; ++i)
        {
            actors[i] = Actor.all[effects[i]];
            levels[i] = (short)(effects[i] % 4);
            ++levels[i];
        }

        new StringBuffer();
        this.widgets[1].texts = new String[actors.length];

        for (int i = 0; i < actors.length; ++i)
        {
            this.widgets[1].texts[i] = actors[i].name;
        }

        this.widgets[0].shortTables[0] = new short[actors.length];

        for (int i = 0; i < actors.length; ++i)
        {
            this.widgets[0].shortTables[0][i] = 7;
        }

        if (actors.length == 0)
        {
            this.widgets[0].hasRange = false;
            this.widgets[1].hasRange = false;
        }
        else
        {
            this.widgets[0].hasRange = true;
            this.widgets[1].hasRange = true;
        }

        return effects;
    }

    /**
     * Works like showItem for skills: an id of -1 shows a fixed text, and the lines fill the
     * existing rows of widget 28, with empty strings for the rows left over.
     */
    public void showSkillDescription(short skillId)
    {
        String description;

        if (skillId == -1)
        {
            description = "\u6CA1\u6709\u4EFB\u4F55\u6280\u80FD";
        }
        else
        {
            description = Actor.all[skillId].description;
        }

        String[] lines = MathUtil.splitText(description, '|', this.widgets[28].width - GameCanvas.font.getHeight());

        for (int i = 0; i < this.widgets[28].texts.length; ++i)
        {
            if (i >= lines.length)
            {
                this.widgets[28].texts[i] = "";
            }
            else
            {
                this.widgets[28].texts[i] = lines[i];
            }
        }
    }

    /**
     * Places widget 0 at the bottom-left and widget 1 at the bottom-right of the given rectangle,
     * and copies each position into shortParams[2] and [3]. For example, a 176 by 208 box at 0,0
     * and a widget 1 sized 40 by 20 give it posX 136 and posY 188.
     */
    public void layoutButtons(int x, int y, int width, int height)
    {
        int bottom = y + height;
        int right = x + width;
        this.widgets[0].posX = (short)x;
        this.widgets[0].posY = (short)(bottom - this.widgets[0].height);
        this.widgets[0].shortParams[2] = this.widgets[0].posX;
        this.widgets[0].shortParams[3] = this.widgets[0].posY;
        this.widgets[1].posX = (short)(right - this.widgets[1].width);
        this.widgets[1].posY = (short)(bottom - this.widgets[1].height);
        this.widgets[1].shortParams[2] = this.widgets[1].posX;
        this.widgets[1].shortParams[3] = this.widgets[1].posY;
    }

    public void setTitle(String title)
    {
        this.widgets[0].texts[0] = title;
    }
}
