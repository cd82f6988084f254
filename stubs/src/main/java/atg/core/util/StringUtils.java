/* Stand-in for the platform's string utilities: only the member this module calls. */
package atg.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils
{
  /**
   * Return the pieces of pString between the occurrences of pDelimiter, empty pieces included,
   * or null for a null string.
   */
  public static String[] splitStringAtString(String pString, String pDelimiter)
  {
    if (pString == null)
      return null;
    List pieces = new ArrayList();
    int start = 0;
    int index;
    while ((index = pString.indexOf(pDelimiter, start)) != -1) {
      pieces.add(pString.substring(start, index));
      start = index + pDelimiter.length();
    }
    pieces.add(pString.substring(start));
    return (String[]) pieces.toArray(new String[pieces.size()]);
  }
}
