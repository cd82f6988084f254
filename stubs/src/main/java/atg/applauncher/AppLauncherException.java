/* Stand-in for the platform's checked exception of this name. */
package atg.applauncher;

public class AppLauncherException extends Exception
{
  public AppLauncherException(String pMessage)
  {
    super(pMessage);
  }
}
