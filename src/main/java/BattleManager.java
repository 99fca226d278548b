// 战斗
public class BattleManager
{
  public static BattleManager instance;
  public static boolean canRetry;
  public static boolean canUseItems;
  public Party playerTeam;
  public EnemyTeam enemyTeam;
  public boolean quickBattle;
  public int[] usableItemSlots = new int[0];
  public int battleResult = 0;

  public BattleManager(GameCanvas canvas, Party party, EnemyTeam enemies, int a, int b, int c, boolean d, boolean quick, Actor[] skills, Obstacle[] items)
  {
    playerTeam = party;
    enemyTeam = enemies;
    quickBattle = quick;
    instance = this;
  }

  public void update() {}

  public void formatText(int layer, int background) {}

  public void run() {}

  public void pruneDefeated() {}
}
