import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The field's system menu (left soft key): save, load, and the paid options behind the billing stand-in.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {
  static final int SAVE = 3, LOAD = 4;

  @BeforeClass
  public static void startGame() {
    GameHarness.newGame();
  }

  @Test
  public void aSaveAndLoadRoundTripRestoresTheGame() {
    Stage field = GameConfig.stage;
    field.player.posX = 72;
    field.player.posY = 264;
    GameConfig.party.gold = 345;
    GameConfig.party.addKeyItemCount(0, 4);
    GameConfig.variables[20] = 77;
    GameHarness.pickSystemMenu(SAVE);
    GameHarness.sleep(2000);
    GameHarness.press(GameHarness.RIGHT_SOFT);

    GameConfig.party.gold = 1;
    GameConfig.party.removeKeyItem(0);
    GameConfig.variables[20] = 0;
    field.player.posX = 200;
    GameHarness.pickSystemMenu(LOAD);
    GameHarness.waitUntil(new GameHarness.Condition() {
      public boolean holds() {
        return GameConfig.stage != field && GameConfig.stage != null && GameConfig.stage.frame > 2;
      }
    }, 10000);
    Stage loaded = GameConfig.stage;
    assertEquals(1, GameConfig.stageIndex);
    assertEquals(72, loaded.player.posX);
    assertEquals(264, loaded.player.posY);
    assertEquals(345, GameConfig.party.gold);
    assertEquals(7, GameConfig.party.keyItemCounts[0]);
    assertEquals(77, GameConfig.variables[20]);
  }

  @Test
  public void bUnpaidOptionGrantsNothing() {
    GameHarness.pickSystemMenu(0);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.sleep(2500);
    assertEquals(1, GameConfig.expMultiplier);
  }

  @Test
  public void cPaidOptionGrantsAndItsRecordSurvivesAReload() {
    SmsBilling.setPaid(true);
    try {
      GameHarness.pickSystemMenu(1);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.sleep(2500);
    } finally {
      SmsBilling.setPaid(false);
    }
    assertEquals(4, GameConfig.unlockState);
    GameConfig.unlockState = 0;
    GameConfig.loadData();
    assertEquals(4, GameConfig.unlockState);
  }
}
