/**
 * Private static holders for two pairs of string tables, three empty prefixes, a section name, an
 * index name, a default index, a version code and a two-row index table.
 */
public class ConfigStrings
{
  private static String[][] stringsA = new String[2][];
  private static String[][] stringsB = new String[2][];
  private static String prefixA = "";
  
  private static String sectionName = "Sec";
  private static String prefixB = "";
  
  private static String versionCode = "299";
  private static String prefixC = "";
  
  private static String indexName = "Idx";
  private static String defaultIndex = "0";
  
  private static int[][] indexTable = new int[2][];
}
