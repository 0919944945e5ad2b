/*
 * Checks LocalizationUtil against the platform's installed default locale: a bundle lookup, a
 * format and parse round trip, a short date, an in-place sort, and negotiation with no query
 * string.
 */
package blackboard.platform.intl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalizationUtilTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void bundlesFormatsSortingAndNegotiationUseTheInstalledLocale() throws Exception
  {
    assertEquals("Today", LocalizationUtil.getBundleString("common", "date.today"));

    // 1234.5 comes out with a grouping comma and two fraction digits, and parsing that text gives
    // 1234.5 back within the tolerance.
    String formatted = LocalizationUtil.formatNumberWithSpecifiedDigits(1234.5, 10, 1, 2, 2);
    assertEquals("1,234.50", formatted);
    assertEquals(1234.5, LocalizationUtil.parseNumber(formatted), 0.0001);

    Calendar cal = Calendar.getInstance();
    cal.set(2026, Calendar.MARCH, 4);
    // Only checks that the short form carries the year's last two digits.
    assertTrue(LocalizationUtil.formatDate(cal.getTime(), BbLocale.Date.SHORT).contains("26"));

    List<String> names = new ArrayList<>(Arrays.asList("zebra", "Apple", "mango"));
    // Sorts the list in place.
    LocalizationUtil.localeSort(names, true);
    assertEquals(Arrays.asList("Apple", "mango", "zebra"), names);

    assertEquals("en_US", LocalizationUtil.negotiateLocale(null).getLocale());
  }
}
