import java.io.DataInputStream;
import java.io.IOException;

public class TileData
  extends BaseRecord
{
  public int startX = 0;
  public int startY = 0;
  public int endX = 0;
  
  public int endY = 0;
  
  public static TileData[] items = new TileData['\000'];
  






  public void copyFrom(Template src)
  {
    super.copyFrom(src);
    TileData s = (TileData)src;
    startX = s.startX;
    startY = s.startY;
    endX = s.endX;
    endY = s.endY;
  }
  

  public void readFromStream(DataInputStream in)
  {
    super.readFromStream(in);
    try {
      startX = in.readShort();
      startY = in.readShort();
      endX = in.readShort();
      endY = in.readShort();
    } catch (IOException e) {}
  }
}
