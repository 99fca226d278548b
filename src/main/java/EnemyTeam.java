/*
 * Enemy group that reads its header from the EnemyTeam resource at a per-stage offset, and always
 * holds five Tower slots whatever count the header gives.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class EnemyTeam extends BaseUnit
{
  public static final int[] emptyIndices = new int[0];
  public static EnemyTeam[] cache = new EnemyTeam[0];
  
  public static short[][] teamData = new short[0][0];
  
  public EnemyTeam() {
    units = new Tower[5];
    for (int i = 0; i < units.length; i++) {
      units[i] = new Tower();
    }
  }
  
  public EnemyTeam(int count) {
    DataInputStream input = new DataInputStream("/EnemyTeam.bin".getClass().getResourceAsStream("/EnemyTeam.bin"));
    try {
      // The constructor argument is an index into GameConfig.stageOffsets, not a unit count; the
      // count field comes from the stream.
      input.skipBytes(GameConfig.stageOffsets[count]);
      kind = input.readShort();
      this.count = input.readShort();
      unitIds = new short[this.count];
      for (int i = 0; i < unitIds.length; i++) {
        unitIds[i] = input.readShort();
      }
      units = new Tower[5];
      for (int i = 0; i < units.length; i++) {
        units[i] = new Tower();
      }
      input.close();
      input = null;
    } catch (IOException e) {}
  }
  
  public void removeEnemy(int index) {
    // Shifts later units left by one: with count 3, removing 0 gives units[0] as old 1 and
    // units[1] as old 2, while units[2] still points at old 2.
    for (int i = index; i < count - 1; i++) {
      units[i] = units[(i + 1)];
    }
    count -= 1;
  }
}
