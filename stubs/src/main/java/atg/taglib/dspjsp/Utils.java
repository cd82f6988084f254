/* Stand-in for the platform's JSP tag library utilities: only the member this module calls. */
package atg.taglib.dspjsp;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Utils
{
  static final String SESSION_NAME_CONTEXT = "atg.taglib.dspjsp.sessionNameContext";

  /**
   * Record this webapp's context name in the session. Return true when the session last came
   * from another webapp.
   */
  public static boolean checkParentSessionNameContext(HttpServletRequest pRequest,
                                                      HttpServletResponse pResponse,
                                                      ServletContext pContext)
  {
    HttpSession session = pRequest.getSession();
    Object last = session.getAttribute(SESSION_NAME_CONTEXT);
    String name = pContext.getServletContextName();
    session.setAttribute(SESSION_NAME_CONTEXT, name);
    return last != null && !last.equals(name);
  }
}
