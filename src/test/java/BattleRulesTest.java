/*
 * Checks combat arithmetic on bare Tower fighters built by fighter() from stat arrays, without a
 * running game. Judging by the assertions, a result array carries damage at index 0 and an outcome
 * code at index 4: 1 for a hit, 2 for a miss, 0x11 for a crit and 8 for a heal. The tests cover
 * rollAttackAgainst, takeDamage, the buildHitResult, applyItem and takeHit sequence for a heal,
 * debuff ticking, drop rolls in Party.gainExperience, and the choice of target in resolveAttack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The Combatant rules battles rest on: hit, miss, crit, evasion, damage reduction, skills and drops.
public class BattleRulesTest {
  /**
   * Here values index 2 is defence, 3 evasion, 4 crit and 5 hit points (100); counts holds hit
   * chance, flat reduction and the defence divisor. resetToBase fills the curStats the assertions
   * read.
   */
  static Tower fighter(int hit, int crit, int evade, int defence, int reduction) {
    Tower t = new Tower();
    t.values = new int[] { 10, 10, defence, evade, crit, 100 };
    t.counts = new short[] { (short) hit, (short) reduction, 10 };
    t.resetToBase();
    return t;
  }

  @Test
  public void attackHitsMissesAndCrits() {
    Tower target = fighter(0, 0, 0, 0, 0);
    // A hit chance of 100 always hits for 10, and a hit chance of 0 always misses.
    assertEquals(1, fighter(100, 0, 0, 0, 0).rollAttackAgainst(target)[4]);
    assertEquals(10, fighter(100, 0, 0, 0, 0).rollAttackAgainst(target)[0]);
    assertEquals(2, fighter(0, 0, 0, 0, 0).rollAttackAgainst(target)[4]);
    // A crit chance of 10000 forces a crit, which doubles the damage to 20.
    int[] crit = fighter(100, 10000, 0, 0, 0).rollAttackAgainst(target);
    assertEquals(0x11, crit[4]);
    assertEquals(20, crit[0]);
  }

  @Test
  public void defenderEvadesOrReducesTheDamage() {
    int[] blow = { 40, 0, 0, 0, 1 };
    Tower evader = fighter(0, 0, 10000, 0, 0);
    // An evasion of 10000 turns the 40-point blow into a miss, so hit points stay at 100.
    evader.takeDamage(blow);
    assertEquals(2, evader.lastHitResult);
    assertEquals(100, evader.curStats[5]);
    // reduction = counts[1] + defence / counts[2] = 20 + 100 / 10 = 30%
    Tower armoured = fighter(0, 0, 0, 100, 20);
    armoured.takeDamage(blow);
    // A 30% reduction turns 40 into 28, and hit points fall from 100 to 72.
    assertEquals(28, armoured.lastDamage);
    assertEquals(72, armoured.curStats[5]);
    // A 1-point blow still costs 1 after the reduction.
    armoured.takeDamage(new int[] { 1, 0, 0, 0, 1 });
    assertEquals(1, armoured.lastDamage);
  }

  @Test
  public void healingSkillRestoresAndDebuffWearsOff() {
    Tower caster = fighter(100, 0, 0, 0, 0);
    Tower ally = fighter(0, 0, 0, 0, 0);
    ally.curStats[5] = 20;
    Actor heal = new Actor();
    heal.defense = 0;
    heal.cost = 30;
    // A skill with defense 0 and cost 30 builds a heal (code 8); takeHit then raises 20 to 50 and
    // records the heal as lastDamage -30.
    int[] result = caster.buildHitResult(heal);
    assertEquals(8, result[4]);
    ally.applyItem(heal, result[4]);
    ally.takeHit(result);
    assertEquals(50, ally.curStats[5]);
    assertEquals(-30, ally.lastDamage);

    Actor breaker = new Actor();
    breaker.kind = 0;
    breaker.defense = 3;
    breaker.values = new int[] { 0, 0, -5, 0, 0, 0 };
    breaker.scale = 2;
    Actor.all = new Actor[] { breaker };
    Tower enemy = fighter(0, 0, 0, 40, 0);
    enemy.applyItem(breaker, 1);
    enemy.addDebuff(breaker);
    // The defence debuff lowers 40, lasts through one tick, and is gone after the second.
    assertTrue(enemy.curStats[2] < 40);
    enemy.tickDebuffs();
    assertTrue(enemy.curStats[2] < 40);
    enemy.tickDebuffs();
    assertEquals(40, enemy.curStats[2]);
  }

  @Test
  public void missedSkillDealsNoDamage() {
    Tower target = fighter(0, 0, 0, 0, 0);
    // Code 2 marks a miss, so the 30 damage is never applied.
    target.takeHit(new int[] { 30, 0, 0, 0, 2 });
    assertEquals(100, target.curStats[5]);
  }

  @Test
  public void dropsAreRolledAgainstTheirChance() {
    // A rate of 100 always drops item 3, and a rate of 0 never drops key item 4.
    GameConfig.expMultiplier = 1;
    Party party = new Party();
    Tower sure = new Tower();
    sure.itemDrops = new short[] { 3 };
    sure.itemDropRates = new short[] { 100 };
    sure.keyItemDrops = new short[] { 4 };
    sure.keyItemDropRates = new short[] { 0 };
    party.gainExperience(sure);
    assertArrayEquals(new int[] { 3 }, party.gainedItemIds);
    assertEquals(0, party.gainedKeyIds.length);
  }

  @Test
  public void enemiesStrikeTheLivingHeroWithTheMostSpirit() {
    Party party = new Party();
    party.count = 3;
    for (int i = 0; i < 3; i++) {
      Hero h = (Hero) party.units[i];
      h.values = new int[] { 1, 1, 0, 0, 0, 100 };
      h.loadBaseStats();
      h.tickStatus();
      h.currentSp = i * 10;
    }
    ((Hero) party.units[0]).currentSp = 30;
    // Unit 0 has the most spirit (30) but is dead, so the blow lands on unit 2 (20 over unit 1's
    // 10), taking it from 100 to 90.
    party.units[0].alive = false;
    fighter(100, 0, 0, 0, 0).resolveAttack(party, new EnemyTeam());
    assertEquals(100, party.units[0].curStats[5]);
    assertEquals(100, party.units[1].curStats[5]);
    assertEquals(90, party.units[2].curStats[5]);
  }
}
