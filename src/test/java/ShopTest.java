import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The forest smith's shop (script action 51), bought from by keys.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
  static Stage forest;

  @BeforeClass
  public static void startGame() {
    GameHarness.newGame();
    GameConfig.setScene(2, -1, -1, -1);
    forest = GameHarness.waitForStage(2);
  }

  // Opens the shop, picks 购买 and the sword, raises the quantity, confirms (and says yes to a money prompt), and leaves.
  static void buySword(boolean answerYes) {
    forest.player.posX = 24;
    forest.player.posY = 230;
    GameHarness.hold(GameHarness.UP, 600);
    for (int i = 0; i < 3; i++) {
      GameHarness.press(GameHarness.FIRE);
      GameHarness.sleep(700);
    }
    GameHarness.hold(GameHarness.DOWN, 40);
    GameHarness.sleep(500);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.sleep(1000);
    if (answerYes) {
      GameHarness.press(GameHarness.FIRE);
      GameHarness.sleep(2000);
    }
    for (int i = 0; i < 4; i++) {
      GameHarness.press(GameHarness.RIGHT_SOFT);
      GameHarness.sleep(300);
    }
  }

  static int swords() {
    return 99 - GameConfig.party.getRemaining(0, 0);
  }

  @Test
  public void aPurchasePaysForTheGoods() {
    buySword(false);
    int bought = swords() - 1;
    assertTrue(bought > 0);
    assertEquals(200 - 100 * bought, GameConfig.party.gold);
  }

  @Test
  public void bAFullPocketBuysNothing() {
    GameConfig.party.addItemCount(0, 99);
    GameConfig.party.gold = 1000;
    buySword(false);
    assertEquals(99, swords());
    assertEquals(1000, GameConfig.party.gold);
  }

  @Test
  public void cMoneyShortIsRefusedWhileBillingIsUnpaid() {
    GameConfig.party.removeFromPocket(0, 0, 98);
    GameConfig.party.gold = 50;
    buySword(true);
    assertEquals(1, swords());
    assertEquals(50, GameConfig.party.gold);
  }
}
