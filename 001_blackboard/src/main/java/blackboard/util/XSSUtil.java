package blackboard.util;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Protection against cross-site scripting in values that are written into pages.
 */
public final class XSSUtil
{
  private XSSUtil()
  {
  }

  /**
   * Same as {@link #filter(String, boolean)} with escapeAll true: all markup is escaped.
   */
  public static String filter(String value)
  {
    return filter(value, true);
  }

  /**
   * Makes a value safe to write into a page.
   *
   * @param escapeAll true to escape all markup (the value is shown as text); false to keep safe
   *          HTML (formatting, links, images, tables) and drop everything else (scripts, event
   *          handlers, javascript: links...)
   * @return the filtered value; null stays null
   */
  public static String filter(String value, boolean escapeAll)
  {
    if (value == null)
    {
      return null;
    }
    if (escapeAll)
    {
      // All markup becomes literal text, so nothing in the value runs as HTML.
      return TextFormat.escape(value);
    }
    // The relaxed safelist keeps formatting, links, images and tables; other tags and attributes
    // are removed.
    return Jsoup.clean(value, Safelist.relaxed());
  }

  /**
   * Reads a request parameter as the client sent it. The value is not safe to write into a page
   * before it is filtered.
   *
   * @return the parameter's value, or null when it is absent
   */
  public static String getUnfilteredParameter(HttpServletRequest request, String name)
  {
    return request.getParameter(name);
  }

  /**
   * Escapes the markup characters of a value so it shows as text (also inside attribute values).
   *
   * @return the escaped value; null stays null
   */
  public static String escape(String value)
  {
    return TextFormat.escape(value);
  }

  /**
   * Escapes a value that comes from an untrusted source (e.g. a URL or name entered by a user)
   * before it is written into a page or an attribute.
   *
   * @return the escaped value; null stays null
   */
  public static String escapeUntrusted(String value)
  {
    return TextFormat.escape(value);
  }

  /**
   * Keeps the safe HTML of a value (formatting, links, images, tables) and drops everything else.
   *
   * @return the filtered HTML; null stays null
   */
  public static String filterHtml(String html)
  {
    return filter(html, false);
  }

  /**
   * Escapes the markup characters of a value so it shows as text.
   *
   * @param untrusted true when the value comes from an untrusted source (see
   *          {@link #escapeUntrusted(String)})
   * @return the escaped value; null stays null
   */
  public static String escape(String value, boolean untrusted)
  {
    // Both branches end in TextFormat.escape, so the output is the same either way.
    return untrusted ? escapeUntrusted(value) : escape(value);
  }

  /**
   * Keeps the safe HTML of a value and drops everything else.
   *
   * @param filterAllUsers true to filter whoever is writing; false to keep the HTML of a system
   *          administrator (the current context's user) as written
   * @return the filtered HTML; null stays null
   */
  public static String filterHtml(String html, boolean filterAllUsers)
  {
    // Without a context or a user the HTML is filtered; the value is returned as written only when
    // the current user is a system administrator.
    if (!filterAllUsers)
    {
      blackboard.platform.context.Context ctx = blackboard.platform.context.ContextManagerFactory.getInstance().getContext();
      if (ctx != null && ctx.getUser() != null && blackboard.data.role.RoleUtil.isUserSystemAdmin(ctx.getUser()))
      {
        return html;
      }
    }
    return filterHtml(html);
  }
}
