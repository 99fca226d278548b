import java.io.DataInputStream;
import java.io.IOException;

public class Tower extends Combatant
{
	// シンボル: (型)x
  public short[] xs=new short[0];
  // シンボル: (型)y
  public short[] ys=new short[0];
  public short[] widths=new short[0];
  public short[] heights=new short[0];
  public short[] tags=new short[0];
  // シンボル: (戦闘)レベル2
  public int level2=0;
  // シンボル: (戦闘)範囲
  public int range=20;
  public static final short pairs[][]={{48,151},{35,183},{22,215},{81,167},{68,194}};
   public static Tower[] all=new Tower[0];


   // 先頭から count 個のうち最大値の位置を返す
   public int indexOfMax(int[] values,int start,int count)
   {
     int max=values[start];
     int index=start;
     for(int i=start+1;i<start+count;i++)
     {
       if(max<values[i])
       {
	 max=values[i];
	 index=i;
       }
     }
     return index;
   }

   // シンボル: (メソッド)攻撃実行
    //@param py プレイヤーリスト
	//@param enemies 敵リスト
	//プレイヤーに攻撃
	public void resolveAttack(Party py,EnemyTeam enemies)
	{
     int[] values=new int[py.count];
     int[] slots=new int[py.count];
     int m=0;
     for(int i=0;i<py.count;i++)
     {
       if(((Combatant)py.units[i]).active2)
       {
	 slots[m]=i;
	 values[m++]=((Hero)py.units[i]).currentSp;	
       }
     }
     int r=indexOfMax(values,0,m);
	Combatant target=py.units[slots[r]];
	int[] path=rollAttackAgainst(target);
	target.takeDamage(path);
	target.checkDeath();
	}

   public void resetToBase()
   {
     loadBaseStats();
     super.resetToBase();
   }


   public void resolveDefend(Party py,EnemyTeam enemies)
   {
	
	resolveAttack(py,enemies);
   }
   






  
   public Object copy()
   {
     Tower out=new Tower();
     out.copyFrom(this);
     return out;
   }

  //@param dis 読み込むもと
   public void readFrom(DataInputStream dis)
   {
     super.readFrom(dis);
     try
     {
       level=flags;
       level2=dis.readShort();
	range=dis.readShort();

	xs=new short[dis.readShort()];
       for(int i=0;i<xs.length;i++)
       {
	 xs[i]=dis.readShort();
	
       }
       ys=new short[dis.readShort()];
       for(int i=0;i<ys.length;i++)
       {
	 ys[i]=dis.readShort();
	
       }

       widths=new short[dis.readShort()];
       for(int i=0;i<widths.length;i++)
       {
	 widths[i]=dis.readShort();
	
       }
	heights=new short[dis.readShort()];
       for(int i=0;i<heights.length;i++)
       {
	 heights[i]=dis.readShort();
	
       }
tags=new short[dis.readShort()];
       for(int i=0;i<tags.length;i++)
       {
	 tags[i]=dis.readShort();
	
       }




     }
     catch(IOException exc)
     {
     }
   }

   public void copyFrom(Template a)
   {
     super.copyFrom(a);
	Tower oa=(Tower)a;
	xs=new short[oa.xs.length];
	MathUtil.copyArray(oa.xs,0,xs,0,xs.length);

	ys=new short[oa.ys.length];
	MathUtil.copyArray(oa.ys,0,ys,0,ys.length);

	widths=new short[oa.widths.length];
	MathUtil.copyArray(oa.widths,0,widths,0,widths.length);

	heights=new short[oa.heights.length];
	MathUtil.copyArray(oa.heights,0,heights,0,heights.length);

	tags=new short[oa.tags.length];
	MathUtil.copyArray(oa.tags,0,tags,0,tags.length);

	level2=oa.level2;
	
	kind2=oa.kind2;
	range=oa.range;

	elementId=oa.elementId;
	equipment=(oa.equipment!=null)?oa.equipment.copyOf(oa.equipment):null;
    }
}
