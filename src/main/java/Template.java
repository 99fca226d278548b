/*
 * Common base for records with a name, a description, a kind and three numeric tables. The record
 * is read from a binary stream or copied from another record, and subclasses call these methods
 * first and then add their own fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

   public abstract class Template {
	// シンボル: (要素)有効
   public boolean active = false;
   public String name = "";
   public String description = "";
   public int kind = -1;
   public int[] values = new int[6];
   public short[] counts = new short[3];
   public short[][] matrix = new short[3][3];
   // シンボル: (基底メソッド)コピー
   //@param a
   //オリジナルパラメータ
   public void copyFrom(Template a) {



     name = a.name;
     description = a.description;
     kind = a.kind;
     // The loop bounds come from this object's arrays, so each source array must be at least as
     // long or an ArrayIndexOutOfBoundsException is thrown.
     for (int i = 0; i < values.length; i++) {
       values[i] = a.values[i];
     }
     for (int i = 0; i < counts.length; i++)
     {
       counts[i] = a.counts[i];


     }
     for (int i = 0; i < matrix.length; i++)
     {
       for (int j = 0; j < matrix[i].length; j++)
       {
         matrix[i][j] = a.matrix[i][j];




       }
     }
   }






   // シンボル: (基底メソッド)読み込み
   //@param dis 入力系
   public void readFrom(DataInputStream dis) {
	try {
		name = dis.readUTF();
		description = dis.readUTF();
		kind = dis.readShort();


		// Each table is preceded by its length, and the matrix by both of its dimensions, then
		// read row by row. An IOException is swallowed and leaves the fields after that point
		// unread.
		int len = dis.readShort();
		values = new int[len];
		for (int i = 0; i < values.length; i++) {
			values[i] = dis.readInt();
		}
		len = dis.readShort();
		counts = new short[len];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = dis.readShort();
		}
		int lenx = dis.readShort();
		int leny = dis.readShort();
		matrix = new short[lenx][leny];
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				matrix[i][j] = dis.readShort();
			}
		}
	} catch (IOException e) {
	}
   }
   public String toString() {
    return name;
  }
}
