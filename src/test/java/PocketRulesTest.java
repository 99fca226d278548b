/*
 * Checks hero and pocket rules on a fresh Party and hero built for each test from one sword item,
 * two skills and set skill levels, with no game running. The tests cover equipping between bag and
 * slot, the codes canEquip and receiveHit return, skill books, loading saved hero state, and
 * pocket counts, where getRemaining reports space left out of 99.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

// The hero and pocket rules the main menu's tabs rest on.
public class PocketRulesTest {
  Party party;
  Hero hero;

  @Before
  public void setUp() {
    TileData sword = new TileData();
    sword.kind = 0;
    // The sword adds 3 to stat 0, so a base of 10 becomes 13 while it is worn.
    sword.values = new int[] { 3, 5, 0, 0, 0, 0 };
    sword.sex = 2;
    sword.owner = 4;
    TileData.items = new TileData[] { sword };
    Actor skill = new Actor();
    skill.kind = 0;
    Actor.all = new Actor[] { skill, new Actor() };
    // Required skill levels, one per skill; the book test changes the first.
    GameConfig.skillLevels = new short[] { 1, 3 };
    party = new Party();
    hero = (Hero) party.units[0];
    hero.kind = 0;
    hero.level = 1;
    hero.values = new int[] { 10, 16, 4, 0, 0, 100 };
    hero.counts = new short[] { 90, 0, 10 };
    hero.itemSlots = new short[] { -1, -1, -1, -1, -1 };
    hero.attackRate = 60;
    hero.applyEffects(0);
    hero.tickStatus();
    // One sword goes in the bag, which the equip test moves in and out.
    party.addItemCount(0, 1);
  }

  @Test
  public void equippingMovesTheItemBetweenBagAndSlot() {
    hero.setItemSlot(0, 0);
    assertEquals(0, hero.itemSlots[0]);
    // Equipping takes the one sword out of the bag (99 free); unequipping puts it back (98 free).
    assertEquals(99, party.getRemaining(0, 0));
    assertEquals(13, hero.baseStats[0]);
    hero.setItemSlot(0, -1);
    assertEquals(-1, hero.itemSlots[0]);
    assertEquals(98, party.getRemaining(0, 0));
    assertEquals(10, hero.baseStats[0]);
  }

  @Test
  public void equipmentIsRefusedByLevelSexAndOwner() {
    TileData e = new TileData();
    e.sex = 2;
    e.owner = 4;
    // Codes as asserted: 0 allowed, 1 level too low, 2 wrong sex, 3 wrong owner.
    assertEquals(0, hero.canEquip(e));
    e.minLevel = 5;
    assertEquals(1, hero.canEquip(e));
    e.minLevel = 0;
    e.sex = 1;
    assertEquals(2, hero.canEquip(e));
    e.sex = 2;
    e.owner = 2;
    assertEquals(3, hero.canEquip(e));
  }

  @Test
  public void consumablesHealTheLivingAndReviveOnlyWithTheirFlag() {
    Obstacle potion = new Obstacle();
    potion.damagePercent = 30;
    hero.curStats[5] = 10;
    // The potion raises 10 to 40; on a dead hero it returns 4 unless revives is set.
    assertEquals(0, hero.receiveHit(potion));
    assertEquals(40, hero.curStats[5]);
    hero.alive = false;
    assertEquals(4, hero.receiveHit(potion));
    potion.revives = true;
    assertEquals(0, hero.receiveHit(potion));
    assertTrue(hero.alive);
  }

  @Test
  public void booksTeachTheFirstLevelOfASkillOnce() {
    Obstacle book = new Obstacle();
    book.kind = 17;
    // a hero with no skills yet is still held to the skill's level
    GameConfig.skillLevels[0] = 2;
    // Codes as asserted: 3 refused by level, 5 learned, 2 already known; kind 18 is refused with
    // 3.
    assertEquals(3, hero.receiveHit(book));
    assertEquals(0, hero.effectIds.length);
    GameConfig.skillLevels[0] = 1;
    assertEquals(5, hero.receiveHit(book));
    assertArrayEquals(new short[] { 0 }, hero.effectIds);
    assertEquals(2, hero.receiveHit(book));
    book.kind = 18;
    assertEquals(3, hero.receiveHit(book));
  }

  @Test
  public void aLoadedHeroKeepsItsSavedBonuses() throws Exception {
    hero.baseLevel = 1;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // A saved hero: five empty slots and further fields, then 80 and 16 last; after loading, stat
    // 0 reads 15 in both base and current, and hit points are 80.
    out.writeByte(5);
    for (int i = 0; i < 5; i++) {
      out.writeShort(-1);
    }
    out.writeByte(0);
    out.writeByte(1);
    out.writeShort(0);
    out.writeInt(0);
    out.writeShort(5);
    for (int i = 0; i < 6; i++) {
      out.writeShort(0);
    }
    out.writeShort(80);
    out.writeShort(16);
    hero.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(15, hero.baseStats[0]);
    assertEquals(15, hero.curStats[0]);
    assertEquals(80, hero.curStats[5]);
  }

  @Test
  public void pocketsCountAddAndRemove() {
    assertEquals(99, party.getRemaining(5, 1));
    // Space left falls by what is added: 99 - 3 = 96, and adding 200 leaves 0.
    party.addKeyItemCount(5, 3);
    assertEquals(96, party.getRemaining(5, 1));
    party.addKeyItemCount(5, 200);
    assertEquals(0, party.getRemaining(5, 1));
    party.removeFromPocket(1, 5, 98);
    // Removing 98 leaves one item (98 free); removeKeyItem drops the entry and its id entirely.
    assertEquals(98, party.getRemaining(5, 1));
    party.removeKeyItem(5);
    assertEquals(99, party.getRemaining(5, 1));
    assertEquals(0, party.keyItemIds.length);
  }
}
