import static org.junit.Assert.*;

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

  @Test
  public void leaderWalksUntilTheCollisionLayerStopsIt() {
    Effect leader = field.player;
    int y = leader.posY;
    GameHarness.hold(GameHarness.UP, 400);
    assertTrue(leader.posY < y);
    // the wall in row 12 (y 192..207) holds the leader below it, away from the gap
    leader.posX = 72;
    GameHarness.hold(GameHarness.UP, 3000);
    assertEquals(216, leader.posY);
    assertEquals(2, leader.animation);
    // the map's edge column stops it on the left
    GameHarness.hold(GameHarness.LEFT, 1500);
    assertEquals(24, leader.posX);
  }

  @Test
  public void talkingRunsTheActorsEventAndJoiningMembersFollow() {
    Effect leader = field.player;
    leader.posX = 216;
    leader.posY = 300;
    GameHarness.hold(GameHarness.DOWN, 1500);
    assertEquals(332, leader.posY);
    // the FIRE that picks 继续游戏 in the system menu starts no talk: the field goes on
    GameHarness.pickSystemMenu(2);
    final int frame = field.frame;
    GameHarness.waitUntil(new GameHarness.Condition() {
      public boolean holds() {
        return field.frame > frame + 5;
      }
    }, 3000);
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
    assertEquals(1, MathUtil.bgmTrackA);
  }
}
