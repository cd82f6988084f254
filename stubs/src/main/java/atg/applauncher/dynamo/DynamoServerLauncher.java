/* Stand-in for the platform's server launcher: starts the global Nucleus and computes module config paths. */
package atg.applauncher.dynamo;

import atg.applauncher.AppLauncher;
import atg.applauncher.AppModuleInterface;
import atg.nucleus.Nucleus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DynamoServerLauncher
{
  /**
   * Arguments: modules, config path, "-prefix", directory. The Nucleus on that config path, with
   * relative entries resolved against the directory, becomes the global Nucleus.
   */
  public static void main(String[] pArgs)
  {
    new Nucleus(pArgs[1], pArgs[3]);
  }

  /** Each module's existing config folder (and liveconfig folder when pLiveconfig), in module order. */
  public static String calculateConfigPath(AppLauncher pLauncher, boolean pLiveconfig)
  {
    StringBuffer configPath = new StringBuffer();
    Iterator modules = pLauncher.getModules().iterator();
    while (modules.hasNext()) {
      String name = ((AppModuleInterface) modules.next()).getName();
      appendIfExists(configPath, pLauncher.getAppModuleManager().getResourceFile(name, "config"));
      if (pLiveconfig)
        appendIfExists(configPath, pLauncher.getAppModuleManager().getResourceFile(name, "liveconfig"));
    }
    return configPath.toString();
  }

  static void appendIfExists(StringBuffer pConfigPath, File pDir)
  {
    if (pDir == null || !pDir.isDirectory())
      return;
    if (pConfigPath.length() > 0)
      pConfigPath.append(File.pathSeparator);
    pConfigPath.append(pDir);
  }

  /** The names that the modules list in their ATG-Override-Config attribute, in order. */
  public static List getOverrideConfig(AppLauncher pLauncher)
  {
    List overrides = new ArrayList();
    Iterator modules = pLauncher.getModules().iterator();
    while (modules.hasNext()) {
      List names = ((AppModuleInterface) modules.next()).getListAttribute("ATG-Override-Config");
      if (names != null)
        overrides.addAll(names);
    }
    return overrides;
  }
}
