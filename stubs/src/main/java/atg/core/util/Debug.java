/* Stand-in for the platform's debug output: only the member this module calls. */
package atg.core.util;

public class Debug
{
  /** Print a debug message with its level and source to System.out. */
  public static void say(String pMessage, int pLevel, String pSource)
  {
    System.out.println("[" + pLevel + "] " + pSource + ": " + pMessage);
  }
}
