package blackboard.servlet.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * The operating system, browser and browser version read from a request's User-Agent header.
 */
public class HttpUserAgent
{
  /** Operating systems told apart. */
  public enum OS
  {
    Windows, Macintosh, Linux, iOS, Android, Unknown
  }

  /** Browsers told apart. */
  public enum Browser
  {
    InternetExplorer, Edge, Chrome, Safari, Firefox, Opera, Netscape, Unknown
  }

  private static final String REQUEST_ATTRIBUTE = HttpUserAgent.class.getName();

  private final OS _os;
  private final Browser _browser;
  private final int _majorVersion;
  private final String _userAgent;

  /**
   * @return the user agent of the request (read once per request)
   */
  public static HttpUserAgent getInstance(HttpServletRequest request)
  {
    // Kept as a request attribute named after the class, so repeated calls in one request parse
    // the header once.
    Object cached = request.getAttribute(REQUEST_ATTRIBUTE);
    // instanceof also passes over any other object stored under that name.
    if (cached instanceof HttpUserAgent)
    {
      return (HttpUserAgent) cached;
    }
    HttpUserAgent agent = new HttpUserAgent(request.getHeader("User-Agent"));
    request.setAttribute(REQUEST_ATTRIBUTE, agent);
    return agent;
  }

  /**
   * @param userAgent the User-Agent header; null for an unknown agent
   */
  public HttpUserAgent(String userAgent)
  {
    // A missing header becomes "", so the parsers need no null checks; it gives Unknown and
    // version 0.
    _userAgent = userAgent == null ? "" : userAgent;
    _os = parseOs(_userAgent);
    String[] browserAndVersion = parseBrowser(_userAgent);
    // Each rule's first entry must be the exact name of a Browser constant, or valueOf throws.
    _browser = Browser.valueOf(browserAndVersion[0]);
    _majorVersion = parseInt(browserAndVersion[1]);
  }

  private static OS parseOs(String ua)
  {
    // Android before Linux because Android agents also contain "Linux"; iOS before Macintosh
    // because iOS agents contain "Mac OS".
    if (ua.contains("Android"))
    {
      return OS.Android;
    }
    if (ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod"))
    {
      return OS.iOS;
    }
    if (ua.contains("Windows"))
    {
      return OS.Windows;
    }
    if (ua.contains("Macintosh") || ua.contains("Mac OS"))
    {
      return OS.Macintosh;
    }
    if (ua.contains("Linux") || ua.contains("X11"))
    {
      return OS.Linux;
    }
    return OS.Unknown;
  }

  /**
   * Order matters: Edge and Opera also name Chrome and Safari, Chrome also names Safari.
   */
  private static String[] parseBrowser(String ua)
  {
    // First match wins. The Trident rule covers Internet Explorer agents without "MSIE". Safari's
    // version comes from "Version/", e.g. "Version/17.1 Safari/605" gives 17; "Chrome/120.0
    // Safari/537.36" gives Chrome 120.
    String[][] rules = { { "Edge", "Edg(?:e|A|iOS)?/(\\d+)" }, { "Opera", "(?:OPR|Opera)/(\\d+)" },
                         { "Firefox", "Firefox/(\\d+)" }, { "Chrome", "(?:Chrome|CriOS)/(\\d+)" },
                         { "InternetExplorer", "MSIE (\\d+)" }, { "InternetExplorer", "Trident/.*rv:(\\d+)" },
                         { "Safari", "Version/(\\d+).*Safari" }, { "Netscape", "Netscape\\d?/(\\d+)" } };
    for (String[] rule : rules)
    {
      Matcher m = Pattern.compile(rule[1]).matcher(ua);
      if (m.find())
      {
        return new String[] { rule[0], m.group(1) };
      }
    }
    return new String[] { "Unknown", "0" };
  }

  private static int parseInt(String s)
  {
    try
    {
      // The group holds only digits, but a run too long for an int gives 0.
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  public OS getOS()
  {
    return _os;
  }

  public Browser getBrowser()
  {
    return _browser;
  }

  /**
   * @return the browser's major version, 0 when unknown
   */
  public int getMajorVersion()
  {
    return _majorVersion;
  }

  /**
   * @return the User-Agent header as sent (empty when absent)
   */
  public String getUserAgent()
  {
    return _userAgent;
  }
}
