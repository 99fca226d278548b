/*
 * Holds the game's global state and drives the scene loop: run reads /d once, then repeatedly
 * loads Stage nextStage and runs it until quit is set. setScene stops the current stage and queues
 * the next stage, along with a script, a battle and music that the player's first tick carries out
 * through startPending. loadData fills the hero, skill, item and key item tables, the party header
 * and various lookup tables from a single stream in fixed order, then merges in the unlock record.
 * Record store save1 holds progress and save2 holds unlock flags, each in record 1. Images are
 * cached in a Hashtable keyed by path#id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// 游戏主循环、全局状态、数据读取、图片缓存与存档
public class GameConfig implements Runnable
{
  public static GameCanvas gameCanvas;
  public static Displayable screen;
  public static Graphics screenGraphics;
  public static Stage stage;
  public static int stageIndex = 0;
  public static Party party;
  /**
   * Script variables, saved and loaded as ints; clearState replaces them with zeros.
   */
  public static int[] variables = new int[64];
  public static int menuState = 0;
  // frameDelay 的次数，只在菜单、对话框等模态循环里增长
  public static int delayCount = 0;
  public static String hintText = "";
  public static int expMultiplier = 1;
  public static int unlockState = 0;
  public static boolean skillLearned = false;
  public static boolean flightLearned = false;
  public static boolean quickBattle = false;
  public static Actor[] skills;
  public static Obstacle[] items;
  public static int[] levelCaps;
  public static short[] skillLevels;
  public static short[] backgroundIds;
  public static int[] stageOffsets;
  public static short[] itemRefs;
  public static String[] itemNames;
  public static int goldLevelPercent;
  public static int goldCapMultiplier;
  public static int goldScale;
  public static int expLevelPercent;
  public static int expCapMultiplier;
  public static int chapterProgress = 0;
  // [0] 章节标题, [1] 章节剧情
  public static String[][] rewardTables;
  // [0] 未到章节的标题, [1] 未到章节的剧情
  public static String[] rewardTable;
  public static String rewardFlags;
  public static boolean[] rewardClaimed;
  public static short[] rewardIndexes;
  public static String[] rewardNames;
  // [2k] 商店k的货物, [2k+1][0] 商店k的特价装备
  public static short[][] shopTables;
  public static String[] shopHeaders;
  public static short[] shopNotes;
  // 开局即激活的角色
  private static short[] activeHeroes;
  // 新游戏的第一个场景
  private static final int START_STAGE = 1;
  /**
   * Pending targets written by setScene: run reads nextStage when the stage loop turns over, and
   * startPending consumes the rest.
   */
  private static int nextStage = 0;
  private static int nextScript = -1;
  private static int nextBattle = -1;
  private static int nextMusic = -1;
  // 标题画面要前往的场景(-1 = 留在原处)
  private static int sceneIndex = -1;
  /**
   * Player position from a loaded save, or -1 if none; it is applied to the next stage only and
   * then reset.
   */
  private static int loadX = -1;
  private static int loadY = -1;
  private static boolean quit = false;
  /**
   * Cache keyed by path + "#" + id.
   */
  private static Hashtable images = new Hashtable();
  private static Player sound;

  public static GameConfig create()
  {
    gameCanvas = new GameCanvas();
    screen = gameCanvas;
    screenGraphics = gameCanvas.getGraphics();
    return new GameConfig();
  }

  public void run()
  {
    loadData();
    while (!quit) {
      stage = Stage.load(nextStage, GameCanvas.screenWidth, GameCanvas.screenHeight);
      stageIndex = nextStage;
      // The loaded position overrides the stage's start point once, and refreshFocus runs after
      // the move.
      if (loadX >= 0 && stage.player != null) {
        stage.player.posX = loadX;
        stage.player.posY = loadY;
        stage.refreshFocus();
      }
      loadX = -1;
      stage.run();
    }
  }

  // 读取 /d: 角色、技能、装备、物品、队伍与各种表
  public static void loadData()
  {
    try {
      // Every read must follow the file's order, since each table's length prefix comes straight
      // after the previous table.
      DataInputStream in = new DataInputStream(GameConfig.class.getResourceAsStream("/d"));
      Hero.allHeroes = new Hero[in.readShort()];
      for (int i = 0; i < Hero.allHeroes.length; i++) {
        Hero.allHeroes[i] = new Hero();
        Hero.allHeroes[i].readFrom(in);
      }
      Actor.all = new Actor[in.readShort()];
      for (int i = 0; i < Actor.all.length; i++) {
        Actor.all[i] = new Actor();
        Actor.all[i].readFrom(in);
      }
      TileData.items = new TileData[in.readShort()];
      itemNames = new String[TileData.items.length];
      for (int i = 0; i < TileData.items.length; i++) {
        TileData.items[i] = new TileData();
        TileData.items[i].readFromStream(in);
        itemNames[i] = TileData.items[i].name;
      }
      Obstacle.all = new Obstacle[in.readShort()];
      for (int i = 0; i < Obstacle.all.length; i++) {
        Obstacle.all[i] = new Obstacle();
        Obstacle.all[i].readFrom(in);
      }
      skills = Actor.all;
      items = Obstacle.all;
      rewardNames = new String[Hero.allHeroes.length];
      for (int i = 0; i < Hero.allHeroes.length; i++) {
        Hero h = Hero.allHeroes[i];
        // Level and base level both start from the hero's flags value before effects and status
        // are applied.
        h.level = h.baseLevel = h.flags;
        h.applyEffects(0);
        h.tickStatus();
        rewardNames[i] = h.name;
      }
      activeHeroes = readShorts(in);
      for (int i = 0; i < activeHeroes.length; i++) {
        // Heroes listed in /d are marked dirty; readUnlocks can add more but never clears these.
        Hero.allHeroes[activeHeroes[i]].dirty = true;
      }
      party = new Party();
      party.readHeader(in);
      levelCaps = readInts(in);
      skillLevels = readShorts(in);
      backgroundIds = readShorts(in);
      stageOffsets = readInts(in);
      itemRefs = readShorts(in);
      goldLevelPercent = in.readShort();
      goldCapMultiplier = in.readShort();
      goldScale = in.readShort();
      expLevelPercent = in.readShort();
      expCapMultiplier = in.readShort();
      // Each chapter entry is a title string, a story string and one short index.
      int n = in.readShort();
      rewardTables = new String[2][n];
      rewardIndexes = new short[n];
      rewardClaimed = new boolean[n];
      for (int i = 0; i < n; i++) {
        rewardTables[0][i] = in.readUTF();
        rewardTables[1][i] = in.readUTF();
        rewardIndexes[i] = in.readShort();
      }
      rewardTable = new String[] { in.readUTF(), in.readUTF() };
      rewardFlags = in.readUTF();
      shopTables = new short[in.readShort()][];
      for (int i = 0; i < shopTables.length; i++) {
        shopTables[i] = readShorts(in);
      }
      shopHeaders = new String[in.readShort()];
      for (int i = 0; i < shopHeaders.length; i++) {
        shopHeaders[i] = in.readUTF();
      }
      shopNotes = readShorts(in);
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    readUnlocks();
  }

  private static short[] readShorts(DataInputStream in) throws IOException
  {
    // Arrays are stored as a 16-bit count followed by that many values.
    short[] a = new short[in.readShort()];
    for (int i = 0; i < a.length; i++) {
      a[i] = in.readShort();
    }
    return a;
  }

  private static int[] readInts(DataInputStream in) throws IOException
  {
    int[] a = new int[in.readShort()];
    for (int i = 0; i < a.length; i++) {
      a[i] = in.readInt();
    }
    return a;
  }

  // 读取 /t 中所需的敌人，按编号存放
  public static Tower[] loadTowers(short[] ids)
  {
    // The result is sized by the file's record count, and only indices listed in ids are kept;
    // others stay null. Every record is still read to advance the stream. With ids {2, 5} and 8
    // records, only slots 2 and 5 are filled.
    Tower[] towers = new Tower[0];
    try {
      DataInputStream in = new DataInputStream(GameConfig.class.getResourceAsStream("/t"));
      towers = new Tower[in.readShort()];
      for (int i = 0; i < towers.length; i++) {
        Tower t = new Tower();
        t.readFrom(in);
        for (int j = 0; j < ids.length; j++) {
          if (ids[j] == i) {
            towers[i] = t;
          }
        }
      }
      in.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return towers;
  }

  // 进入场景 stage，之后执行触发器 script、战斗 battle、音乐 music(-1 = 无)
  public static void setScene(int stageId, int script, int battle, int music)
  {
    nextStage = stageId;
    nextScript = script;
    nextBattle = battle;
    nextMusic = music;
    // Stopping the running stage returns control to run, which then loads nextStage.
    if (stage != null) {
      stage.running = false;
    }
  }

  // 场景开始后由主角执行一次 setScene 留下的事件
  public static void startPending()
  {
    int script = nextScript;
    int battle = nextBattle;
    // The queue is cleared before acting, so anything queued while the script or battle runs is
    // kept for the next stage.
    nextScript = nextBattle = -1;
    if (nextMusic != -1) {
      MathUtil.playBgm(nextMusic, true);
      nextMusic = -1;
    }
    if (script != -1) {
      stage.triggerScript(script);
    }
    if (battle != -1) {
      stage.startBattle(battle, true, false);
    }
  }

  // 新游戏
  public static void prepareScene()
  {
    loadData();
    // Reloading /d resets every hero before the party defaults and variables are cleared; the
    // start stage is applied later by commitScene.
    party.resetDefaults();
    clearState();
    sceneIndex = START_STAGE;
  }

  public static void clearState()
  {
    // Replacement arrays keep the old lengths.
    variables = new int[variables.length];
    chapterProgress = 0;
    rewardClaimed = new boolean[rewardClaimed.length];
    hintText = "";
  }

  // 继续存档的游戏
  public static void finishScene()
  {
    loadProgress();
  }

  // 离开标题，前往状态所指的场景
  public static void commitScene()
  {
    // A value of -1 leaves the current scene unchanged; the index is cleared either way, so each
    // choice is applied only once.
    if (sceneIndex >= 0) {
      setScene(sceneIndex, -1, -1, -1);
    }
    sceneIndex = -1;
  }

  // 读取存档
  public static void loadProgress()
  {
    DataInputStream in = readRecord("save1");
    // With no save, nothing changes and sceneIndex keeps its previous value.
    if (in == null) {
      return;
    }
    try {
      // The read order must mirror the writes in applyEvent(1).
      sceneIndex = in.readShort();
      loadX = in.readShort();
      loadY = in.readShort();
      for (int i = 0; i < variables.length; i++) {
        variables[i] = in.readInt();
      }
      chapterProgress = in.readShort();
      for (int i = 0; i < rewardClaimed.length; i++) {
        rewardClaimed[i] = in.readBoolean();
      }
      hintText = in.readUTF();
      menuState = in.readShort();
      party.readStorage(in);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // 重新进入读取的场景
  public static void enterLoadedScene()
  {
    commitScene();
  }

  private static void readUnlocks()
  {
    DataInputStream in = readRecord("save2");
    if (in == null) {
      return;
    }
    try {
      expMultiplier = in.readShort();
      unlockState = in.readShort();
      skillLearned = in.readBoolean();
      flightLearned = in.readBoolean();
      for (int i = 0; i < Hero.allHeroes.length; i++) {
        // Using OR keeps heroes already marked active by /d.
        Hero.allHeroes[i].dirty |= in.readBoolean();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  // 1 = 保存游戏, 2 = 保存破解记录
  public static void applyEvent(int event)
  {
    // Data is serialized into memory first, so the record store is opened only once everything has
    // been written.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    RecordStore rs = null;
    try {
      if (event == 1) {
        // The write order must mirror loadProgress field by field.
        out.writeShort(stageIndex);
        out.writeShort(stage.player.posX);
        out.writeShort(stage.player.posY);
        for (int i = 0; i < variables.length; i++) {
          out.writeInt(variables[i]);
        }
        out.writeShort(chapterProgress);
        for (int i = 0; i < rewardClaimed.length; i++) {
          out.writeBoolean(rewardClaimed[i]);
        }
        out.writeUTF(hintText);
        out.writeShort(menuState);
        party.writeTo(out);
      } else {
        out.writeShort(expMultiplier);
        out.writeShort(unlockState);
        out.writeBoolean(skillLearned);
        out.writeBoolean(flightLearned);
        for (int i = 0; i < Hero.allHeroes.length; i++) {
          out.writeBoolean(Hero.allHeroes[i].dirty);
        }
      }
      // The store is named "save" plus the event number and created if missing; the first save
      // adds record 1, and later saves overwrite it.
      rs = RecordStore.openRecordStore("save" + event, true);
      byte[] data = bytes.toByteArray();
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      closeQuietly(rs);
    }
  }

  private static DataInputStream readRecord(String name)
  {
    RecordStore rs = null;
    try {
      // Opening without create makes a missing store throw, which returns null.
      rs = RecordStore.openRecordStore(name, false);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
    } catch (Exception e) {
      closeQuietly(rs);
      return null;
    }
  }

  // 出错时关闭记录
  private static void closeQuietly(RecordStore rs)
  {
    if (rs != null) {
      try {
        rs.closeRecordStore();
      } catch (Exception e) {}
    }
  }

  public static void exitGame()
  {
    quit = true;
    if (stage != null) {
      stage.running = false;
    }
    GameMIDlet.midlet.destroyApp(true);
  }

  public static void playSound(int id)
  {
    if (sound != null) {
      // Only one sound effect plays at a time; when music is disabled the stored player becomes
      // null.
      sound.close();
    }
    sound = MathUtil.musicEnabled ? MathUtil.play("/se" + id + ".mid", 1) : null;
  }

  public static void reportProgress(int percent)
  {
    Graphics g = screenGraphics;
    int w = GameCanvas.screenWidth;
    int h = GameCanvas.screenHeight;
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    g.setColor(0xFFFFFF);
    // The outline is w - 41 pixels wide and the fill is (w - 40) * percent / 100; with w = 240 and
    // 50 percent the fill is 100 pixels.
    g.drawRect(20, h - 30, w - 41, 8);
    g.fillRect(20, h - 30, (w - 40) * percent / 100, 8);
    gameCanvas.refresh();
  }

  public static void frameDelay(long ms)
  {
    // The counter rises on every delay, which lets Effect.walk detect that a modal loop ran since
    // the player last walked.
    delayCount++;
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {}
  }

  // 等待 ms 毫秒，按键则提前结束
  public static void sleepMillis(int ms)
  {
    // Input is polled every 20 ms, and any key ends the wait early; released flags are cleared on
    // each pass and again at the end.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
      frameDelay(20);
      GameCanvas.updateInputState();
      if (GameCanvas.anyKeyPressed()) {
        break;
      }
      GameCanvas.clearReleased();
    }
    GameCanvas.clearReleased();
  }

  public static void flushDisplay()
  {
    sleepMillis(GameMenuUi.delayMillis);
  }

  public static Image loadImage(String path)
  {
    return loadImage(path, 0);
  }

  // 同一图片按编号缓存；读不到时返回占位图
  public static Image loadImage(String path, int id)
  {
    // The id only distinguishes cache entries; the same path is loaded for every id.
    String key = path + "#" + id;
    Image image = (Image) images.get(key);
    if (image == null) {
      try {
        image = Image.createImage(path);
      } catch (Exception e) {
        // The 1 by 1 placeholder is cached too, so a missing image is not looked up again.
        image = Image.createImage(1, 1);
      }
      images.put(key, image);
    }
    return image;
  }

  // 调色板数据不作替换，使用原图
  public static Image loadImage(String path, int id, byte[] palette)
  {
    return loadImage(path, id);
  }

  public static void releaseImage(String path)
  {
    // Removes every cached id for this path by matching the path# prefix.
    for (Enumeration e = images.keys(); e.hasMoreElements(); ) {
      String key = (String) e.nextElement();
      if (key.startsWith(path + "#")) {
        images.remove(key);
      }
    }
  }

  public static void releaseImage(String path, int id)
  {
    images.remove(path + "#" + id);
  }

  public static void releaseImage(String path, int id, byte[] palette)
  {
    releaseImage(path, id);
  }
}
