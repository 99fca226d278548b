import static org.junit.Assert.*;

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
    GameHarness.sleep(500);
  }

  @Test
  public void aHeroNotActivatedStaysOutWhileBillingRefuses() {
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
    assertTrue(GameConfig.rewardClaimed[0]);
    assertEquals(2, GameConfig.party.memberCount);
    // chapter 1 is beyond the story's progress
    step(GameHarness.DOWN);
    step(GameHarness.FIRE);
    step(GameHarness.DOWN);
    step(GameHarness.FIRE);
    GameHarness.sleep(2000);
    assertFalse(GameConfig.rewardClaimed[1]);
    assertEquals(2, GameConfig.party.memberCount);
  }
}
