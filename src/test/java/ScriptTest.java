/*
 * Tests the stage script engine on hand-built short arrays, with the emulator started once so the
 * canvas and screen size exist. run() puts one script in a fresh Stage under trigger 40 and fires
 * it; s() narrows ints to shorts. Other tests step runScriptBlock tick by tick for keyframes,
 * spawn actors past the stage's arrays, and play a slideshow that must print nothing to stderr.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the stage script engine: operands, calculations, conditions, if/else and cut-scene keyframes.
public class ScriptTest {
  static final int[] TRUE = { 1, 0 };

  @BeforeClass
  public static void startGame() {
    GameHarness.start();
  }

  static void run(short[] data) {
    Stage stage = new Stage();
    // The trigger table pairs trigger 40 with the only script.
    stage.scriptTriggers = new byte[][] { { 40 } };
    stage.scriptData = new short[][] { data };
    stage.triggerScript(40);
  }

  static short[] s(int... v) {
    short[] out = new short[v.length];
    for (int i = 0; i < v.length; i++) {
      out[i] = (short) v[i];
    }
    return out;
  }

  @Test
  public void operandsAndCalculations() {
    run(s(1, 0, 4,
        10, 1, 2, 10, 0, 7,                      // var10 = 7
        18, 3, 2, 11, 2, 10, 0, 2, 0, 6,         // var11 = var10 * 6
        18, 3, 2, 12, 1, 21, 0, 1, 2, 11,        // var12 = screen width - var11
        18, 3, 2, 13, 0, 9, 0, 3, 0, 2));        // var13 = 9 / 2
    // 7 * 6 = 42; the 240-pixel screen less 42 is 198; 9 / 2 truncates to 4.
    assertEquals(42, GameConfig.variables[11]);
    assertEquals(198, GameConfig.variables[12]);
    assertEquals(4, GameConfig.variables[13]);
  }

  @Test
  public void conditionsChooseTheBranchAndSkipTheOther() {
    GameConfig.variables[10] = 7;
    GameConfig.variables[11] = 42;
    run(s(1, 0, 3,
        // if (var10 == 7 && var11 > 40) var14 = 1 else var14 = 2
        64, 4, 0, 1, 2, 0, 2, 10, 0, 0, 7, 0, 2, 11, 3, 0, 40, 0, 1, 10, 1, 2, 14, 0, 1, 0, 1, 10, 1, 2, 14, 0, 2,
        // if (var10 != 7 || var11 <= 41) var15 = 1 else var15 = 2
        64, 4, 0, 2, 2, 0, 2, 10, 1, 0, 7, 0, 2, 11, 4, 0, 41, 0, 1, 10, 1, 2, 15, 0, 1, 0, 1, 10, 1, 2, 15, 0, 2,
        10, 1, 2, 16, 0, 3));                     // runs after both
    // 7 == 7 and 42 > 40 take the first branch (1); 7 != 7 and 42 <= 41 are both false, so the
    // else gives 2; variable 16 shows that execution resumes after both.
    assertEquals(1, GameConfig.variables[14]);
    assertEquals(2, GameConfig.variables[15]);
    assertEquals(3, GameConfig.variables[16]);
  }

  @Test
  public void cutSceneKeyframesMoveTheActorOntoEachKey() {
    Stage stage = new Stage();
    Effect actor = new Effect(stage);
    stage.actors = new Effect[] { actor };
    stage.scriptDone = false;
    short[] block = s(0, 0, 0, 0, 7, -1, 0, 0, 10, 100, 50, 0x2000 | 5, -1, 0, 0);
    for (int t = 0; t < 9; t++) {
      // After ticks 0 to 8 the actor has moved to x 90, still on animation 7.
      stage.runScriptBlock(block, t, true);
    }
    assertEquals(90, actor.posX);
    assertEquals(7, actor.animation);
    assertFalse(actor.mirrored);
    stage.runScriptBlock(block, 9, true);
    // It reaches the key at 100, 50 on tick 9; on tick 10 the 0x2000 bit mirrors it, it takes
    // animation 5, and the script is done.
    assertEquals(100, actor.posX);
    assertEquals(50, actor.posY);
    assertFalse(stage.scriptDone);
    stage.runScriptBlock(block, 10, true);
    assertEquals(5, actor.animation);
    assertTrue(actor.mirrored);
    assertTrue(stage.scriptDone);
    // adjacent keyframes on a stage without a tile map
    stage.runScriptBlock(s(0, 0, 0, 0, 7, -1, 0, 0, 1, 100, 50, 5, -1, 0, 0), 0, true);
    assertEquals(100, actor.posX);
  }

  @Test
  public void actorsSpawnedBeyondTheStageFileAreSortedForDrawing() {
    Stage stage = new Stage();
    Effect model = new Effect(stage);
    stage.actors = new Effect[10];
    stage.visibleActors = new Effect[10];
    stage.drawOrder = new Effect[10];
    for (int i = 0; i < 11; i++) {
      // Eleven spawns into arrays of ten at y 100 down to 90.
      stage.spawnActor(model, 0, 10, 100 - i);
    }
    stage.sortVisibleActors();
    assertEquals(11, stage.drawCount);
    // All eleven are drawn, sorted so that the smallest y (90) comes first.
    assertEquals(90, stage.drawOrder[0].posY);
  }

  /**
   * The timeout fails the test instead of letting it hang; stderr is swapped for a buffer and
   * restored in the finally block, and it must stay empty.
   */
  @Test(timeout = 5000)
  public void aSlideshowWithoutAStartingPanelEndsCleanly() {
    BattleScene show = new BattleScene(GameCanvas.instance);
    show.panels = new ScreenPanel[] { new ScreenPanel(GameCanvas.instance) };
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed));
    try {
      show.play(GameCanvas.instance);
    } finally {
      System.setErr(err);
    }
    assertEquals("", printed.toString());
  }
}
