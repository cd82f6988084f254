/* Stand-in for the platform's module manager of an installation: module A.B lives in rootDir/A/B/. */
package atg.applauncher;

import java.io.File;

public class MultiInstallLocalAppModuleManager extends AppModuleManager
{
  File mRootDir;

  public MultiInstallLocalAppModuleManager(String pRoot, File pRootDir, String pModules)
  {
    mRootDir = pRootDir;
  }

  public File getResourceFile(String pModule, String pPath)
  {
    return new File(new File(mRootDir, pModule.replace('.', File.separatorChar)), pPath);
  }
}
