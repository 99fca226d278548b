import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless host, in this JVM, and plays it through its keys.
public class GameHarness {
  /**
   * Negative key codes the canvas receives unchanged through keyPressed and keyReleased.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  public interface Condition {
    boolean holds();
  }

  public static void start() {
    // The system class loader lets the tests read the game's own statics, such as GameConfig.
    Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
        "--resizableDevice", "240", "320", "GameMIDlet" });
    waitUntil(new Condition() {
      public boolean holds() {
        return GameConfig.stage != null;
      }
    }, 20000);
    // Extra time after the first stage appears, before keys are sent.
    sleep(1500);
  }

  public static void waitUntil(Condition c, long ms) {
    long end = System.currentTimeMillis() + ms;
    // Polls every 20 ms and fails with an AssertionError instead of hanging.
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      sleep(20);
    }
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {}
  }

  // Holds a key for the given time, as a player does.
  public static void hold(int keyCode, long ms) {
    // Calls the canvas directly; the 150 ms after release lets the game see the key up before the
    // next press.
    GameCanvas.instance.keyPressed(keyCode);
    sleep(ms);
    GameCanvas.instance.keyReleased(keyCode);
    sleep(150);
  }

  public static void press(int keyCode) {
    hold(keyCode, 150);
  }

  // Opens the field's system menu (left soft key) and picks its item with FIRE.
  public static void pickSystemMenu(int item) {
    press(LEFT_SOFT);
    for (int i = 0; i < item; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  // Waits until the game opens the stage with the given index and has drawn it.
  public static Stage waitForStage(final int index) {
    waitUntil(new Condition() {
      public boolean holds() {
        // frame > 2 waits until the new stage has run a few frames, not just been created.
        return GameConfig.stageIndex == index && GameConfig.stage != null && GameConfig.stage.frame > 2;
      }
    }, 20000);
    return GameConfig.stage;
  }

  // From the title, picks 开始游戏 and waits for the first field stage.
  public static Stage newGame() {
    start();
    press(FIRE);
    press(FIRE);
    return waitForStage(1);
  }
}
