/*
 * Reads a record by first letting the superclass read its own part of the stream, then nine signed
 * 16-bit values in a fixed order: buy and sell price, category, target mode, two percentage
 * restores and three equipment bonuses.
 */
import java.io.DataInputStream;
import java.io.IOException;

// 物品与装备记录的基类
public class BaseRecord extends Template
{
  // 买价(银)
  public int price = 0;
  // 卖价(银)
  public int sellPrice = 0;
  // 物品: 0 道具 1 秘籍; 装备: 部位 0..4
  public int category = 0;
  // 使用对象: 0 单人 1 最多maxTargets人 2 全体
  public int mode = 0;
  // 回血(最大值的%)
  public int damagePercent = 0;
  // 回精(最大值的%)
  public int ratePercent = 0;
  // 装备: 生命加成倍数, 精加成倍数, 精固定加成
  public int powerScale = 0;
  public int levelScale = 0;
  public int flatBonus = 0;

  /**
   * The nine readShort calls must keep the data file's order, because each value lands in
   * whichever field is read at that position.
   */
  public void readFrom(DataInputStream in)
  {
    super.readFrom(in);
    try {
      price = in.readShort();
      sellPrice = in.readShort();
      category = in.readShort();
      mode = in.readShort();
      damagePercent = in.readShort();
      ratePercent = in.readShort();
      powerScale = in.readShort();
      levelScale = in.readShort();
      flatBonus = in.readShort();
    } catch (IOException e) {}
  }

  public void readFromStream(DataInputStream in)
  {
    readFrom(in);
  }
}
