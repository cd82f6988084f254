/*
 * Lets the application launcher read module resources from the bootstrap webapp's own folders. The
 * servlet context given at construction is the only state, and every lookup goes through it.
 */
package atg.nucleus.servlet;

import atg.applauncher.AppModuleManager;

import java.io.File;

import javax.servlet.ServletContext;

/**
 * Finds modules inside the bootstrap webapp: module A.B lives at /WEB-INF/ATG-INF/A/B/, and the
 * pseudo module "home" at /WEB-INF/ATG-INF/home/.
 */
public class NucleusServletAppModuleManager extends AppModuleManager
{
  ServletContext mBootstrapServletContext;

  public NucleusServletAppModuleManager(ServletContext pBootstrapServletContext)
  {
    mBootstrapServletContext = pBootstrapServletContext;
  }

  /**
   * Return the file at pPath inside the module's folder, or null when the bootstrap webapp has no
   * real path.
   */
  public File getResourceFile(String pModule, String pPath)
  {
    // Dots become folder separators before the context maps the path to disk. For example, module
    // Shop.Web and path META-INF/MANIFEST.MF give <real
    // root>/WEB-INF/ATG-INF/Shop/Web/META-INF/MANIFEST.MF.
    String moduleDir = mBootstrapServletContext.getRealPath(
      "/WEB-INF/ATG-INF/" + pModule.replace('.', '/'));
    if (moduleDir == null)
      return null;
    return new File(moduleDir, pPath);
  }
}
