package blackboard.util;

import blackboard.platform.intl.LocaleManagerFactory;

/**
 * Facts about the locale of the current request.
 */
public final class LocaleUtil
{
  private LocaleUtil()
  {
  }

  /**
   * @return true when the current locale is written left to right
   */
  public static boolean isLeftToRight()
  {
    // The locale is looked up on every call, never cached here.
    return LocaleManagerFactory.getInstance().getLocale().getIsLeftToRight();
  }
}
