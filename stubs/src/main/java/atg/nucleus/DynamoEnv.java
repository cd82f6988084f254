/* Stand-in for the platform's environment: static properties and the data directory. */
package atg.nucleus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class DynamoEnv
{
  static Properties sProperties = new Properties();
  static boolean sSetSystemProperties;
  static File sDataDir;
  static String sBigEarBootstrapContextRoot;
  static boolean sStandaloneMode;
  static boolean sBigEar;

  /** Return the environment property, or the system property of that name when it is not set. */
  public static String getProperty(String pName)
  {
    String value = sProperties.getProperty(pName);
    return (value != null) ? value : System.getProperty(pName);
  }

  /** Set the property; it also becomes a system property once setSetSystemProperties(true) ran. */
  public static void setProperty(String pName, String pValue)
  {
    sProperties.setProperty(pName, pValue);
    if (sSetSystemProperties)
      System.setProperty(pName, pValue);
  }

  public static void setSetSystemProperties(boolean pSetSystemProperties)
  {
    sSetSystemProperties = pSetSystemProperties;
  }

  /** Add the context init parameters that are not set yet. */
  public static void init(ServletConfig pConfig)
  {
    ServletContext context = pConfig.getServletContext();
    Enumeration names = context.getInitParameterNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      if (getProperty(name) == null)
        setProperty(name, context.getInitParameter(name));
    }
  }

  /** Load the properties of a dynamo.env stream. */
  public static void init(ServletConfig pConfig, InputStream pIn)
  {
    try {
      sProperties.load(pIn);
    } catch (IOException exc) {
      throw new UncheckedIOException(exc);
    }
  }

  public static void setDataDir(File pDataDir)
  {
    sDataDir = pDataDir;
  }

  public static File getDataDir()
  {
    return sDataDir;
  }

  public static File getDataDirHomeResourceFile(String pName)
  {
    return new File(sDataDir, pName);
  }

  /** dataDir/servers/<server>/pName, or dataDir/pName when no server name is set. */
  public static File getDataDirServerHomeResourceFile(String pName)
  {
    if (getBigEarServerName() == null)
      return getDataDirHomeResourceFile(pName);
    return new File(new File(new File(sDataDir, "servers"), getBigEarServerName()), pName);
  }

  public static String getBigEarServerName()
  {
    return getProperty("atg.dynamo.server.name");
  }

  public static void setBigEarBootstrapContextRoot(String pRoot)
  {
    sBigEarBootstrapContextRoot = pRoot;
  }

  public static void setStandaloneMode(boolean pStandaloneMode)
  {
    sStandaloneMode = pStandaloneMode;
  }

  public static void setBigEar(boolean pBigEar)
  {
    sBigEar = pBigEar;
  }
}
