/*
 * Loads the bundle once, when the class initialises. getString throws MissingResourceException for
 * an unknown key rather than returning null.
 */
package atg.nucleus.servlet;

import java.util.ResourceBundle;

/**
 * The messages of NucleusServlet, read from NucleusServletResources.properties.
 */
public class NucleusServletResourceBundle
{
  static ResourceBundle sResources =
    ResourceBundle.getBundle("atg.nucleus.servlet.NucleusServletResources");

  public static String getString(String pKey)
  {
    return sResources.getString(pKey);
  }
}
