/*
 * Drives the field's main menu by keys on one game started once; tests run in name order and share
 * party state. Before each test, leaveMenus presses RIGHT_SOFT until the field's frame counter
 * moves again. The a test depends on tryUnlock refusing the charge, and the b test removes the
 * hero it added. The c and d tests build panel elements with element(), load them, and draw lists,
 * bars and text rows into off-screen images.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The field's main menu (right soft key), played by keys: activation in the status tab, chapter rewards.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
  @BeforeClass
  public static void startGame() {
    GameHarness.newGame();
  }

  // Backs out of any open menu: the field's frames only advance outside them.
  @Before
  public void leaveMenus() {
    // Each round samples the frame and waits 400 ms; if the frame moved, no menu is open,
    // otherwise one RIGHT_SOFT backs out a level. The loop has no limit.
    while (true) {
      int frame = GameConfig.stage.frame;
      GameHarness.sleep(400);
      if (GameConfig.stage.frame != frame) {
        return;
      }
      GameHarness.press(GameHarness.RIGHT_SOFT);
    }
  }

  static void step(int key) {
    GameHarness.press(key);
    // The 500 ms pause gives the menu time to react before the next key.
    GameHarness.sleep(500);
  }

  @Test
  public void aHeroNotActivatedStaysOutWhileBillingRefuses() {
    // Hero 2 joins the members, but without activation it is not dirty and stays out of the active
    // count (1 of 2).
    GameConfig.party.addMember((short) 2);
    step(GameHarness.RIGHT_SOFT);
    step(GameHarness.FIRE);
    step(GameHarness.RIGHT);
    step(GameHarness.FIRE);
    GameHarness.sleep(2000);
    assertFalse(Hero.allHeroes[2].dirty);
    assertEquals(1, GameConfig.party.count);
    assertEquals(2, GameConfig.party.memberCount);
  }

  @Test
  public void bChapterRewardIsClaimedOnceAndOnlyWhenReached() {
    GameConfig.party.removeMember((short) 2);
    step(GameHarness.RIGHT_SOFT);
    step(GameHarness.LEFT);
    step(GameHarness.FIRE);
    // chapter 0: claim, then claim again
    for (int i = 0; i < 2; i++) {
      step(GameHarness.FIRE);
      step(GameHarness.DOWN);
      step(GameHarness.FIRE);
      GameHarness.sleep(2000);
    }
    // Claiming chapter 0 twice leaves two members, so the reward is given once.
    assertTrue(GameConfig.rewardClaimed[0]);
    assertEquals(2, GameConfig.party.memberCount);
    // chapter 1 is beyond the story's progress
    step(GameHarness.DOWN);
    step(GameHarness.FIRE);
    step(GameHarness.DOWN);
    step(GameHarness.FIRE);
    GameHarness.sleep(2000);
    // Chapter 1 is not reached yet, so its claim is refused and nothing is added.
    assertFalse(GameConfig.rewardClaimed[1]);
    assertEquals(2, GameConfig.party.memberCount);
  }

  // A panel element of the given type with an always-visible header, its own data following.
  static DataOutputStream element(ByteArrayOutputStream bytes, int type, int width, int height) throws IOException {
    // Header: four shorts ending in width and height, a true flag, three shorts, four zero bytes
    // and the type; the caller then writes the type's own data.
    DataOutputStream out = new DataOutputStream(bytes);
    for (int v : new int[] { 0, 0, width, height }) {
      out.writeShort(v);
    }
    out.writeBoolean(true);
    for (int v : new int[] { 0, 0, 32767 }) {
      out.writeShort(v);
    }
    out.write(new byte[4]);
    out.writeShort(type);
    return out;
  }

  static UiElement load(ByteArrayOutputStream bytes) throws IOException {
    UiElement e = new UiElement(GameCanvas.instance);
    e.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    return e;
  }

  @Test
  public void cPanelElementsLoadTheDataOfTheirType() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = element(bytes, 6, 10, 10);
    out.writeInt(0x123456);
    out.writeBoolean(true);
    out.writeShort(3);
    out.writeShort(4);
    UiElement pair = load(bytes);
    // Type 6 keeps the int and the two shorts, with the second at shortParams[1].
    assertEquals(0x123456, pair.intParams[0]);
    assertEquals(4, pair.shortParams[1]);

    bytes = new ByteArrayOutputStream();
    out = element(bytes, 11, 40, 20);
    out.writeInt(0xff0000);
    out.writeBoolean(true);
    for (int v : new int[] { 4, 0, 1 }) {
      out.writeShort(v);
    }
    UiElement bars = load(bytes);
    // For type 11 with width 40 and a leading 4, the table is four entries 10 apart.
    assertArrayEquals(new short[] { 0, 10, 20, 30 }, bars.shortTables[0]);

    bytes = new ByteArrayOutputStream();
    out = element(bytes, 13, 30, 60);
    for (int v : new int[] { -1, 0, 0, 4, 4, 0, 2, 1, 0, 1, 1, 0, 0, 5, 6, 7, 8 }) {
      out.writeShort(v);
    }
    UiElement particles = load(bytes);
    // The trailing 5, 6, 7, 8 alternate into two tables: 5 and 7, then 6 and 8.
    assertArrayEquals(new short[] { 5, 7 }, particles.shortTables[3]);
    assertArrayEquals(new short[] { 6, 8 }, particles.shortTables[4]);
  }

  @Test
  public void dListsAndBarsDrawWithinTheirBounds() throws IOException {
    Image screen = Image.createImage(240, 200);
    // A two-item grid with a null second argument must draw without throwing.
    GameMenuUi.drawItemGrid(screen.getGraphics(), null, new String[] { "甲", "乙" }, 0, 0, 120, 200, 0, 0, 1, 1, false);

    ScreenPanel status = new ScreenPanel(GameCanvas.instance);
    status.widgets = new UiElement[] { new UiElement(GameCanvas.instance) };
    status.setBarWidths(0, 1, 5, 0, 74);
    // These bar arguments leave the element without a range.
    assertFalse(status.widgets[0].hasRange);

    // a row of two texts, each as wide as the element
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = element(bytes, 4, 100, 16);
    out.writeShort(0);
    out.writeShort(0);
    out.writeInt(0);
    out.writeInt(0);
    out.writeBoolean(false);
    for (int v : new int[] { 0, 0, 2, -1, 2 }) {
      out.writeShort(v);
    }
    out.writeUTF("H");
    out.writeUTF("H");
    Image row = Image.createImage(240, 20);
    load(bytes).paint(row.getGraphics(), 0, 0, 0);
    // With each text as wide as the element (100), the second text inks at column 100, and columns
    // 16 to 31 stay blank.
    assertTrue(inks(row, 100));
    assertFalse(inks(row, 16));
  }

  // Whether anything is drawn in the 16 columns from x
  static boolean inks(Image image, int x) {
    // Reads a 16x20 block from row 0; any pixel that is not white counts as ink, whatever its
    // alpha.
    int[] pixels = new int[16 * 20];
    image.getRGB(pixels, 0, 16, x, 0, 16, 20);
    for (int i = 0; i < pixels.length; i++) {
      if ((pixels[i] & 0xffffff) != 0xffffff) {
        return true;
      }
    }
    return false;
  }
}
