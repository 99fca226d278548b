/*
 * Holds one actor's combat and survival numbers on top of the shared Template record. readFrom
 * fills them from a binary stream after Template.readFrom has consumed the common part, and
 * copyFrom takes them from another Actor after Template.copyFrom. Because the parent call runs
 * first in both, the actor data follows the parent data in the stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Actor extends Template
{
  // シンボル: (戦闘)攻撃力
  public int attack = 0;
  // シンボル: (戦闘)防御
  public int defense = 0;
  // シンボル: (戦闘)速度
  public int speed = 0;
  // シンボル: (戦闘)射程
  public int range = 0;
  public int cost = 0;
  // シンボル: (戦闘)威力倍率
  public int power = 0;
  // シンボル: (戦闘)軌道
  public int reach = 0;
  // シンボル: (戦闘)リロード
  public int cooldown = 0;

  public boolean paused = false;

  public static Actor[] all = new Actor[0];






  // シンボル: (生存力)生命力
  public int maxHp = 0;






  // シンボル: (生存力)命
  public int hp = 0;
  // シンボル: (生存力)心
  public int morale = 100;






  public int stamina = 0;
  // シンボル: (生存力)見えず
  public boolean hidden = false;
  // シンボル: (生存力)厚さ
  public int armor = 0;
  // シンボル: (生存力)翼
  public boolean flying = false;







  // シンボル: (生存力)スケール
  public int scale = 1;
  public short[] skills = new short[16];
  // シンボル: (生存力)群
  public int group = 0;

  // シンボル: (属性)段
  public int tier = 0;





  public int priority = 2;

  public String title = "";

  public String summary="";




   public Effect shape=null;

   public int bonus=0;
   public int extra=0;

  //@param dis 入力系
   public void readFrom(DataInputStream dis) {
		// Fields are read in stream order, which differs from declaration order. Each short is
		// sign-extended, so a stored 0xFFFF arrives as -1. An IOException is swallowed, so fields
		// read before the failure keep their new values and later ones keep their old values.
		super.readFrom(dis);
		try {
		maxHp = dis.readShort();
		hp = dis.readShort();

		attack =dis.readShort();
		defense = dis.readShort();
		speed = dis.readShort();
		range = dis.readShort();
		cost = dis.readShort();
		power = dis.readShort();


		reach = dis.readShort();
		cooldown = dis.readShort();
		morale = dis.readShort();
		stamina = dis.readShort();
		hidden = dis.readBoolean();
		armor = dis.readShort();
		flying = dis.readBoolean();
		scale = dis.readShort();
		tier = dis.readShort();
		priority = dis.readShort();
		group = dis.readShort();
		title = dis.readUTF();
		summary =dis.readUTF();

		bonus = dis.readShort();
		extra = dis.readShort();

		// The skill table is length-prefixed and replaced by a new array of that size, so a count
		// of 0 gives an empty table.
		skills = new short[dis.readShort()];
		for (int i = 0; i < skills.length; i++) {
			skills[i] = dis.readShort();

		}
	} catch (IOException e) {
	}

   }

  // シンボル: (基底メソッド)コピー
  //@param a オリジナルパラメータ
   public void copyFrom(Template a){
		super.copyFrom(a);
		// The cast throws ClassCastException unless the source is an Actor.
		Actor oa=(Actor)a;
		attack=oa.attack;
		defense=oa.defense;
		range=oa.range;
		cost=oa.cost;
		power=oa.power;

		reach=oa.reach;
		cooldown=oa.cooldown;


		maxHp=oa.maxHp;
		hp=oa.hp;
		morale=oa.morale;
		stamina=oa.stamina;
		hidden=oa.hidden;
		flying=oa.flying;

		scale=oa.scale;
		tier=oa.tier;
		priority=oa.priority;
		group = oa.group;

		speed = oa.speed;
		armor = oa.armor;
		title = new String(oa.title);
		summary = new String(oa.summary);
		bonus = oa.bonus;
		extra = oa.extra;
		// The copy count is this actor's own skills length, so the array keeps its current size
		// instead of taking the source's.
		MathUtil.copyArray(oa.skills, 0, skills, 0, skills.length);

		// A non-null shape is duplicated through copyOf rather than shared, and a null shape stays
		// null.
		shape = (oa.shape != null) ? oa.shape.copyOf(oa.shape)
				: oa.shape;
   }

}
