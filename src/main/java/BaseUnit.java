/*
 * Base for a group of combat units whose first count entries in units are the live ones.
 * readHeader fills kind, count and unitIds from a stream, and resetWithMode prepares each live
 * unit for a new round before calling the onReset hook that subclasses may override.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class BaseUnit
{
  public int kind = -1;
  public Combatant[] units = new Combatant[0];
  
  public static final int[] defaultStats = { 0, 0 };
  
  public short[] unitIds = new short[0];
  public int count = 0;
  









  public void resetWithMode(int resetMode)
  {
    applyMode(resetMode);
    onReset();
  }
  
  public void onReset() {}
  
  public void applyMode(int playMode) {
    // Mode 0 sets idleTicks to 1000, modes 1 and 2 set it to 0, and any other mode leaves it as it
    // is; every mode then zeroes turnCount and calls resetToBase on units 0 to count-1.
    switch (playMode) {
      case 0: 
        for (int i = 0; i < count; i++) {
          units[i].idleTicks = 1000;
        }
        break;
      case 1: 
      case 2: 
        for (int i = 0; i < count; i++) {
          units[i].idleTicks = 0;
        }
        break;
    }
    
    for (int i = 0; i < count; i++) {
      units[i].turnCount = 0;
      units[i].resetToBase();
    }
  }
  



  public void onUpdate() {}
  



  public void readHeader(DataInputStream in)
  {
    try
    {
      // Reads kind, count and then count unit ids, all as shorts; units is not resized here, so it
      // must already hold count entries before applyMode runs.
      kind = in.readShort();
      count = in.readShort();
      unitIds = new short[count];
      for (int i = 0; i < count; i++) {
        unitIds[i] = in.readShort();
      }
    } catch (IOException e) {}
  }
}
