/* Stand-in for the platform's configuration file systems: only the member this module calls. */
package atg.nucleus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ConfigurationFileSystems
{
  /** Return the non-empty entries of a config path, which are separated by the path separator. */
  public static String[] parseConfigPath(String pConfigPath)
  {
    List entries = new ArrayList();
    StringTokenizer tok = new StringTokenizer(pConfigPath, File.pathSeparator);
    while (tok.hasMoreTokens()) {
      String entry = tok.nextToken().trim();
      if (entry.length() > 0)
        entries.add(entry);
    }
    return (String[]) entries.toArray(new String[entries.size()]);
  }
}
