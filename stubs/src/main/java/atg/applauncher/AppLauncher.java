/* Stand-in for the platform's application launcher: the modules that were asked for, in order. */
package atg.applauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import atg.nucleus.ConfigurationFileSystems;

public class AppLauncher
{
  static AppLauncher sSystemAppLauncher;

  AppModuleManager mAppModuleManager;
  List mModules = new ArrayList();

  AppLauncher(AppModuleManager pAppModuleManager)
  {
    mAppModuleManager = pAppModuleManager;
  }

  /**
   * Build a launcher for modules separated by the path separator. Each module must have its
   * META-INF/MANIFEST.MF.
   */
  public static AppLauncher getLauncher(AppModuleManager pAppModuleManager, String pModules)
    throws AppLauncherException
  {
    AppLauncher launcher = new AppLauncher(pAppModuleManager);
    String[] names = ConfigurationFileSystems.parseConfigPath(pModules);
    // Only the modules named in pModules are loaded, in the order given; the platform's launcher
    // also brings in the modules that each one lists in its ATG-Required manifest attribute.
    for (int i = 0; i < names.length; i++) {
      File manifestFile = pAppModuleManager.getResourceFile(names[i], "META-INF/MANIFEST.MF");
      if (manifestFile == null || !manifestFile.isFile())
        throw new AppLauncherException("Module " + names[i] + " was not found");
      try {
        InputStream in = new FileInputStream(manifestFile);
        try {
          launcher.mModules.add(new AppModule(names[i], new Manifest(in)));
        } finally {
          in.close();
        }
      } catch (IOException exc) {
        throw new AppLauncherException("Cannot read the manifest of module " + names[i] + ": " + exc);
      }
    }
    return launcher;
  }

  public static void setSystemAppLauncher(AppLauncher pLauncher)
  {
    sSystemAppLauncher = pLauncher;
  }

  public List getModules()
  {
    return mModules;
  }

  public AppModuleManager getAppModuleManager()
  {
    return mAppModuleManager;
  }
}
