/*
 * An enemy combatant that carries experience, range and drop tables, and that always strikes the
 * living hero with the most SP. resolveAttack picks that hero through indexOfMax, then rolls an
 * attack, applies the damage and checks for death, and resolveDefend does the same. readFrom adds
 * its fields after Combatant's stream data, and copyFrom gives each copy arrays of its own.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Tower extends Combatant
{
	// シンボル: (落下)装備
  public short[] itemDrops=new short[0];
  // シンボル: (落下)装備の確率
  public short[] itemDropRates=new short[0];
  public short[] keyItemDrops=new short[0];
  public short[] keyItemDropRates=new short[0];
  public short[] tags=new short[0];
  // シンボル: (戦闘)経験値
  public int expReward=0;
  // シンボル: (戦闘)範囲
  public int range=20;
  public static final short pairs[][]={{48,151},{35,183},{22,215},{81,167},{68,194}};
   public static Tower[] all=new Tower[0];


   // 先頭から count 個のうち最大値の位置を返す
   public int indexOfMax(int[] values,int start,int count)
   {
     // Scans values[start] to values[start+count-1] with a strict comparison, so ties keep the
     // earliest index: 30, 50, 50 gives 1. With a count of 0 or 1 it returns start.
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
     // Only living units are packed from index 0, and slots maps each packed position back to its
     // party index. Every unit is cast to Hero to read its currentSp.
     int[] values=new int[py.count];
     int[] slots=new int[py.count];
     int m=0;
     for(int i=0;i<py.count;i++)
     {
       if(py.units[i].alive)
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
     // Base stats are reloaded before the parent's reset runs.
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
       // level is taken from flags after the parent part has been read.
       level=flags;
       expReward=dis.readShort();
	range=dis.readShort();

	// Five length-prefixed short tables follow in order: item drops, their rates, key item drops,
	// their rates and tags.
	itemDrops=new short[dis.readShort()];
       for(int i=0;i<itemDrops.length;i++)
       {
	 itemDrops[i]=dis.readShort();
	
       }
       itemDropRates=new short[dis.readShort()];
       for(int i=0;i<itemDropRates.length;i++)
       {
	 itemDropRates[i]=dis.readShort();
	
       }

       keyItemDrops=new short[dis.readShort()];
       for(int i=0;i<keyItemDrops.length;i++)
       {
	 keyItemDrops[i]=dis.readShort();
	
       }
	keyItemDropRates=new short[dis.readShort()];
       for(int i=0;i<keyItemDropRates.length;i++)
       {
	 keyItemDropRates[i]=dis.readShort();
	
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
	// Each table gets a fresh array sized to the source, so the copy shares no array with it and
	// takes the source's length.
	itemDrops=new short[oa.itemDrops.length];
	MathUtil.copyArray(oa.itemDrops,0,itemDrops,0,itemDrops.length);

	itemDropRates=new short[oa.itemDropRates.length];
	MathUtil.copyArray(oa.itemDropRates,0,itemDropRates,0,itemDropRates.length);

	keyItemDrops=new short[oa.keyItemDrops.length];
	MathUtil.copyArray(oa.keyItemDrops,0,keyItemDrops,0,keyItemDrops.length);

	keyItemDropRates=new short[oa.keyItemDropRates.length];
	MathUtil.copyArray(oa.keyItemDropRates,0,keyItemDropRates,0,keyItemDropRates.length);

	tags=new short[oa.tags.length];
	MathUtil.copyArray(oa.tags,0,tags,0,tags.length);

	expReward=oa.expReward;
	
	exp=oa.exp;
	range=oa.range;

	elementId=oa.elementId;
	// When present, equipment is duplicated through copyOf, so the copy owns its own.
	equipment=(oa.equipment!=null)?oa.equipment.copyOf(oa.equipment):null;
    }
}
