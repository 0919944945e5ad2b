package blackboard.platform.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The web request a context serves.
 */
public interface RequestContext
{
  /** @return the request, or null outside a request */
  HttpServletRequest getRequest();

  /** @return the request's HTTP session, or null */
  HttpSession getHttpSession();

  /** @return the request parameter, or null */
  String getRequestParameter(String key);

  /** @return the request attribute, or null */
  Object getRequestAttribute(String name);

  /** @return the host name the request was sent to */
  String getHostName();

  /** @return the URL of the request */
  String getRequestUrl();

  /** @return the address of the client */
  String getIPAddress();

  /** @return the locale the browser asks for */
  String getBrowserLocale();

  /** @return the locale chosen for a guest session, or null */
  String getGuestSessionLocale();
}
