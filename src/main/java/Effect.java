/*
 * Holds one positioned, animated sprite: an actor on a Stage map, or a battle unit's image that
 * has no stage. The animation index selects a frame list in sprite.anchors; update advances step
 * and sets messageDone after one full pass, and draw shows frame step modulo the list length. On
 * the map, tick moves the stage's player by the held direction key, with collision checks, and
 * fires scripts on contact or when confirm is pressed facing an actor. Followers attached with
 * linkTo replay the leader's four-slot trail of positions.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 地图上的角色、战斗中的单位形象与技能动画
public class Effect
{
  // 读取场景时的角色计数
  public static int spawnCount = 0;
  // 主角放置后的步数
  public static int animTime = 0;
  // 动画 0..3 为站立(下、左、上、右)，4..7 为行走
  private static final int[] DIR_X = { 0, -1, 0, 1 };
  /**
   * These tables are indexed by direction 0 to 3 (down, left, up, right), giving the step offsets
   * and the key code for each direction.
   */
  private static final int[] DIR_Y = { 1, 0, -1, 0 };
  private static final int[] DIR_KEY = { 16, 64, 1, 4 };
  /**
   * Pixels moved per tick while a direction key is held.
   */
  private static final int STEP = 4;
  // 接触即触发事件
  public static final int TOUCH = 0x200;
  // 开始时不出现
  public static final int HIDDEN = 0x1;

  public Stage stage;
  public short index;
  public int id;
  public Sprite sprite;
  public int animation;
  public int layer;
  public int posX;
  public int posY;
  public int prevX;
  public int prevY;
  public int flags;
  // 当前帧相对坐标的范围 {minX, minY, maxX, maxY}
  public int[] bounds = { -8, -16, 8, 0 };
  public boolean active = true;
  public boolean present = true;
  public boolean visible = true;
  public boolean mirrored = false;
  public boolean reversed = false;
  public boolean highlighted = false;
  // 动画播放完一遍
  public boolean messageDone = false;
  // 跟随的角色
  public Effect owner;
  // 队伍角色编号(-1 = 非队伍角色)
  public int heroSlot = -1;
  // 对话或接触时执行的触发器(-1 = 无)
  public int event = -1;
  /**
   * step counts frames of the current animation; dir is the last standing direction, 0 to 3.
   */
  private int step;
  private int dir;
  /**
   * The touch actor already triggered; holding a key against it fires its event only once until
   * the player moves away or releases.
   */
  private Effect touching;
  // 主角上次行走时 frameDelay 的次数：其后跑过菜单或对话框，本帧的确定键已被它们用掉
  private static int delaysSeen;
  // 走过的位置，供跟随者使用
  private int[] trailX = new int[4];
  /**
   * A four-slot ring buffer; trailPos is the next slot to overwrite, which is also the oldest
   * entry.
   */
  private int[] trailY = new int[4];
  private int trailPos;

  public Effect(Stage owner)
  {
    stage = owner;
  }

  public void readFrom(DataInputStream in) throws IOException
  {
    id = in.readShort();
    animation = in.readShort();
    posX = in.readShort();
    posY = in.readShort();
    layer = in.readShort();
    flags = in.readShort();
    // Both bytes are read as signed values, so a stored -1 means no party slot or no event.
    heroSlot = in.readByte();
    event = in.readByte();
  }

  public void initialize()
  {
    spawnCount++;
    present = true;
    visible = sprite != null;
    // Party actors and actors flagged HIDDEN start inactive; party actors are also registered in
    // stage.slots under their slot number.
    active = heroSlot < 0 && (flags & HIDDEN) == 0;
    if (heroSlot >= 0) {
      stage.slots[heroSlot] = this;
    }
  }

  public void setAnimation(int anim, boolean restart)
  {
    // Setting the same animation without restart keeps step running, so repeated walking steps
    // keep the cycle going instead of restarting it.
    if (restart || anim != animation) {
      step = 0;
      messageDone = false;
    }
    animation = anim;
    // Only the standing animations 0 to 3 update the remembered facing.
    if (anim < 4) {
      dir = anim;
    }
    if (sprite != null && sprite.width > 0) {
      // A 24 by 32 sprite gives bounds {-12, -32, 12, 0}: centred horizontally with the feet at y
      // 0.
      bounds[0] = -sprite.width / 2;
      bounds[1] = -sprite.height;
      bounds[2] = sprite.width / 2;
      bounds[3] = 0;
    }
  }

  // 过场动画: 动画 anim 已播放 elapsed 帧
  public void setState(int anim, int elapsed)
  {
    setAnimation(anim, true);
    step = elapsed;
  }

  public void draw(Graphics g, int camX, int camY)
  {
    if (sprite == null || sprite.anchors == null || animation >= sprite.anchors.length) {
      return;
    }
    short[] frames = sprite.anchors[animation];
    if (frames.length > 0) {
      // Taking step modulo the frame count makes the animation loop even after messageDone is set.
      sprite.draw(g, posX - camX, posY - camY, mirrored, reversed, frames[step % frames.length]);
    }
  }

  public void beginFrame()
  {
    prevX = posX;
    prevY = posY;
  }

  // 主角按方向键行走，跟随者沿主角走过的位置前进
  public void tick()
  {
    if (stage == null) {
      return;
    }
    if (heroSlot >= 0 && !inParty()) {
      // 离队的角色从地图上消失
      active = false;
      owner = null;
    } else if (this == stage.player && stage.running) {
      // Events queued by setScene run first, then the player walks; delayCount is recorded
      // afterwards so that walk can tell next time whether a modal loop has run in between.
      GameConfig.startPending();
      walk();
      delaysSeen = GameConfig.delayCount;
    } else if (owner != null && owner.moved()) {
      // 走到领队四步前的位置
      moveTo(owner.trailX[owner.trailPos], owner.trailY[owner.trailPos]);
      // The slot just read is overwritten with the leader's current position before advancing, so
      // the follower trails the leader by four moves.
      owner.trailX[owner.trailPos] = owner.posX;
      owner.trailY[owner.trailPos] = owner.posY;
      owner.trailPos = (owner.trailPos + 1) % trailX.length;
    } else if (owner != null && animation >= 4) {
      setAnimation(dir, true);
    }
  }

  // 与最近记下的位置不同
  private boolean moved()
  {
    // This is the slot before trailPos; for example, trailPos 0 gives slot 3.
    int last = (trailPos + trailX.length - 1) % trailX.length;
    return posX != trailX[last] || posY != trailY[last];
  }

  private boolean inParty()
  {
    for (int i = 0; i < GameConfig.party.memberCount; i++) {
      if (GameConfig.party.unitIds[i] == heroSlot) {
        return true;
      }
    }
    return false;
  }

  private void walk()
  {
    // When several direction keys are held, the first in the order down, left, up, right wins.
    for (int d = 0; d < 4; d++) {
      if (GameCanvas.isHeld(DIR_KEY[d])) {
        dir = d;
        int x = posX + DIR_X[d] * STEP;
        int y = posY + DIR_Y[d] * STEP;
        // The space 4 pixels ahead is probed for any other actor within 12 pixels.
        Effect other = actorAt(x, y, 12);
        if (other != null && (other.flags & TOUCH) != 0) {
          if (other != touching) {
            touching = other;
            stage.triggerScript(other.event);
          }
          return;
        }
        touching = null;
        // Any actor in the way, or a blocked tile, stops the move and only turns the player to
        // face direction d.
        if (other == null && !blocked(x, y)) {
          moveTo(x, y);
          animTime++;
        } else {
          setAnimation(d, false);
        }
        return;
      }
    }
    touching = null;
    if (animation >= 4 && animation < 8) {
      setAnimation(dir, true);
    }
    // Talking requires that delayCount is unchanged since the last walk, meaning no menu or dialog
    // has consumed this confirm press; actors are probed 12 pixels ahead within a radius of 20.
    if (GameCanvas.isPressed(256) && delaysSeen == GameConfig.delayCount) {
      Effect other = actorAt(posX + DIR_X[dir] * 12, posY + DIR_Y[dir] * 12, 20);
      if (other != null && other.event >= 0) {
        stage.triggerScript(other.event);
      }
    }
  }

  private void moveTo(int x, int y)
  {
    int dx = x - posX;
    int dy = y - posY;
    if (dx != 0 || dy != 0) {
      // Horizontal motion takes priority: dx < 0 faces left (1), dx > 0 faces right (3), dy < 0
      // faces up (2), and otherwise down (0); the walking animation is dir + 4.
      dir = dx < 0 ? 1 : (dx > 0 ? 3 : (dy < 0 ? 2 : 0));
      setAnimation(dir + 4, false);
    }
    posX = x;
    posY = y;
  }

  // 地图边缘与碰撞层(非0格)阻挡
  private boolean blocked(int x, int y)
  {
    // The feet point needs 6 pixels of room on each side and 8 above it inside the map.
    if (x - 6 < 0 || y - 8 < 0 || x + 6 >= stage.pixelWidth || y > stage.pixelHeight) {
      return true;
    }
    TileMap map = stage.tileMap;
    if (map == null || map.collisionLayer == null) {
      return false;
    }
    // Six points are sampled: for x = 100 and y = 50 these are columns 94, 100 and 106 against
    // rows 42 and 49, each looked up row-major in the collision layer.
    for (int cx = x - 6; cx <= x + 6; cx += 6) {
      for (int cy = y - 8; cy < y; cy += 7) {
        if (map.collisionLayer.tileIndices[cy / map.tileHeight * map.mapCols + cx / map.tileWidth] != 0) {
          return true;
        }
      }
    }
    return false;
  }

  // 离 (x, y) 不到 r 的其他角色
  private Effect actorAt(int x, int y, int r)
  {
    for (int i = 0; i < stage.actorCount; i++) {
      Effect a = stage.actors[i];
      // Skipped are the actor itself, inactive actors, party actors, and invisible actors unless
      // they carry the TOUCH flag; the test is a square, and the first match in actor order is
      // returned.
      if (a != this && a.active && a.heroSlot < 0 && (a.visible || (a.flags & TOUCH) != 0)
          && Math.abs(a.posX - x) < r && Math.abs(a.posY - y) < r) {
        return a;
      }
    }
    return null;
  }

  public void update()
  {
    // Without frames, the animation counts as finished at once so that nothing waiting on
    // messageDone stalls.
    if (sprite == null || sprite.anchors == null || animation >= sprite.anchors.length) {
      messageDone = true;
      return;
    }
    step++;
    if (step >= sprite.anchors[animation].length) {
      messageDone = true;
    }
  }

  public void reset()
  {
    step = 0;
    // Filling the trail with the current position makes moved() false until the leader actually
    // moves.
    for (int i = 0; i < trailX.length; i++) {
      trailX[i] = posX;
      trailY[i] = posY;
    }
  }

  public void finish()
  {
    messageDone = false;
    step = 0;
  }

  public void dispose()
  {
    sprite = null;
    owner = null;
  }

  public void linkTo(Effect leader)
  {
    owner = leader;
    if (leader != null) {
      posX = leader.posX;
      posY = leader.posY;
      layer = leader.layer;
      // The follower starts on the leader and the leader's trail is reset, so the follower does
      // not replay positions from before the link.
      leader.reset();
    }
  }

  public Effect copy()
  {
    // Only identity, appearance, position, flags and event are copied; heroSlot, owner and the
    // state flags keep their defaults in the copy.
    Effect e = new Effect(stage);
    e.id = id;
    e.sprite = sprite;
    e.animation = animation;
    e.layer = layer;
    e.posX = posX;
    e.posY = posY;
    e.flags = flags;
    e.event = event;
    e.mirrored = mirrored;
    e.reversed = reversed;
    return e;
  }

  public Effect copyOf(Effect e)
  {
    return e.copy();
  }
}
