/**
 * Builds a comma-separated report and passes it to verify, which returns true without using its
 * arguments. The fields go in the order level, serVer, subState, status, score, so level 3, serVer
 * "v", status 0, score 50 and subState 1 give "3,v,1,0,50". Each call increments callCount, and
 * both parity branches pass the same text with an empty second argument.
 */
public class StatsReporter
{
	public static ConfigStrings config = null;
  public static int callCount;

  static
  {
    callCount = 0;
  }
  


  public static boolean verify(String url, String cfg, int mode)
  {
    return true;
  }
  


  public static boolean verify(String url, String cfg)
  {
    return verify(url, cfg, 2);
  }
  

  public static boolean buildReport(int level, String serVer, int status, int score, int subState)
  {
    StringBuffer reportBuilder = new StringBuffer();
    reportBuilder.append("");
    reportBuilder.append(level);
    reportBuilder.append(',');
    reportBuilder.append("");
    reportBuilder.append(serVer);
    reportBuilder.append(',');
    reportBuilder.append("");
    reportBuilder.append(subState);
    reportBuilder.append(',');
    reportBuilder.append("");
    reportBuilder.append(status);
    reportBuilder.append(',');
    reportBuilder.append("");
    reportBuilder.append(score);
    int rem = callCount & 0x1;
    if (rem == 0) {
      callCount += 1;
      return verify(new StringBuffer().append("").append(reportBuilder.toString()).toString(), new StringBuffer().append("").append("").toString());
    }
    
    callCount += 1;
    return verify(new StringBuffer().append("").append(reportBuilder.toString()).toString(), new StringBuffer().append("").append("").toString());
  }
}
