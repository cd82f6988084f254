/*
 * Plain stand-in for the WebSphere installation step. WebSphere is a host application server and
 * is not rebuilt here, so there is no environment of its own to create or update.
 */
package atg.install;

import javax.servlet.ServletConfig;

public class WebSphereAppUtils
{
  public static void createUpdateDynamoEnvironment(ServletConfig pConfig)
  {
  }
}
