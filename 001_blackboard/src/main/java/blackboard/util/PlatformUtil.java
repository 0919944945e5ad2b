package blackboard.util;

/**
 * Facts about the operating system the platform runs on.
 */
public final class PlatformUtil
{
  private PlatformUtil()
  {
  }

  /**
   * @return the end-of-line sequence of this operating system
   */
  public static String EOL()
  {
    // "\n" on Unix-like systems, "\r\n" on Windows.
    return System.lineSeparator();
  }

}
