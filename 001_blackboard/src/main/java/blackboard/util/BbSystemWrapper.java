package blackboard.util;

import java.io.PrintStream;

/**
 * Single place through which platform code writes to the console (standard out and standard
 * error), for use where the log service is not available or not yet usable.
 */
public final class BbSystemWrapper
{
  private BbSystemWrapper()
  {
  }

  /**
   * Prints a line to standard out.
   */
  public static void println(String message)
  {
    print(System.out, message);
  }

  /**
   * Prints an error line to standard error.
   */
  public static void logError(String message)
  {
    print(System.err, message);
  }

  private static void print(PrintStream stream, String message)
  {
    // Locking the stream keeps the println and flush of one message together with respect to other
    // threads printing through here.
    synchronized (stream)
    {
      stream.println(message);
      // The line is flushed at once, so it shows even when the process stops right after.
      stream.flush();
    }
  }
}
