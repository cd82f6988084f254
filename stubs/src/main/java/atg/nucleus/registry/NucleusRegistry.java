/* Stand-in for the platform's registry of webapp Nucleus instances: names kept under a class loader key. */
package atg.nucleus.registry;

import java.util.HashMap;
import java.util.Map;

public class NucleusRegistry
{
  Map mNames = new HashMap();

  /** Register a name under the current key. */
  public synchronized void register(String pName)
  {
    mNames.put(pName, getKey());
  }

  /** Remove a name if it was registered under the given key. */
  public synchronized void unregister(String pName, Object pKey)
  {
    if (pKey != null && pKey.equals(mNames.get(pName)))
      mNames.remove(pName);
  }

  /** The key is the context class loader of the current thread. */
  public Object getKey()
  {
    return Thread.currentThread().getContextClassLoader();
  }
}
