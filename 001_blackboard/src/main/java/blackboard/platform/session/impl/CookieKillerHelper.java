package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.servlet.RequestSessionFilter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Removes the session cookies from the browser at logout, so that the browser no longer presents
 * the ended session.
 */
public class CookieKillerHelper
{
  public static final IFactory<CookieKillerHelper> Factory = SingletonFactory.getFactory( CookieKillerHelper.class );

  private static final String[] SESSION_COOKIES =
      { RequestSessionFilter.SESSION_COOKIE, RequestSessionFilter.SECURED_SESSION_COOKIE };

  /**
   * Adds an expired, empty cookie (path "/") for each session cookie the request carries.
   */
  public void killCookies( HttpServletRequest request, HttpServletResponse response )
  {
    // A null request or response, or a request without cookies, returns quietly.
    if ( request == null || response == null || request.getCookies() == null )
    {
      return;
    }
    for ( Cookie cookie : request.getCookies() )
    {
      for ( String name : SESSION_COOKIES )
      {
        if ( name.equals( cookie.getName() ) )
        {
          // Only cookies the browser actually sent are replaced, one per matching cookie, so
          // duplicates of a name produce duplicate replacements.
          Cookie killer = new Cookie( name, "" );
          // The browser drops a cookie only when name, path and domain all match, so a session
          // cookie set under another path or a domain stays.
          killer.setPath( "/" );
          // Max-age 0 tells the browser to delete the cookie at once.
          killer.setMaxAge( 0 );
          killer.setHttpOnly( true );
          // The secured cookie's replacement is always Secure; the other follows the flag of the
          // cookie as received.
          killer.setSecure( cookie.getSecure() || RequestSessionFilter.SECURED_SESSION_COOKIE.equals( name ) );
          response.addCookie( killer );
        }
      }
    }
  }
}
