/*
 * Describes an obstacle record with a target count, six on/off traits and an X and Y cost. It is
 * read from a binary stream after the parent record and copied field by field from another
 * Obstacle.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Obstacle extends BaseRecord
{
	// シンボル: (属性)対象数
  public int maxTargets=2;
  // シンボル: (属性)見える
  public boolean visible = true;
  // シンボル: (属性)復活
  public boolean revives = false;
  // シンボル: (属性)封鎖
  public boolean blocking = false;
  // シンボル: (属性)解毒
  public boolean curesPoison = false;
  // シンボル: (属性)鏡像的
  public boolean flipped = false;
  // シンボル: (属性)軽さ
  public boolean floating=false;

  public int costX=0;
  public int costY=0;

  public static Obstacle[] all=new Obstacle[0];





  //@param dis 入力系
  public void readFrom(DataInputStream dis)
  {
    super.readFrom(dis);
    try
    {
		maxTargets = dis.readShort();
		// One short packs the six flags, bit 0 to bit 5 in field order. For example, 5 sets
		// visible and blocking and clears the rest, and a clear bit 0 overrides the visible
		// default of true.
		int a= dis.readShort();
		visible = (a & 1) != 0;
		revives = (a & 2) != 0;
		blocking = (a & 4) != 0;
		curesPoison = (a & 8) != 0;
		flipped = (a & 16) != 0;
		floating=(a&32)!=0;
		costX=dis.readShort();
		costY=dis.readShort();
    }
    catch (IOException e)
    {}
  }

  //@param o オリジナルパラメータ
   public void copyFrom(Template o)
   {
		super.copyFrom(o);
		Obstacle a = (Obstacle) o;
		maxTargets = a.maxTargets;
		visible = a.visible;
		revives = a.revives;
		blocking = a.blocking;
		curesPoison = a.curesPoison;
		flipped = a.flipped;
		floating=a.floating;
		costX=a.costX;
		costY=a.costY;
   }
}
