import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene
{
  public GameCanvas canvasRef;
  public ScreenPanel[] battleUnits = null;
  
  public static Image[] images = null;
  
  public static UiElement[] stages = null;
  
  public String[] names;
  
  public short[] ids;
  
  public int imageCount;
  public int stageCount;
  private int currentIndex = 0;
  
  private int[] candidates;
  public static int candidateCursor = 0;
  
  private int pendingCount = 0;
  private boolean running = true;
  private long frameTick = 0L;
  private Graphics graphicsRef;
  
  public BattleScene(GameCanvas con) {
    canvasRef = con;
  }
  
  public void loadResource(String path) {
    DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
    try
    {
      imageCount = input.readShort();
      images = new Image[imageCount];
      names = new String[imageCount];
      ids = new short[imageCount];
      for (int i = 0; i < imageCount; i++) {
        names[i] = input.readUTF();
        ids[i] = input.readShort();
        System.out.println(names[i]);
        images[i] = GameConfig.loadImage(names[i], ids[i]);
      }
      stageCount = input.readShort();
      stages = new UiElement[stageCount];
      for (int i = 0; i < stageCount; i++) {
        stages[i] = new UiElement(canvasRef);
        stages[i].loadGrid(input);
      }
      battleUnits = new ScreenPanel[input.readInt()];
      for (int i = 0; i < battleUnits.length; i++) {
        battleUnits[i] = new ScreenPanel(canvasRef);
        battleUnits[i].load(input);
      }
      for (int i = 0; i < imageCount; i++) {
        images[i] = null;
      }
      images = null;
      for (int i = 0; i < stageCount; i++) {
        stages[i].image = null;
      }
      input.close();
      input = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    if (path.equals("/sysui.bin")) {
      battleUnits[14].counters[0] = (GameCanvas.swapSoftKeys ? 1 : 0);
      battleUnits[15].counters[0] = (GameCanvas.swapSoftKeys ? 1 : 0);
    } else if (path.equals("/battle.bin")) {
      battleUnits[18].counters[1] = (GameCanvas.swapSoftKeys ? 1 : 0);
      battleUnits[19].counters[0] = (GameCanvas.swapSoftKeys ? 1 : 0);
      battleUnits[20].counters[0] = (GameCanvas.swapSoftKeys ? 1 : 0);
    }
  }
  
  public void unload() {
    if (battleUnits == null) {
      return;
    }
    for (int i = 0; i < battleUnits.length; i++) {
      battleUnits[i].dispose();
    }
    battleUnits = null;
    for (int i = 0; i < stageCount; i++) {
      stages[i] = null;
    }
    stages = null;
  }
  
  private void chooseAction() {
    if (currentIndex == -1) {
      running = false; return;
    }
    if ((battleUnits[currentIndex].mode == 0) && 
      (frameTick >= battleUnits[currentIndex].cycleMax)) {
      if (candidates.length < 1) {
        running = false; return;
      }
      
      selectUnit(candidates[candidateCursor]);
    }
    
    if (battleUnits[currentIndex].mode == 1) {
      if (((battleUnits[currentIndex].locked) && (GameCanvas.anyKeyPressed())) || (GameCanvas.isConfirmPressed())) {
        if (candidates.length < 1) {
          running = false;return;
        }
        if (candidateCursor >= candidates.length) {
          candidateCursor = 0;
        }
        selectUnit(candidates[candidateCursor]);
      }
      if ((GameCanvas.isBackPressed()) && (battleUnits[currentIndex].animated)) {
        selectUnit(battleUnits[currentIndex].width);
      }
    }
  }
  



  public void runBattle(GameCanvas canvas)
  {
    selectUnit(findFreeSlot());
    running = true;
    graphicsRef = canvas.getGraphics();
    while (running)
    {
      try
      {
        long nextTick = System.currentTimeMillis() + 80L;
        graphicsRef.setFont(GameCanvas.font);
        GameCanvas.updateInputState();
        
        chooseAction();
        if (currentIndex != -1) {
          battleUnits[currentIndex].render(graphicsRef, frameTick, GameCanvas.heldKeys);
        }
        GameCanvas.clearReleased();
        canvas.refresh();
        while (nextTick > System.currentTimeMillis()) {
          Thread.yield();
        }
        frameTick += 1L;

      }
      catch (Throwable e) {
        e.printStackTrace();
        running = false;
      }
    }
  }
  
  private int findFreeSlot() {
    for (int i = 0; i < battleUnits.length; i++) {
      if (battleUnits[i].width == -1) {
        return i;
      }
    }
    
    return -1;
  }
  
  public void selectUnit(int index) {
    frameTick = 0L;
    currentIndex = index;
    if (index != -1) {
      int k = 0;
      int[] temp = new int[battleUnits.length];
      for (int i = 0; i < battleUnits.length; i++) {
        if (battleUnits[i].width == battleUnits[index].originX) {
          temp[(k++)] = i;
        }
      }
      candidates = new int[k];
      MathUtil.copyArray(temp, 0, candidates, 0, k);
    }
  }
}
