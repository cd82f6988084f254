/* Stand-in for the platform's checked exception of this name. */
package atg.core.exception;

public class BadValueException extends Exception
{
  public BadValueException(String pMessage)
  {
    super(pMessage);
  }
}
