package blackboard.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.UrlParameterLock;
import blackboard.platform.security.event.SecurityEvent;
import blackboard.platform.security.event.SecurityEventManager;
import blackboard.platform.security.event.SecurityEventType;
import blackboard.platform.security.event.codes.SecurityEventCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility that contains helpful methods for working with a particular host. In
 * particular, we use it to check for URLs which might be open-able in a
 * frame and to detect URLs carrying locked parameters.
 *
 */
public class HostUtil
{
  public static final IFactory<HostUtil> Factory = SingletonFactory.getFactory(new HostUtil());

  static final String REQUEST_METHOD = "HEAD";
  static final String X_FRAME_OPTIONS = "X-Frame-Options";
  static final String SAMEORIGIN = "SAMEORIGIN";
  static final String DENY = "DENY";

  /**
   * Milliseconds, used for both connect and read, so one header check takes about two seconds at
   * most.
   */
  static final int TIMEOUT = 1000;

  /**
   * Checks if a URL can be opened in a frame or not. This is done by checking
   * the value of the X-Frame-Options header for the URL. If that header is set
   * to SAMEORIGIN or DENY the value of this method will be false.
   *
   * @param href URL to check
   * @return           true if the page does not appear to have a prohibitive X-Frame-Option header.
   *                   false if the URL is malformed or the page cannot be retrieved
   */
  public static boolean shouldOpenInFrame(HttpServletRequest request, String href)
  {
    if(StringUtil.notEmpty(href))
    {
      // Local URLs skip every check and always open in a frame.
      if(!isLocalUrl(href))
      {
        String requestProtocol;
        // The scheme of the current request is used; with no request, the configured front-end
        // protocol is used instead.
        if(request != null)
          requestProtocol = request.getScheme();
        // outside of a request, take the protocol from the configuration
        else
          requestProtocol = getProtocol();

        // Block open in frame if site's protocol is https and external href is http
        if("https".equalsIgnoreCase(requestProtocol) && !"https".equalsIgnoreCase(UrlUtil.getProtocol(href)))
          return false;

        // This makes a network request, and it also rejects hrefs whose protocol differs from the
        // configured one.
        if(!canBeOpenedInFrame(href))
          return false;
      }
    }
    return true;
  }

  /**
   * Checks if a URL can be opened in a frame or not. This is done by checking
   * the value of the X-Frame-Options header for the URL. If that header is set
   * to SAMEORIGIN or DENY the value of this method will be false.
   *
   * @return           true if the page does not appear to have a prohibitive X-Frame-Option header.
   *                   false if the URL is malformed or the page cannot be retrieved
   */
  public static boolean canBeOpenedInFrame(String href)
  {
    return canBeOpenedInFrame(href, true);
  }

  /**
   * Checks if a URL can be opened in a frame or not. This is done by checking
   * the value of the X-Frame-Options header for the URL. If that header is set
   * to SAMEORIGIN or DENY the value of this method will be false.
   *
   * @param href        url to check
   * @param checkHeader if it is necessary to check the header or not, header check is hitting
   *                    the network, in some cases, this behavior is not desired
   *                    - if header check is not executed and the URL is from a different protocol
   *                      (if href is https but the site is using http) this will return false
   * @return            true if the page does not appear to have a prohibitive X-Frame-Option header.
   *                    false if the URL is malformed or the page cannot be retrieved
   */
  public static boolean canBeOpenedInFrame(String href, boolean checkHeader)
  {
    if(isLocalUrl(href))
    {
      return true;
    }

    // if the protocol of the site is different from the href, don't open in frame
    if(!isProtocolMatching(href))
      return false;

    if(checkHeader)
    {
      try
      {
        /**
         * If the X-Frame-Options header exists and is equal to one of DENY or
         * SAMEORIGIN, we should not allow the client to open this URL in a
         * frame.
         */
        if(Factory.getInstance().doXFrameOptionsDisallowFrame(href))
        {
          return false;
        }
      }
      catch(Throwable t)
      {
        // ThreadDeath is rethrown; any other failure, such as a timeout or malformed URL, means do
        // not frame.
        ExceptionUtil.checkForThreadDeath(t);

        return false;
      }
    }
    return true;
  }

  /**
   * Verify the URL does not contain any parameters that are on the lock list.
   *
   * @return True if the URL is private (contains unwanted parameters), false otherwise.
   */
  public static boolean isInsecureUrl(HttpServletRequest request, String href)
  {
    try
    {
      // This checks the request's parameters, not href; href is used only in the security event.
      UrlParameterLock.getInstance().verifyUrlParameters(request, true);

      // false means no locked parameter was found.
      return false;
    }
    catch(SecurityException | NullPointerException e)
    {
    // Fire a security event detailing the parameter violation
    SecurityEventManager mgr = SecurityEventManager.Factory.getInstance();
    SecurityEventType type = mgr.getType(SecurityEventCode.InvalidUrlRedirect);

    SecurityEvent event = new SecurityEvent(type, "ignored");
    event.setRequestParameter("href", href);

    mgr.fireEvent(event, e);
    }
    return true;
  }

  /**
   * Returns true if the given href is a local URL or false otherwise. A local
   * URL in this case is a link that does not have a host component or one whose
   * host name is the same as this server.
   *
   * @param href URL to check for host name.
   * @return true if a local URL.
   */
  public static boolean isLocalUrl(String href)
  {
    // The local host name is resolved without a request.
    String host = UrlUtil.getHostName(null);
    return UrlUtil.isLocal(host, href);
  }

  /**
   * Opens a connection to the given URL and checks its X-Frame-Options header.
   *
   * @return true if the header value is equal to one of "DENY" or
   *         "SAMEORIGIN"
   */
  boolean doXFrameOptionsDisallowFrame(String href) throws IOException
  {
    URL url = new URL(href);
    // A non-HTTP URL such as file: fails this cast with a ClassCastException, which
    // canBeOpenedInFrame catches as a failure.
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

    return doXFrameOptionsDisallowFrame(conn);
  }

  /**
   * Sends a HEAD request over the given connection and checks its X-Frame-Options header.
   *
   * @return true if the header value is equal to one of "DENY" or
   *         "SAMEORIGIN"
   */
  boolean doXFrameOptionsDisallowFrame(HttpURLConnection conn) throws IOException
  {
    try
    {
      // A HEAD request fetches headers without the page body.
      conn.setRequestMethod(REQUEST_METHOD);
      conn.setReadTimeout(TIMEOUT);
      conn.setConnectTimeout(TIMEOUT);

      // Reading the response code opens the connection, and failures surface as IOException. A
      // missing header yields null and so allows framing.
      conn.getResponseCode();
      String value = conn.getHeaderField(X_FRAME_OPTIONS);

      /**
       * If the Header does not exist, this URL can be allowed as far as we are
       * concerned.
       */
      return SAMEORIGIN.equalsIgnoreCase(value) || DENY.equalsIgnoreCase(value);
    }
    finally
    {
      conn.disconnect();
    }
  }

  /**
   * Checks if the protocol from the URL matches the one the site is using
   */
  private static boolean isProtocolMatching(String href)
  {
    return getProtocol().equalsIgnoreCase(UrlUtil.getProtocol(href));
  }

  private static String getProtocol()
  {
    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    // When the property is missing, https is assumed.
    return configService.getBbProperty("bbconfig.frontend.protocol", "https");
  }

}
