/* Stand-in for the platform's servlet utilities: only the members this module calls. */
package atg.servlet;

import atg.core.exception.BadValueException;

import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletUtil
{
  /** Session attribute: whether the session must be restored for this webapp. */
  public static final String SESSION_NEEDS_RESTORE = "atg.servlet.sessionNeedsRestore";
  /** Request attribute: the filter chain that the pipeline goes on down. */
  public static final String PAGE_FILTER_CHAIN_ATTRIBUTE = "atg.servlet.pageFilterChain";

  /** Return the request itself if it is a Dynamo request, else the one stored in it, or null. */
  public static DynamoHttpServletRequest getDynamoRequest(ServletRequest pRequest)
  {
    if (pRequest instanceof DynamoHttpServletRequest)
      return (DynamoHttpServletRequest) pRequest;
    return (DynamoHttpServletRequest) pRequest.getAttribute("atg.servlet.request");
  }

  /**
   * Set each init parameter that has a public setter of the bean (configPath calls
   * setConfigPath), converted to String, boolean or int. Parameters with no setter are skipped.
   * The third argument is always null here.
   */
  public static void setInitProperties(Object pBean, ServletConfig pConfig, Object pUnused)
    throws BadValueException
  {
    Method[] methods = pBean.getClass().getMethods();
    Enumeration names = pConfig.getInitParameterNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      String value = pConfig.getInitParameter(name);
      String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals(setterName) && methods[i].getParameterTypes().length == 1) {
          setProperty(pBean, methods[i], name, value.trim());
          break;
        }
      }
    }
  }

  static void setProperty(Object pBean, Method pSetter, String pName, String pValue)
    throws BadValueException
  {
    Class type = pSetter.getParameterTypes()[0];
    Object value;
    if (type == String.class)
      value = pValue;
    else if (type == boolean.class && ("true".equalsIgnoreCase(pValue) || "false".equalsIgnoreCase(pValue)))
      value = Boolean.valueOf(pValue);
    else if (type == int.class && pValue.matches("-?\\d{1,9}"))
      value = Integer.valueOf(pValue);
    else
      throw new BadValueException("Bad value '" + pValue + "' for property " + pName);
    try {
      pSetter.invoke(pBean, new Object[] { value });
    } catch (Exception exc) {
      throw new BadValueException("Cannot set property " + pName + ": " + exc);
    }
  }

  /** The platform runs its registered post-request processors here; none are registered. */
  public static void processPostRequestProcessors(DynamoHttpServletRequest pRequest,
                                                  DynamoHttpServletResponse pResponse)
  {
  }

  /** This module never runs in the platform's own server. */
  public static boolean isDynamoJ2EEServer()
  {
    return false;
  }

  public static Object lookupInInitialContext(String pName) throws NamingException
  {
    return new InitialContext().lookup(pName);
  }
}
