package blackboard.util;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Sizes written for people.
 */
public final class UnitUtil
{
  private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

  private UnitUtil()
  {
  }

  /**
   * @param bytes a size in bytes
   * @return the size in the largest unit (1024 based) that keeps it at least 1, with at most one
   *         decimal, in the user's locale, e.g. "512 B", "1.5 KB", "20 MB"; a negative size gives
   *         "0 B"
   */
  public static String toUnitbytes(long bytes)
  {
    double value = Math.max(0, bytes);
    int unit = 0;
    // Stops at PB so a huge size does not run past the end of UNITS; e.g. 1536 divides once to 1.5
    // and gives "1.5 KB".
    while (value >= 1024 && unit < UNITS.length - 1)
    {
      value /= 1024;
      unit++;
    }
    // Without a locale the symbols of the JVM default locale are used.
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // "#,##0.#" groups thousands and keeps at most one decimal, dropping a ".0": 2048 gives "2
    // KB".
    DecimalFormat format = new DecimalFormat("#,##0.#", locale == null ? new DecimalFormatSymbols()
                                                                      : DecimalFormatSymbols.getInstance(locale.getLocaleObject()));
    return format.format(value) + " " + UNITS[unit];
  }
}
