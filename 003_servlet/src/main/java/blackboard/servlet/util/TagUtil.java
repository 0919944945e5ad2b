package blackboard.servlet.util;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

/**
 * Helpers shared by the tags and renderers: text direction of the user's locale, and page titles.
 */
public final class TagUtil
{
  /** Longest browser title a page gets; longer titles are cut and end with an ellipsis. */
  public static final int MAX_PAGE_TITLE_LENGTH = 150;

  private static final String ELLIPSIS = "...";

  /** Alignment relative to the reading direction. */
  public enum RelativeAlignment
  {
    /** The side where reading starts: left in left-to-right languages. */
    NORMAL,
    /** The side where reading ends: right in left-to-right languages. */
    INVERSE
  }

  private TagUtil()
  {
  }

  /**
   * @return true when the current user's locale is written left to right (true when no locale is
   *         known)
   */
  public static boolean isLeftToRight()
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // A missing locale counts as left to right, so pages keep the left-to-right layout when no
    // locale is set.
    return locale == null || locale.getIsLeftToRight();
  }

  /**
   * @return the value of an HTML align attribute ("left" or "right") for the alignment in the
   *         current locale's direction
   */
  public static String getAlignAttrValue(RelativeAlignment alignment)
  {
    // NORMAL in a left-to-right locale, or INVERSE in a right-to-left one, gives left; the other
    // two pairings give right.
    boolean left = (alignment == RelativeAlignment.NORMAL) == isLeftToRight();
    return left ? "left" : "right";
  }

  /**
   * @param pageTitle the page's own title (may hold markup), or null
   * @return the title as plain text; the configured browser title (branding bundle,
   *         customize.browser.title) when the page has none
   */
  public static String getDisplayTitle(String pageTitle)
  {
    // Markup is stripped and whitespace runs collapsed before the empty check, so a title of only
    // tags or spaces falls back to the branding title.
    String title = pageTitle == null ? "" : TextFormat.stripTags(pageTitle).replaceAll("\\s+", " ").trim();
    if (StringUtil.isEmpty(title))
    {
      title = LocalizationUtil.getBundleString("branding", "customize.browser.title");
    }
    return truncatePageTitle(title);
  }

  /**
   * @return the title cut to {@link #MAX_PAGE_TITLE_LENGTH} characters (ending with "..."); null
   *         stays null
   */
  public static String truncatePageTitle(String title)
  {
    if (title == null || title.length() <= MAX_PAGE_TITLE_LENGTH)
    {
      return title;
    }
    // The ellipsis fits inside the limit: a 200 character title becomes its first 147 characters
    // plus "...", 150 in all.
    return title.substring(0, MAX_PAGE_TITLE_LENGTH - ELLIPSIS.length()) + ELLIPSIS;
  }
}
