/*
 * Stand-in for the platform's component container. It builds the component that a .properties
 * file of its config path names by $class, shows components by path, and counts the servlets that
 * share it. Its licence check always refuses: no key, setting or class passes it.
 */
package atg.nucleus;

import atg.nucleus.registry.NucleusRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Nucleus extends HttpServlet
{
  static Nucleus sGlobalNucleus;
  static NucleusRegistry sNucleusRegistry = new NucleusRegistry();

  Nucleus mParent;
  ClassLoader mClassLoader;
  File[] mConfigDirs;
  Map mComponents = new HashMap();
  int mReferenceCount;

  /**
   * Create the top-level Nucleus, which becomes the global one. Relative config path entries are
   * resolved against pDirectory.
   */
  public Nucleus(String pConfigPath, String pDirectory)
  {
    this(null, Thread.currentThread().getContextClassLoader(), pConfigPath, pDirectory);
    sGlobalNucleus = this;
  }

  Nucleus(Nucleus pParent, ClassLoader pClassLoader, String pConfigPath, String pDirectory)
  {
    mParent = pParent;
    mClassLoader = pClassLoader;
    String[] entries = ConfigurationFileSystems.parseConfigPath(pConfigPath);
    mConfigDirs = new File[entries.length];
    for (int i = 0; i < entries.length; i++) {
      File dir = new File(entries[i]);
      mConfigDirs[i] = dir.isAbsolute() ? dir : new File(pDirectory, entries[i]);
    }
  }

  public static Nucleus getGlobalNucleus()
  {
    return sGlobalNucleus;
  }

  public static NucleusRegistry getNucleusRegistry()
  {
    return sNucleusRegistry;
  }

  /** The licence cannot be read here, so this always reports the failure. */
  public static LicenseFailureException getLicenseFailureException()
  {
    return new LicenseFailureException("No valid license was found; Nucleus will not be started.");
  }

  /** Nucleus starts only with a valid licence, which this stand-in never has. */
  public static Nucleus startNucleusCheckLicense(String[] pArgs) throws LicenseFailureException
  {
    throw getLicenseFailureException();
  }

  /** Create a child Nucleus whose names fall back to this one. */
  public Nucleus spawnNucleus(ClassLoader pClassLoader, String pConfigPath, String pDirectory)
  {
    return new Nucleus(this, pClassLoader, pConfigPath, pDirectory);
  }

  /**
   * Return the component at a path such as /a/b/C, built once from the last a/b/C.properties on
   * the config path that names its $class, or the parent's, or null.
   */
  public synchronized Object resolveName(String pName)
  {
    Object component = mComponents.get(pName);
    if (component == null) {
      component = createComponent(pName);
      if (component != null)
        mComponents.put(pName, component);
      else if (mParent != null)
        return mParent.resolveName(pName);
    }
    return component;
  }

  Object createComponent(String pName)
  {
    String className = null;
    try {
      for (int i = 0; i < mConfigDirs.length; i++) {
        File file = new File(mConfigDirs[i], pName + ".properties");
        if (file.isFile()) {
          Properties properties = new Properties();
          InputStream in = new FileInputStream(file);
          try {
            properties.load(in);
          } finally {
            in.close();
          }
          if (properties.getProperty("$class") != null)
            className = properties.getProperty("$class").trim();
        }
      }
      if (className == null)
        return null;
      // Only $class is read from the layered .properties files, and the component is built with
      // its no-argument constructor. The platform's Nucleus also sets the other properties named
      // in those files on the new component, but this stub ignores every other line of them.
      return Class.forName(className, true, mClassLoader).newInstance();
    } catch (Exception exc) {
      logError("Cannot create " + pName + ": " + exc);
      return null;
    }
  }

  /** The component browser: names the component at the path info and its class. */
  public void service(HttpServletRequest pRequest, HttpServletResponse pResponse)
    throws ServletException, IOException
  {
    String name = pRequest.getPathInfo();
    Object component = (name == null) ? null : resolveName(name);
    if (component == null) {
      pResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "No component at " + name);
      return;
    }
    pResponse.setContentType("text/plain");
    pResponse.getWriter().println(name + " " + component.getClass().getName());
  }

  public int getReferenceCount()
  {
    return mReferenceCount;
  }

  public void setReferenceCount(int pReferenceCount)
  {
    mReferenceCount = pReferenceCount;
  }

  public void logInfo(String pMessage)
  {
    System.out.println("**** info\tNucleus\t" + pMessage);
  }

  public void logError(String pMessage)
  {
    System.out.println("**** Error\tNucleus\t" + pMessage);
  }

  /** Drop the components; the global Nucleus is then gone. */
  public synchronized void stopService() throws ServiceException
  {
    mComponents.clear();
    if (sGlobalNucleus == this)
      sGlobalNucleus = null;
  }
}
