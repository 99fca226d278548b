/*
 * Plays the first field stage on one game started once. Tests run in name order because positions
 * and the stage carry over between them, and the last one leaves for the forest. Movement tests
 * hold keys through GameHarness and read field.player, putting back anything they change, such as
 * the collision layer. Two tests decode hand-written layer and sprite bytes through trickle().
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Walking and talking on the first field stage, and leaving it by its exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {
  static Stage field;

  @BeforeClass
  public static void startGame() {
    field = GameHarness.newGame();
  }

  // A stream that hands over one byte a read, as a slow or packed stream may.
  static DataInputStream trickle(ByteArrayOutputStream bytes) {
    // Only a reader that keeps reading until it has every byte gets the data whole.
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 1));
      }
    });
  }

  @Test
  public void aTiledLayerWithBothMirrorFlagsFillsEveryColumn() {
    // Paints one solid red 16x16 tile as a tiled layer; pixel (40, 40), past the first tile
    // column, must come out red.
    SceneLayer layer = new SceneLayer(TileMap.load(0, 240, 320));
    layer.layerType = 1;
    layer.params = new short[] { 3, 100 };
    layer.image = Image.createImage(16, 16);
    Graphics tile = layer.image.getGraphics();
    tile.setColor(0xff0000);
    tile.fillRect(0, 0, 16, 16);
    Image screen = Image.createImage(240, 320);
    layer.paint(screen.getGraphics(), 0, 0);
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 40, 40, 1, 1);
    assertEquals(0xff0000, pixel[0] & 0xffffff);
  }

  @Test
  public void layersAndSpritesLoadWholeFromShortReads() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Bytes in the order readFrom reads them: a byte, the image path, a flag, two shorts, three
    // palette bytes, then six shorts of which the first becomes x and the last params[1].
    out.writeByte(1);
    out.writeUTF("/ground.png");
    out.writeBoolean(true);
    out.writeShort(2);
    out.writeShort(3);
    out.write(new byte[] { 1, 2, 3 });
    for (int v : new int[] { 8, 0, 0, 0, 3, 100 }) {
      out.writeShort(v);
    }
    SceneLayer layer = new SceneLayer(null);
    layer.readFrom(trickle(bytes));
    assertArrayEquals(new byte[] { 1, 2, 3 }, layer.paletteData);
    assertEquals(8, layer.x);
    assertEquals(100, layer.params[1]);

    bytes = new ByteArrayOutputStream();
    out = new DataOutputStream(bytes);
    // Sprite body: path, flag, two shorts, three packed bytes, an int and two zero bytes, which
    // leave anchors empty.
    out.writeUTF("/chr0.png");
    out.writeBoolean(true);
    out.writeShort(7);
    out.writeShort(3);
    out.write(new byte[] { 4, 5, 6 });
    out.writeInt(0);
    out.writeByte(0);
    out.writeByte(0);
    Sprite sprite = new Sprite();
    sprite.readBody(trickle(bytes));
    assertArrayEquals(new byte[] { 4, 5, 6 }, sprite.packedData);
    assertEquals(0, sprite.anchors.length);
  }

  @Test
  public void leaderStopsShortOfAnOpenRightEdge() {
    Effect leader = field.player;
    int x = leader.posX, y = leader.posY;
    byte[] walls = field.tileMap.collisionLayer.tileIndices;
    // A zeroed copy of the same length clears every wall; the finally block restores the real
    // layer even when an assertion fails.
    field.tileMap.collisionLayer.tileIndices = new byte[walls.length];
    try {
      leader.posX = field.pixelWidth - 10;
      leader.posY = field.pixelHeight;
      GameHarness.hold(GameHarness.RIGHT, 600);
      // Ten pixels from the right edge, holding RIGHT does not move the leader, while the UP check
      // shows it is not simply stuck.
      assertEquals(field.pixelWidth - 10, leader.posX);
      GameHarness.hold(GameHarness.UP, 400);
      assertTrue(leader.posY < field.pixelHeight);
    } finally {
      field.tileMap.collisionLayer.tileIndices = walls;
      leader.posX = x;
      leader.posY = y;
    }
  }

  @Test
  public void leaderWalksUntilTheCollisionLayerStopsIt() {
    Effect leader = field.player;
    int y = leader.posY;
    GameHarness.hold(GameHarness.UP, 400);
    assertTrue(leader.posY < y);
    // the wall in row 12 (y 192..207) holds the leader below it, away from the gap
    leader.posX = 72;
    GameHarness.hold(GameHarness.UP, 3000);
    // The leader is held at y 216, and its animation reads 2 afterwards.
    assertEquals(216, leader.posY);
    assertEquals(2, leader.animation);
    // the map's edge column stops it on the left
    GameHarness.hold(GameHarness.LEFT, 1500);
    // The left edge stops it at x 24.
    assertEquals(24, leader.posX);
  }

  @Test
  public void talkingRunsTheActorsEventAndJoiningMembersFollow() {
    Effect leader = field.player;
    leader.posX = 216;
    leader.posY = 300;
    GameHarness.hold(GameHarness.DOWN, 1500);
    // Walking down stops at y 332, in front of the actor to talk to.
    assertEquals(332, leader.posY);
    // the FIRE that picks 继续游戏 in the system menu starts no talk: the field goes on
    GameHarness.pickSystemMenu(2);
    // Waiting for more than five new frames shows the menu has closed and the field is running
    // again.
    final int frame = field.frame;
    GameHarness.waitUntil(new GameHarness.Condition() {
      public boolean holds() {
        return field.frame > frame + 5;
      }
    }, 3000);
    // Two FIREs, 2.5 s apart, run the talk; joining is done once the script sets variable 5 to 1.
    GameHarness.press(GameHarness.FIRE);
    GameHarness.sleep(2500);
    GameHarness.press(GameHarness.FIRE);
    GameHarness.waitUntil(new GameHarness.Condition() {
      public boolean holds() {
        return GameConfig.variables[5] == 1;
      }
    }, 5000);
    assertEquals(2, GameConfig.party.memberCount);
    assertFalse(field.actors[8].active);
    Effect follower = field.slots[2];
    assertSame(leader, follower.owner);
    GameHarness.hold(GameHarness.UP, 1000);
    assertEquals(leader.posX, follower.posX);
    // The follower in slot 2 is owned by the leader and, after walking up, sits 16 pixels below it
    // in the same column.
    assertEquals(leader.posY + 16, follower.posY);
  }

  @Test
  public void theNorthExitOpensTheForestAndRunsItsArrivalScript() {
    Effect leader = field.player;
    leader.posX = 120;
    leader.posY = 60;
    GameHarness.hold(GameHarness.UP, 700);
    Stage forest = GameHarness.waitForStage(2);
    // placed by trigger 12 beside the south exit, not at the stage's own start
    assertEquals(120, forest.player.posX);
    assertTrue(forest.player.posY > 250);
    assertEquals(1, MathUtil.bgmTrack);
  }
}
