/*
 * Adapts a Dictionary to ServletConfig, so settings built at run time can be handed to
 * Servlet.init. The name, context and parameter table are kept as the references given, and each
 * getter reads them straight back.
 */
package atg.nucleus.servlet;

import java.util.Dictionary;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A ServletConfig whose init parameters come from a Dictionary.
 */
public class DictionaryServletConfig implements ServletConfig
{
  String mServletName;
  ServletContext mServletContext;
  Dictionary mInitParameters;

  public DictionaryServletConfig(String pServletName, ServletContext pServletContext,
                                 Dictionary pInitParameters)
  {
    mServletName = pServletName;
    mServletContext = pServletContext;
    mInitParameters = pInitParameters;
  }

  public String getServletName() { return mServletName; }

  public ServletContext getServletContext() { return mServletContext; }

  /**
   * The cast makes a non-String value under pName throw ClassCastException, and a name the
   * Dictionary lacks gives null.
   */
  public String getInitParameter(String pName) { return (String) mInitParameters.get(pName); }

  public Enumeration getInitParameterNames() { return mInitParameters.keys(); }
}
