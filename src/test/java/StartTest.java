import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
  @BeforeClass
  public static void startGame() {
    GameHarness.start();
  }

  @Test
  public void splashDecodesTheGuardsAndTheTitleOffersItsChoices() {
    assertEquals(Stage.guardPaint8, ImageSplashCanvas.keyTable[8]);
    assertEquals(Stage.guardCall13, ImageSplashCanvas.keyTable[13]);
    assertEquals(GameMenuUi.guardKey17, ImageSplashCanvas.keyTable[17]);
    assertEquals(0, GameConfig.stageIndex);
    assertEquals(0, GameConfig.menuState);
    assertEquals("标题", GameConfig.stage.name);

    // 读取记录 with no save keeps the title
    GameHarness.press(GameHarness.FIRE);
    GameHarness.press(GameHarness.DOWN);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.sleep(1000);
    assertEquals(0, GameConfig.stageIndex);

    // 开始游戏 resets the party and opens the field stage
    GameConfig.party.gold = 9;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.press(GameHarness.FIRE);
    Stage field = GameHarness.waitForStage(1);
    assertEquals(200, GameConfig.party.gold);
    assertEquals(1, GameConfig.party.memberCount);
    assertSame(field.slots[0], field.player);
    assertTrue(field.player.active);
    assertEquals(1, GameConfig.menuState);
  }
}
