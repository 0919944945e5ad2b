package blackboard.util;

import blackboard.base.FormattedText;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Null-safe helpers for strings used throughout the platform.
 */
public final class StringUtil
{
  private static final String ELLIPSIS = "...";

  /** Words longer than this get the break-all style in {@link #longWordsBreakAllStyle(String)}. */
  private static final int LONG_WORD_LENGTH = 20;

  /**
   * How {@link StringUtil#getSafePair(String, String, PairingOption)} joins two strings.
   */
  public enum PairingOption
  {
    /** "a - b" */
    Dash(" - "),
    /** "a b" */
    Space(" ");

    private final String _separator;

    PairingOption(String separator)
    {
      _separator = separator;
    }

    public String getSeparator()
    {
      return _separator;
    }
  }

  private StringUtil()
  {
  }

  /**
   * @return true when the string is null, empty or only whitespace
   */
  public static boolean isEmpty(String str)
  {
    // trim() removes only characters up to U+0020, so "\t\n" counts as empty but a string of
    // U+00A0 no-break spaces does not.
    return str == null || str.trim().length() == 0;
  }

  /**
   * @return true when the string has at least one non-whitespace character
   */
  public static boolean notEmpty(String str)
  {
    return !isEmpty(str);
  }

  /**
   * Extended emptiness check for formatted text: true when the text object is null or its text is
   * empty.
   */
  public static boolean isEmptyEx(FormattedText text)
  {
    // Goes through isEmpty(String), so whitespace-only text counts as empty too.
    return text == null || isEmpty(text.getText());
  }

  /**
   * @return true when the formatted text is null or its text is empty
   */
  public static boolean isEmpty(FormattedText text)
  {
    return isEmptyEx(text);
  }

  /**
   * @return true when the formatted text is not null and its text is not empty
   */
  public static boolean notEmpty(FormattedText text)
  {
    return !isEmptyEx(text);
  }

  /**
   * Null-safe equality; two nulls are equal.
   */
  public static boolean isEqual(String s1, String s2)
  {
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  /**
   * Null-safe, case-insensitive equality; two nulls are equal.
   */
  public static boolean isEqualIgnoreCase(String s1, String s2)
  {
    return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
  }

  /**
   * @return the string, or the default value when it is null or empty
   */
  public static String valueOf(String str, String defaultValue)
  {
    return isEmpty(str) ? defaultValue : str;
  }

  /**
   * @return the object's string form, or the default value when it is null or its string is empty
   */
  public static String valueOf(Object obj, String defaultValue)
  {
    // The object's string form is checked as well, so an object whose toString() is blank also
    // gives the default.
    return obj == null ? defaultValue : valueOf(String.valueOf(obj), defaultValue);
  }

  /**
   * Null-safe trim.
   *
   * @return the trimmed string, or null for null
   */
  public static String trim(String str)
  {
    return str == null ? null : str.trim();
  }

  /**
   * Replaces every occurrence of a literal substring.
   *
   * @return the new string; null stays null, and an empty search string changes nothing
   */
  public static String replace(String source, String find, String replacement)
  {
    // An empty search string is rejected because String.replace would insert the replacement
    // between every pair of characters.
    if (source == null || find == null || find.length() == 0)
    {
      return source;
    }
    // A null replacement deletes the matches.
    return source.replace(find, replacement == null ? "" : replacement);
  }

  /**
   * Replaces every occurrence of a literal substring in the given builder, in place.
   */
  public static void replace(StringBuilder source, String find, String replacement)
  {
    // An empty search string is rejected because indexOf would keep finding it at the same index
    // and the loop would never end.
    if (source == null || find == null || find.length() == 0)
    {
      return;
    }
    String with = replacement == null ? "" : replacement;
    int index = source.indexOf(find);
    while (index >= 0)
    {
      source.replace(index, index + find.length(), with);
      // The search resumes after the inserted text, so a replacement that contains the search
      // string is not matched again, e.g. "xax" with "a" -> "aa" gives "xaax" and stops.
      index = source.indexOf(find, index + with.length());
    }
  }

  /**
   * Replaces the first occurrence of a literal substring.
   */
  public static String replaceFirst(String source, String find, String replacement)
  {
    if (source == null || find == null || find.length() == 0)
    {
      return source;
    }
    int index = source.indexOf(find);
    if (index < 0)
    {
      return source;
    }
    return source.substring(0, index) + (replacement == null ? "" : replacement)
           + source.substring(index + find.length());
  }

  /**
   * Cuts a string to at most maxLength characters. With includeEllipsis a cut string ends in
   * "...", which counts towards maxLength.
   */
  public static String truncate(String str, int maxLength, boolean includeEllipsis)
  {
    // A string that already fits is returned as is, before maxLength is checked for zero or below.
    if (str == null || str.length() <= maxLength)
    {
      return str;
    }
    if (maxLength <= 0)
    {
      return "";
    }
    // The ellipsis is used only when at least one character of text is left before it, e.g.
    // ("abcdefgh", 6) gives "abc..."; with maxLength 3 or less the text is cut plainly.
    if (includeEllipsis && maxLength > ELLIPSIS.length())
    {
      return str.substring(0, maxLength - ELLIPSIS.length()) + ELLIPSIS;
    }
    return str.substring(0, maxLength);
  }

  /**
   * Joins the string values of the items with the separator.
   *
   * @return the joined string; empty for a null or empty collection
   */
  public static String join(Collection<?> items, String separator)
  {
    if (items == null || items.isEmpty())
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    // The separator goes only between items, never after the last; a null item appends as "null"
    // here, unlike the array form.
    for (Iterator<?> it = items.iterator(); it.hasNext();)
    {
      sb.append(it.next());
      if (it.hasNext())
      {
        sb.append(separator);
      }
    }
    return sb.toString();
  }

  /**
   * Joins the string values of the items with the separator; a null item gives an empty field.
   *
   * @return the joined string; empty for a null or empty array
   */
  public static String join(Object[] items, String separator)
  {
    // An empty array skips the loop and gives "".
    if (items == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < items.length; i++)
    {
      if (i > 0)
      {
        sb.append(separator);
      }
      if (items[i] != null)
      {
        sb.append(items[i]);
      }
    }
    return sb.toString();
  }

  /**
   * Null-safe {@link String#contains(CharSequence)}.
   */
  public static boolean contains(String str, String search)
  {
    return str != null && search != null && str.contains(search);
  }

  /**
   * @return the index of the first occurrence of search in str, ignoring case; -1 when there is
   *         none or either is null
   */
  public static int indexOfIgnoreCase(String str, String search)
  {
    if (str == null || search == null)
    {
      return -1;
    }
    return str.toLowerCase().indexOf(search.toLowerCase());
  }

  /**
   * Cuts the string to at most maxLength characters, replacing its end with "..." when cut.
   */
  public static String truncateStringReplaceEnd(String str, int maxLength)
  {
    return truncateStringReplaceEnd(str, maxLength, ELLIPSIS);
  }

  /**
   * Cuts the string to at most maxLength characters, replacing its end with the given ending when
   * cut; the ending counts towards maxLength.
   */
  public static String truncateStringReplaceEnd(String str, int maxLength, String ending)
  {
    if (str == null || str.length() <= maxLength)
    {
      return str;
    }
    // When no text would be left before the ending, the string is cut plainly; Math.max keeps a
    // negative maxLength from making substring throw.
    if (ending == null || ending.length() >= maxLength)
    {
      return str.substring(0, Math.max(0, maxLength));
    }
    // e.g. ("Hello world", 8, "...") gives "Hello...".
    return str.substring(0, maxLength - ending.length()) + ending;
  }

  /**
   * @return true when the string holds characters that take more than one byte in UTF-8
   */
  public static boolean hasMultibyteCharacters(String str) throws UnsupportedEncodingException
  {
    // The byte count equals the char count only when every character is ASCII; "é" is 2 bytes for
    // 1 char.
    return str != null && str.getBytes("UTF-8").length != str.length();
  }

  /**
   * Wraps the long words (more than 20 characters) of a text in a span styled "word-break:
   * break-all", so that they wrap instead of widening the page.
   */
  public static String longWordsBreakAllStyle(String text)
  {
    if (text == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    int start = 0;
    while (start < text.length())
    {
      int end = start;
      // The text is walked as alternating runs of whitespace and non-whitespace, each copied
      // whole, so the original spacing is kept.
      boolean space = Character.isWhitespace(text.charAt(start));
      while (end < text.length() && Character.isWhitespace(text.charAt(end)) == space)
      {
        end++;
      }
      String part = text.substring(start, end);
      // A word of exactly 20 characters is not wrapped; only longer ones are.
      if (!space && part.length() > LONG_WORD_LENGTH)
      {
        sb.append("<span style=\"word-break: break-all;\">").append(part).append("</span>");
      }
      else
      {
        sb.append(part);
      }
      start = end;
    }
    return sb.toString();
  }

  /**
   * Joins two strings with the option's separator; when one of them is empty the other is
   * returned alone.
   */
  public static String getSafePair(String first, String second, PairingOption option)
  {
    // second is checked first, so when both are empty first is returned as it is (null, empty or
    // blank); the option is read only when both have text, e.g. ("Biology", "101", Dash) gives
    // "Biology - 101".
    if (isEmpty(second))
    {
      return first;
    }
    if (isEmpty(first))
    {
      return second;
    }
    return first + option.getSeparator() + second;
  }
}
