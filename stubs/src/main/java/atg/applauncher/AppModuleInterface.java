/* Stand-in for the platform's module type. */
package atg.applauncher;

import java.util.List;

public interface AppModuleInterface
{
  String getName();

  /** The whitespace-separated values of a main attribute of the module's manifest, or null. */
  List getListAttribute(String pName);
}
