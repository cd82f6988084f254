/* Stand-in for the platform's logger that writes to a print stream: only the member this module calls. */
package atg.nucleus.logging;

import java.io.PrintStream;

public class PrintStreamLogger
{
  PrintStream mPrintStream;

  public void setPrintStream(PrintStream pPrintStream)
  {
    mPrintStream = pPrintStream;
  }
}
