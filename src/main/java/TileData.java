/*
 * Record type that adds four short-valued fields after the base fields. readFromStream reads them
 * in the order sex, owner, minLevel, endY, and copyFrom copies them from another TileData,
 * throwing ClassCastException for any other Template.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TileData
  extends BaseRecord
{
  public int sex = 0;
  public int owner = 0;
  public int minLevel = 0;
  
  public int endY = 0;
  
  public static TileData[] items = new TileData[0];
  






  public void copyFrom(Template src)
  {
    super.copyFrom(src);
    TileData s = (TileData)src;
    sex = s.sex;
    owner = s.owner;
    minLevel = s.minLevel;
    endY = s.endY;
  }
  

  public void readFromStream(DataInputStream in)
  {
    super.readFromStream(in);
    try {
      sex = in.readShort();
      owner = in.readShort();
      minLevel = in.readShort();
      endY = in.readShort();
    } catch (IOException e) {}
  }
}
