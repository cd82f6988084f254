/* Stand-in for the platform's checked exception of this name. */
package atg.nucleus;

public class ServiceException extends Exception
{
  public ServiceException(String pMessage)
  {
    super(pMessage);
  }
}
