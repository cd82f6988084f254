/* Stand-in for the platform's request wrapper, which holds its response. */
package atg.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DynamoHttpServletRequest extends HttpServletRequestWrapper
{
  DynamoHttpServletResponse mResponse;

  public DynamoHttpServletRequest(HttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
  {
    super(pRequest);
    mResponse = pResponse;
  }

  public DynamoHttpServletResponse getResponse()
  {
    return mResponse;
  }
}
