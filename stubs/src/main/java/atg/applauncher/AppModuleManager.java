/* Stand-in for the platform's module manager type: finds the files of a module. */
package atg.applauncher;

import java.io.File;

public abstract class AppModuleManager
{
  /** Return the file at pPath inside the folder of module pModule, or null when there is none. */
  public abstract File getResourceFile(String pModule, String pPath);
}
