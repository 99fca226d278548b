/*
 * Fights the forest bandit by key presses through the running game. One game is started in stage
 * 2, and the tests run in name order, so the won battle comes before the lost one. fight() resets
 * variable 7, walks the leader to the bandit, picks a dialogue option, and presses FIRE until the
 * script writes the result (1 won, 0 lost in these tests).
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Battles fought from the forest's bandit, through BattleManager, by the player's keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
  static Stage forest;

  @BeforeClass
  public static void startGame() {
    GameHarness.newGame();
    GameConfig.setScene(2, 12, -1, -1);
    forest = GameHarness.waitForStage(2);
  }

  // Talks to the bandit, picks the fight, then keeps confirming until the script goes on.
  static void fight(int option) {
    // -1 is the marker the confirm loop waits to see replaced.
    GameConfig.variables[7] = -1;
    forest.player.posX = 120;
    forest.player.posY = 280;
    GameHarness.hold(GameHarness.RIGHT, 600);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.sleep(800);
    GameHarness.press(GameHarness.FIRE);
    for (int i = 0; i < option; i++) {
      GameHarness.press(GameHarness.DOWN);
    }
    GameHarness.press(GameHarness.FIRE);
    // At most 80 rounds of FIRE, about 36 seconds, before the assertions run on whatever was
    // reached.
    for (int i = 0; i < 80 && GameConfig.variables[7] == -1; i++) {
      GameHarness.press(GameHarness.FIRE);
      GameHarness.sleep(300);
    }
  }

  @Test
  public void aWonBattlePaysExperienceGoldAndLevels() {
    Hero hero = (Hero) GameConfig.party.units[0];
    // 59 experience puts the hero just short of a level, so the win must raise it to 2.
    hero.exp = 59;
    int gold = GameConfig.party.gold;
    fight(0);
    assertEquals(1, GameConfig.variables[7]);
    assertNotEquals(1, BattleManager.instance.battleResult);
    assertEquals(0, BattleManager.instance.enemyTeam.count);
    assertEquals(2, hero.level);
    assertTrue(hero.exp > 59);
    assertTrue(GameConfig.party.gold > gold);
  }

  @Test
  public void bLostBattleReportsDefeat() {
    fight(1);
    assertEquals(0, GameConfig.variables[7]);
    assertEquals(1, BattleManager.instance.battleResult);
    assertFalse(GameConfig.party.units[0].alive);
  }
}
