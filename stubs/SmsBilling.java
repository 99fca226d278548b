// Stand-in for the SMS billing service that MathUtil.tryUnlock charges through.
// The phone's payment host is not on this machine: every charge is answered unpaid.
// Only a test's own call to setPaid may change that answer.
public class SmsBilling {
  private static boolean paid = false;

  public static boolean charge(int point) {
    System.out.println("billing point " + point + (paid ? ": paid" : ": unpaid"));
    return paid;
  }

  public static void setPaid(boolean answer) {
    paid = answer;
  }
}
