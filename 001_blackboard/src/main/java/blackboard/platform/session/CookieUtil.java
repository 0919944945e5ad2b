package blackboard.platform.session;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Finds cookies of a request by name. A browser may send several cookies of one name (set for
 * different paths or domains), so all of them are returned, in the order the request holds them.
 */
public final class CookieUtil
{
  private CookieUtil()
  {
  }

  /**
   * @param request the request, may be null
   * @param name the cookie name
   * @param ignoreCase true to compare the name without regard to case
   * @return the request's cookies of that name, in request order; empty when there are none
   */
  public static Set<Cookie> getCookies( HttpServletRequest request, String name, boolean ignoreCase )
  {
    // A null request or name, or a request without cookies, gives the empty set, which cannot be
    // modified. The set built below can be.
    if ( request == null || name == null || request.getCookies() == null )
    {
      return Collections.emptySet();
    }
    // LinkedHashSet keeps the cookies in the order the request lists them.
    Set<Cookie> result = new LinkedHashSet<Cookie>();
    for ( Cookie cookie : request.getCookies() )
    {
      // With ignoreCase, "JSESSIONID" and "jsessionid" both match the name.
      if ( matches( cookie.getName(), name, ignoreCase ) )
      {
        result.add( cookie );
      }
    }
    return result;
  }

  /**
   * @param request the request, may be null
   * @param name the cookie name
   * @param value the value the cookie must have
   * @param ignoreCase true to compare the name and value without regard to case
   * @return whether the request holds a cookie of that name with that value
   */
  public static boolean isCookiePresent( HttpServletRequest request, String name, String value, boolean ignoreCase )
  {
    // ignoreCase applies to the name and the value alike.
    for ( Cookie cookie : getCookies( request, name, ignoreCase ) )
    {
      if ( matches( cookie.getValue(), value, ignoreCase ) )
      {
        return true;
      }
    }
    return false;
  }

  private static boolean matches( String actual, String expected, boolean ignoreCase )
  {
    // Null matches only null. A null expected value finds cookies whose value is null, never ones
    // whose value is empty.
    if ( actual == null || expected == null )
    {
      return actual == expected;
    }
    return ignoreCase ? actual.equalsIgnoreCase( expected ) : actual.equals( expected );
  }
}
