/*
 * Loads a screen description from a resource and runs it as a chain of panels. loadResource builds
 * images, grids and panels in stream order. play then loops at about one frame per 80 ms, and
 * advancePanel picks the next panel through selectPanel. selectPanel caches, as candidates, the
 * panels whose parent matches the current panel's link. The loop ends when no panel is selected,
 * no candidate remains, or an error is thrown.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene
{
  public GameCanvas canvasRef;
  public ScreenPanel[] panels = null;
  
  public static Image[] images = null;
  
  public static UiElement[] grids = null;
  
  public String[] names;
  
  public short[] ids;
  
  public int imageCount;
  public int gridCount;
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
    // Stream layout: an image count, then a UTF name and a short id per image; a grid count and
    // each grid's data; an int panel count and each panel's data. The images and the grids' image
    // references are dropped once grids and panels are built.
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
      gridCount = input.readShort();
      grids = new UiElement[gridCount];
      for (int i = 0; i < gridCount; i++) {
        grids[i] = new UiElement(canvasRef);
        grids[i].loadGrid(input);
      }
      panels = new ScreenPanel[input.readInt()];
      for (int i = 0; i < panels.length; i++) {
        panels[i] = new ScreenPanel(canvasRef);
        panels[i].load(input);
      }
      for (int i = 0; i < imageCount; i++) {
        images[i] = null;
      }
      images = null;
      for (int i = 0; i < gridCount; i++) {
        grids[i].image = null;
      }
      input.close();
      input = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    // Copies the swapSoftKeys flag as 0 or 1 into fixed panel counters, so these indices depend on
    // the panel layout of those two resources.
    if (path.equals("/sysui.bin")) {
      panels[14].counters[0] = (GameCanvas.swapSoftKeys ? 1 : 0);
      panels[15].counters[0] = (GameCanvas.swapSoftKeys ? 1 : 0);
    } else if (path.equals("/battle.bin")) {
      panels[18].counters[1] = (GameCanvas.swapSoftKeys ? 1 : 0);
      panels[19].counters[0] = (GameCanvas.swapSoftKeys ? 1 : 0);
      panels[20].counters[0] = (GameCanvas.swapSoftKeys ? 1 : 0);
    }
  }
  
  public void unload() {
    if (panels == null) {
      return;
    }
    for (int i = 0; i < panels.length; i++) {
      panels[i].dispose();
    }
    panels = null;
    for (int i = 0; i < gridCount; i++) {
      grids[i] = null;
    }
    grids = null;
  }
  
  private void advancePanel() {
    if (currentIndex == -1) {
      running = false; return;
    }
    // A mode 0 panel advances by itself once frameTick reaches cycleMax, moving to the candidate
    // at candidateCursor.
    if ((panels[currentIndex].mode == 0) && 
      (frameTick >= panels[currentIndex].cycleMax)) {
      if (candidates.length < 1) {
        running = false; return;
      }
      
      selectPanel(candidates[candidateCursor]);
    }
    
    if (panels[currentIndex].mode == 1) {
      // A mode 1 panel waits for confirm, or for any key when locked, and candidateCursor is
      // wrapped to 0 if it points past the list. Back returns to the parent only on animated
      // panels, and a parent of -1 stops the loop on the next frame.
      if (((panels[currentIndex].locked) && (GameCanvas.anyKeyPressed())) || (GameCanvas.isConfirmPressed())) {
        if (candidates.length < 1) {
          running = false;return;
        }
        if (candidateCursor >= candidates.length) {
          candidateCursor = 0;
        }
        selectPanel(candidates[candidateCursor]);
      }
      if ((GameCanvas.isBackPressed()) && (panels[currentIndex].animated)) {
        selectPanel(panels[currentIndex].parent);
      }
    }
  }
  



  public void play(GameCanvas canvas)
  {
    selectPanel(findStartPanel());
    running = true;
    graphicsRef = canvas.getGraphics();
    while (running)
    {
      try
      {
        // Each frame targets 80 ms: after rendering it yields until the deadline passes, and
        // frameTick counts the frames since the last selectPanel.
        long nextTick = System.currentTimeMillis() + 80L;
        graphicsRef.setFont(GameCanvas.font);
        GameCanvas.updateInputState();
        
        advancePanel();
        if (currentIndex != -1) {
          panels[currentIndex].render(graphicsRef, frameTick, GameCanvas.heldKeys);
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
  
  private int findStartPanel() {
    for (int i = 0; i < panels.length; i++) {
      if (panels[i].parent == -1) {
        return i;
      }
    }
    
    return -1;
  }
  
  public void selectPanel(int index) {
    // Example: if panel 2 has link 5, candidates become every index whose parent is 5, in
    // ascending order; selecting -1 clears currentIndex but keeps the old candidates.
    frameTick = 0L;
    currentIndex = index;
    if (index != -1) {
      int k = 0;
      int[] temp = new int[panels.length];
      for (int i = 0; i < panels.length; i++) {
        if (panels[i].parent == panels[index].link) {
          temp[(k++)] = i;
        }
      }
      candidates = new int[k];
      MathUtil.copyArray(temp, 0, candidates, 0, k);
    }
  }
}
