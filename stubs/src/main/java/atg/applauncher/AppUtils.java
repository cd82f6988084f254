/* Stand-in for the platform's launcher utilities: only the member this module calls. */
package atg.applauncher;

import java.io.File;
import java.util.StringTokenizer;

public class AppUtils
{
  /**
   * Return the config folders of the modules under pRoot (and their liveconfig folders when
   * pLiveconfig is "on"), joined by the path separator. Module A.B has its folder at pRoot/A/B.
   * Modules are separated by commas or the path separator.
   */
  public static String getConfigPath(String pModules, String pRoot, String pLiveconfig)
  {
    StringBuffer configPath = new StringBuffer();
    StringTokenizer tok = new StringTokenizer(pModules, "," + File.pathSeparator);
    while (tok.hasMoreTokens()) {
      File moduleDir = new File(pRoot, tok.nextToken().trim().replace('.', File.separatorChar));
      if (configPath.length() > 0)
        configPath.append(File.pathSeparator);
      configPath.append(new File(moduleDir, "config"));
      if ("on".equalsIgnoreCase(pLiveconfig))
        configPath.append(File.pathSeparator).append(new File(moduleDir, "liveconfig"));
    }
    return configPath.toString();
  }
}
