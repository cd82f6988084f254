/* Stand-in for the platform's checked exception of this name. */
package atg.nucleus;

public class LicenseFailureException extends Exception
{
  public LicenseFailureException(String pMessage)
  {
    super(pMessage);
  }
}
