/* Stand-in for the platform's module: a name and the main attributes of its META-INF/MANIFEST.MF. */
package atg.applauncher;

import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

public class AppModule implements AppModuleInterface
{
  String mName;
  Manifest mManifest;

  public AppModule(String pName, Manifest pManifest)
  {
    mName = pName;
    mManifest = pManifest;
  }

  public String getName()
  {
    return mName;
  }

  public List getListAttribute(String pName)
  {
    String value = mManifest.getMainAttributes().getValue(pName);
    if (value == null)
      return null;
    return Arrays.asList(value.trim().split("\\s+"));
  }
}
