/* Stand-in for the platform's registry of running webapps: holds the registered contexts. */
package atg.service.webappregistry;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;

public class ServletContextWebAppRegistry
{
  static Set sContexts = new HashSet();

  public static synchronized void register(ServletContext pContext)
  {
    sContexts.add(pContext);
  }

  public static synchronized void unregister(ServletContext pContext)
  {
    sContexts.remove(pContext);
  }
}
