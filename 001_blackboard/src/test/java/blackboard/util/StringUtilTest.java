/*
 * Pins down StringUtil behaviour by example: blank text counts as empty, truncation, replacement
 * in strings and builders, joining, defaults and the pairing of two strings.
 */
package blackboard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StringUtilTest
{
  @Test
  void emptiness()
  {
    assertTrue(StringUtil.isEmpty((String) null));
    assertTrue(StringUtil.isEmpty("  "));
    assertTrue(StringUtil.notEmpty("a"));
    assertTrue(StringUtil.isEmptyEx(new FormattedText()));
    assertFalse(StringUtil.isEmptyEx(new FormattedText("x", FormattedText.Type.HTML)));
  }

  @Test
  void truncateCountsTheEllipsis()
  {
    // With the ellipsis, the limit of 8 includes the three dots: five letters plus "..." make
    // eight. Without it, the first eight letters are kept, and a string already within the limit
    // comes back unchanged.
    assertEquals("abcde...", StringUtil.truncate("abcdefghij", 8, true));
    assertEquals("abcdefgh", StringUtil.truncate("abcdefghij", 8, false));
    assertEquals("abc", StringUtil.truncate("abc", 8, true));
  }

  @Test
  void replaceAndJoin()
  {
    assertEquals("a b", StringUtil.replace("a&nbsp;b", "&nbsp;", " "));
    StringBuilder sb = new StringBuilder("x--y--");
    // The builder is changed in place, and both occurrences of "--" become "-".
    StringUtil.replace(sb, "--", "-");
    assertEquals("x-y-", sb.toString());
    assertEquals("_1_1", StringUtil.replaceFirst("user_1_1", "user", ""));
    assertEquals("1-2-3", StringUtil.join(Arrays.asList(1, 2, 3), "-"));
    // A blank string counts as missing, so the default is returned.
    assertEquals("dflt", StringUtil.valueOf(" ", "dflt"));
  }

  @Test
  void pairs()
  {
    assertEquals("a - b", StringUtil.getSafePair("a", "b", StringUtil.PairingOption.Dash));
    // An empty second part drops the separator and leaves only the first.
    assertEquals("a", StringUtil.getSafePair("a", "", StringUtil.PairingOption.Space));
  }
}
