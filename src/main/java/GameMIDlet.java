/*
 * MIDlet entry point. The first startApp shows the splash canvas, whose thread later calls
 * initInstance and startGame. Later resumes go straight to showGameCanvas, which creates the
 * GameConfig once, shows its screen and runs it on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  public static GameConfig gameCanvas;
  public static GameMIDlet midlet;
  public static int startCount = 0;
  
  public void startApp() {
    if (startCount == 0) {
      new ImageSplashCanvas(this).startThread();
      startCount += 1;
    } else {
    	showGameCanvas();
    }
  }
  
  
  public void pauseApp() {}
  
  
  public void destroyApp(boolean flag) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    // Clearing gameCanvas lets a later showGameCanvas build a new one.
    gameCanvas = null;
  }
  
  public void registerInstance() {
    midlet = this;
  }
  
  public void showGameCanvas()
  {
    if (gameCanvas == null) {
      gameCanvas = GameConfig.create();
      Display.getDisplay(this).setCurrent(GameConfig.screen);
      new Thread(gameCanvas).start();
    }
  }
  
  public void initInstance() { 
	  registerInstance();
}
  
  public void startGame() {
	 showGameCanvas();
}
}
