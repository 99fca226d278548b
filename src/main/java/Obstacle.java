import java.io.DataInputStream;
import java.io.IOException;

public class Obstacle extends BaseRecord
{
	// シンボル: (属性)層
  public int layer=2;
  // シンボル: (属性)見える
  public boolean visible = true;
  // シンボル: (属性)固形性
  public boolean solid = false;
  // シンボル: (属性)封鎖
  public boolean blocking = false;
  // シンボル: (属性)敏い
  public boolean fragile = false;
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
		layer = dis.readShort();
		int a= dis.readShort();
		visible = (a & 1) != 0;
		solid = (a & 2) != 0;
		blocking = (a & 4) != 0;
		fragile = (a & 8) != 0;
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
		layer = a.layer;
		visible = a.visible;
		solid = a.solid;
		blocking = a.blocking;
		fragile = a.fragile;
		flipped = a.flipped;
		floating=a.floating;
		costX=a.costX;
		costY=a.costY;
   }
}
