package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.platform.LicenseUtil;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.platform.session.CookieUtil;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.session.impl.NullSession;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.util.GeneralUtil;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;

import com.google.common.annotations.VisibleForTesting;
import com.newrelic.api.agent.NewRelic;

import java.io.IOException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RequestSessionFilter implements Filter
{
  private static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";
  private static final String X_FRAME_OPTIONS = "X-Frame-Options";
 
  /**
   * The plain session cookie and the file-server cookie share one name. On the file host, the
   * cookie fallback in getSessionCookie therefore reads the same cookie again.
   */
  public static final String SESSION_COOKIE = "session_id";
  public static final String SECURED_SESSION_COOKIE = "s_session_id";
  public static final String FILE_SESSION_COOKIE = "session_id";
  public static final String WEB_CLIENT_CACHE_GUID_COOKIE = "web_client_cache_guid";
  private static final String REQUEST_NESTING_COUNT = "RequestSessionFilter.nestingCount";

  public static final String PRODUCT_HEADER = "X-Blackboard-product";
  public static final String SOFTWARE_TITLE_KEY = "software_title";
  public static final String RELEASE_NUMBER_KEY = SystemRegistryUtil.SystemInfoRegistryKey.release_number.name();

  public static final String HTML5_KEY = "blackboard.jsp.HTML5";
  
  public static final String NEWRELIC_USER_ID_PARAM = "BbUserId";
  public static final String NEWRELIC_SERVICE_USER_ID_PARAM = "BbServiceUserId";
  public static final String NEWRELIC_SESSION_ID_PARAM = "BbSessionId";

  /**
   * Add a user-pk1 attribute (if the user is set) to an {@link HttpServletRequest} for logging.
   */
  private static final String LOG_USER_PK1 = "user-pk1";
  /**
   * Add a course-pk1 attribute (if the current course is set) to an {@link HttpServletRequest} for logging.
   */
  private static final String LOG_COURSE_PK1 = "course-pk1";
  /**
   * Add a thread-name attribute (${Thread.currentThread().getName()}) to an {@link HttpServletRequest} for logging.
   */
  private static final String LOG_THREAD_NAME = "thread-name";

  private static final String APP_MACHINE_NAME = "X-Blackboard-appserver";

  /**
   * These statics are filled lazily and without synchronisation. Concurrent first requests may
   * each compute a value, and the last write wins.
   */
  private static String PRODUCT_STRING = null;
  private static String MACHINE_NAME = null;
  private static String XFRAME_OPTIONS_VALUE = null;
  private static String CSP_FRAME_ANCESTORS_VALUE = null;

  /**
   * A failure here leaves one or both values null, so the matching header is simply not sent. The
   * class still loads.
   */
  @VisibleForTesting
  static void initClickjackingProtectionHeaderValues() {
    try {
      ClickjackingProtectionHelper helper = new ClickjackingProtectionHelper();

      String xFrameOptions = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.headers.X-Frame-Options");
      XFRAME_OPTIONS_VALUE = helper.getXFrameOptionsHeaderValue(xFrameOptions);

      String cspFrameAncestors = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.headers.CSP.frame-ancestors");
      CSP_FRAME_ANCESTORS_VALUE = helper.getCspFrameAncestorsHeaderValue(cspFrameAncestors);

    } catch (Exception e) {
      LogServiceFactory.getInstance().logError("Failed to init clickjacking protection response header values", e);
    }
  }

  static {
    initClickjackingProtectionHeaderValues();
  }

  private void setHTML5Flag(ServletRequest request)
  {
    if (SystemRegistryUtil.getBoolean(HTML5_KEY, true))
    {
      request.setAttribute(HTML5_KEY, Boolean.TRUE);
    }
  }

  protected void pinDatabaseConnection()
  {
    // Ensure that all db connections are per request
    ConnectionManager.getDefaultInstance().pinConnection();
  }
  
  /**
   * Sets up the platform Context, session cookies and cache/security headers for each HTTP request, and cleans up
   * once the outermost invocation of this filter completes.
   */
  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    if (res instanceof HttpServletResponse && req instanceof HttpServletRequest)
    {
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) res;
      String oldThreadName = null;

      try
      {
        // The connection is pinned on every entry, including nested dispatches. It is released
        // only when the outermost call cleans up.
        pinDatabaseConnection();

        // The nesting count is kept as a request attribute, so forwards and includes that pass
        // through this filter again share the same count.
        incrementRequestNestingCount(request);

        // The session represented by this request is either authenticated or invalid at this point; invalidate http
        // session if it was not tracked via cookie
        if(request.isRequestedSessionIdFromURL())
        {
           HttpSession session = request.getSession(false);
           if(session != null)
           {
             session.invalidate();           
           }
        }
        
        // always wrap the request and response
        HttpServletRequest wrappedRequest = new RequestSessionFilterRequest(request);
        HttpServletResponse wrappedResponse = new RequestSessionFilterResponse(response);

        // Init local context if needed
        boolean sentSessionCookies = false;
        // URIs under a docs directory skip Context setup. Their session cookies then count as not
        // sent, and setThreadName leaves the name unchanged.
        if (RequestContextUtil.get().contextInitNeeded(wrappedRequest.getRequestURI()))
        {
          sentSessionCookies = initRequestContext(wrappedRequest, wrappedResponse);
        }
        // This must run after the Context is set, because it reads the user and session from it.
        oldThreadName = setThreadName();

        CacheState cacheSetting = getCacheStateForRequest(wrappedRequest, sentSessionCookies);
        switch (cacheSetting)
        {
          case Implicit:
            RequestUtil.setNoProxyCache(wrappedResponse);
            break;
          case Off:
            RequestUtil.setNoCache(wrappedResponse);
            break;
          case Explicit:
            RequestUtil.setCache(wrappedResponse);
            break;
        }

        setClickjackingProtectionResponseHeaders(wrappedResponse);
        setHTML5Flag(wrappedRequest);
        
        chain.doFilter(wrappedRequest, wrappedResponse);
      }
      finally
      {
        // The thread name is restored on every exit, even nested ones, because each call saved the
        // name it found.
        revertThreadName(oldThreadName);

        // only do this cleanup when we're out the outermost filter.
        long count = decrementRequestNestingCount(request);
        // Only the outermost call releases database connections and purges the contexts. Purging
        // in an inner call would leave the outer request without them.
        if (count == 0)
        {
          // Cleanup the request and release any pending db connection
          try
          {
            // and the content system context
            cleanupRequest(request);
          }
          catch(Exception e)
          {
            LogServiceFactory.getInstance().logError("Exception while cleaning up request", e);
          }
        }
      }
    }
    else
    {
      chain.doFilter(req, res);
    }
  }

  @VisibleForTesting
  void setClickjackingProtectionResponseHeaders(HttpServletResponse wrappedResponse) {
    if (StringUtil.notEmpty(XFRAME_OPTIONS_VALUE)) {
      wrappedResponse.setHeader(X_FRAME_OPTIONS, XFRAME_OPTIONS_VALUE);
    }
    if (StringUtil.notEmpty(CSP_FRAME_ANCESTORS_VALUE)) {
      wrappedResponse.setHeader(CONTENT_SECURITY_POLICY, CSP_FRAME_ANCESTORS_VALUE);
    }
  }

  /**
   * Increment and return the request-specific "nesting count" for the specified request. It is the caller's
   * responsibility to call matching {@link #decrementRequestNestingCount(HttpServletRequest)} methods.
   */
  private long incrementRequestNestingCount(HttpServletRequest request)
  {
    Long count = (Long) request.getAttribute(REQUEST_NESTING_COUNT);
    // The first entry stores 1, and each nested entry adds one.
    count = count == null ? 1L : count.longValue() + 1L;
    request.setAttribute(REQUEST_NESTING_COUNT, count);
    return count;
  }

  private long decrementRequestNestingCount(HttpServletRequest request)
  {
    Long count = (Long) request.getAttribute(REQUEST_NESTING_COUNT);
    // With no attribute present the result is 0, which still triggers cleanup.
    count = count == null ? 0L : count.longValue() - 1L;
    request.setAttribute(REQUEST_NESTING_COUNT, count);
    return count;
  }

  private void cleanupRequest(HttpServletRequest request)
  {
    try
    {
      // Context purging in the finally block runs even if releasing connections throws.
      BbDatabase.releaseAllConnectionsOnThreadAndLogLeaks(getRequestUrl(request));
    }
    finally
    {
      ContextManagerFactory.getInstance().purgeContext();
      
      ContentSystemServiceExFactory.getInstance().purgeXythosContext();
    }
  }

  /**
   * Produce a decent URL for the given request.
   */
  private String getRequestUrl(HttpServletRequest request)
  {
    String url = request.getRequestURI();
    if (null != request.getQueryString())
    {
      return url + "?" + request.getQueryString();
    }
    return url;
  }

  private void updateRequestForLogging(HttpServletRequest hreq)
  {
    ContextManager cm = ContextManagerFactory.getInstance();
    Context ctx = cm.getContext();
    if (ctx.getUserId().isSet())
    {
      hreq.setAttribute(LOG_USER_PK1, ctx.getUserId().toExternalString());
    }
    if (ctx.getCourseId().isSet())
    {
      hreq.setAttribute(LOG_COURSE_PK1, ctx.getCourseId().toExternalString());
    }
    hreq.setAttribute(LOG_THREAD_NAME, Thread.currentThread().getName());
  }

  /**
   * Set up a platform Context for the request so that persistence facades can be used
   */
  private boolean initRequestContext(HttpServletRequest hreq, HttpServletResponse hres)
  {
    try
    {
      // The encoding can only be set before the body is read, which is why it happens before the
      // Context reads the request.
      if (null == hreq.getCharacterEncoding())
      {
        hreq.setCharacterEncoding("UTF-8");
      }

      // Create new Context (puts this context in the ThreadLocal)
      Context ctx = ContextManagerFactory.getInstance().setContext(hreq);
      hreq.setAttribute("bbContext", ctx);

      ctx.setAttribute("http.response", hres);

      // possibly add the header to show what product and version is running
      setCustomHeader(hres);

      // Add user-pk1 and course-pk1 attributes to the HttpServletRequest for logging
      updateRequestForLogging(hreq);

      BbSession curSession = BbSessionManagerServiceFactory.getInstance().getSession(hreq);
      boolean receivedCookie = !(curSession instanceof NullSession);
      boolean sentCookies = false;
      // A cookie is refreshed only for an authenticated session. A NullSession means the request
      // carried no session.
      if (receivedCookie && curSession.isAuthenticated())
      {
        boolean sendSessionCookie = shouldSendSessionCookie(hreq);
        // The login webapp is excluded here and never gets the cookie from this filter.
        if (sendSessionCookie && !"/webapps/login".equals(hreq.getContextPath()))
        {
          SessionCookieUtil.addSessionCookie(hreq, hres);
          sentCookies = true;
        }
      }
      // Any failure during setup is logged at debug level only and reported as no cookies sent, so
      // the request still goes down the chain.
      return sentCookies;
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logDebug("RequestSessionFilter.initRequestContext()", e);
    }
    return false;
  }

  private boolean shouldSendSessionCookie(HttpServletRequest hreq)
  {
    // Cacheable static resources get no cookie
    if (RequestContextUtil.get().isCacheable(hreq.getRequestURI()))
    {
      return false;
    }

    // other locations where we explicitly decide that session cookies are not needed
    if (isContentSystemUrl(hreq) || isWirisUrl(hreq) || isCourseArchiveUrl(hreq))
    {
      return false;
    }

    return true;
  }

  /**
   * Only cacheable extensions can get Explicit caching. Content-system, archive and private course
   * URLs, and responses that set a session cookie, are never shared-cached.
   */
  private CacheState getCacheStateForRequest(HttpServletRequest request, boolean sentSessionCookies)
  {
    boolean isCacheableRequest = RequestContextUtil.get().isCacheable(request.getRequestURI());
    CacheState cacheSetting;
    if (isCacheableRequest)
    {
      cacheSetting = CacheState.Explicit;
      if (isContentSystemUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      else if (isCourseArchiveUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      else if (isPrivateCourseContentUrl(request))
      {
        cacheSetting = CacheState.Off;
      }
      else if (sentSessionCookies)
      {
        cacheSetting = CacheState.Off;
      }
    }
    else
    {
      cacheSetting = CacheState.Off;
    }
    // An Off setting on a secure request is relaxed to private caching unless a cookie was sent on
    // a non-POST request. For example, an https GET of a course image with no cookie sent gets
    // Implicit.
    if (request.isSecure() && CacheState.Off == cacheSetting && (!sentSessionCookies || "POST".equalsIgnoreCase(request.getMethod())))
    {
      cacheSetting = CacheState.Implicit;
    }
    return cacheSetting;
  }

  private boolean isContentSystemUrl(HttpServletRequest hreq)
  {
    return hreq.getContextPath().startsWith("/bbcswebdav");
  }

  private boolean isWirisUrl(HttpServletRequest hreq)
  {
    return hreq.getRequestURI().contains("/webapps/vtbe-tinymce/app/editor")
        || hreq.getRequestURI().contains("/webapps/vtbe-tinymce/wiris/");
  }

  private boolean isCourseArchiveUrl(HttpServletRequest hreq)
  {
    return hreq.getContextPath().startsWith("/courses") && hreq.getRequestURI().contains("/archive");
  }

  private boolean isPrivateCourseContentUrl(HttpServletRequest hreq)
  {
    // The embedded session part is removed before matching, while the "/ppg/" check looks at the
    // raw URI.
    return UrlUtil.unformatEmbeddedSessionUrl(hreq.getRequestURI()).startsWith("/courses/") 
        && !hreq.getRequestURI().contains("/ppg/");
  }

  /**
   * Add `X-Blackboard-appserver` and `X-Blackboard-product` headers if server tokens are enabled
   *
   * @param response HttpServletResponse
   */
  @VisibleForTesting
  void setCustomHeader(HttpServletResponse response)
  {
    if (!GeneralUtil.isServerTokensEnabled())
    {
      return;
    }

    // grab the server hostname, cache it in the static field
    if (MACHINE_NAME == null)
    {
      try
      {
        MACHINE_NAME = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname", null);
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to load machine name from configuration", e);
        MACHINE_NAME = "-error-";
      }
    }
    response.setHeader(APP_MACHINE_NAME, MACHINE_NAME);

    // grab the software version, cache it in the static field
    if (PRODUCT_STRING == null)
    {
      StringBuilder productString = new StringBuilder();
      try
      {
        String softwareTitle = SystemRegistryUtil.getRawString(SOFTWARE_TITLE_KEY, null);
        if (null != softwareTitle)
        {
          productString.append(softwareTitle);
        }
      }
      catch (Exception knfe)
      {
        LogServiceFactory.getInstance().logDebug("Couldn't get " + SOFTWARE_TITLE_KEY + " from SystemRegistry!", knfe);
      }
      try
      {
        // If the software title is missing, the product string starts with a space before the
        // build number.
        productString.append(" ").append(LicenseUtil.getBuildNumber());
      }
      catch (Exception knfe)
      {
        LogServiceFactory.getInstance().logDebug("Couldn't get " + RELEASE_NUMBER_KEY + " from SystemRegistry!", knfe);
      }
      // An empty product string is not cached, so the lookup is tried again on the next request.
      // Returning here also skips the product header for this response.
      if (productString.length() == 0)
      {
        return;
      }
      PRODUCT_STRING = productString.toString();
    }
    response.setHeader(PRODUCT_HEADER, PRODUCT_STRING);
  }

  private String setThreadName()
  {
    // NewRelic: set the userId for the current transaction so we can filter by those users
    try
    {
      Thread thread = Thread.currentThread();
      String oldName = thread.getName();

      StringBuilder threadName = new StringBuilder(oldName);
      Context context = ContextManagerFactory.getInstance().getContext();
      String userIdStr = context.getUserId().toExternalString();
      threadName.append(": userId=").append(userIdStr);
      // The user ID is always reported; the service user and the session are reported only when
      // present.
      NewRelic.addCustomParameter(NEWRELIC_USER_ID_PARAM, userIdStr);
      if (context.getServiceUserId() != null)
      {
        String serviceUserIdStr = context.getServiceUserId().toExternalString();
        threadName.append(", serviceUserId=").append(serviceUserIdStr);
        NewRelic.addCustomParameter(NEWRELIC_SERVICE_USER_ID_PARAM, serviceUserIdStr);
      }

      BbSession session = context.getSession();
      if (null != session)
      {
        String sessionStr = session.getBbSessionIdMd5();
        threadName.append(", sessionId=").append(sessionStr);
        if (StringUtil.notEmpty(sessionStr))
        {
          NewRelic.addCustomParameter(NEWRELIC_SESSION_ID_PARAM, sessionStr);
        }
      }

      thread.setName(threadName.toString());

      return oldName;
    }
    catch (UnsetContextException e)
    {
      // no context set, leave the thread name unchanged
      return null;
    }
  }

  private void revertThreadName(String oldThreadName)
  {
    if (null != oldThreadName)
    {
      Thread.currentThread().setName(oldThreadName);
    }
  }

  /*************************************************************************
   * below is utils for session cookie
   *************************************************************************/

  @Override
  public void init(FilterConfig filterConfig)
  {
  }

  @Override
  public void destroy()
  {
  }

  /**
   * Obtain the session hash value string (bbSessionIdMd5) from the session cookie.
   */
  public static String getSessionHash(HttpServletRequest request, boolean secured)
  {
    Cookie sessionCookie = getSessionCookie(request, secured);
    if(null != sessionCookie)
    {
      // On the file host, the cookie holds a file-server session key. That key is mapped to the
      // main session's hash, and null is returned when no such session exists.
      if(RequestContextUtil.get().isFileServerRequest(request))
      {
        BbSessionImpl session = SessionDAO.Factory.getInstance().loadSession(sessionCookie.getValue(), BbSessionType.FileServer);
        return session == null? null : session.getBbSessionIdMd5();        
      }
      else
      {
        return sessionCookie.getValue();
      }
    }
    return null;
  }

  /**
   * Obtain session cookie based on session type (secured and non-secured)
   */
  public static Cookie getSessionCookie(HttpServletRequest request)
  {
    return getSessionCookie(request, request.isSecure());
  }

  /**
   * Obtain session cookie based on session type
   */
  public static Cookie getSessionCookie(HttpServletRequest request, boolean secured)
  {
    // The secure and plain cookies are separate, so callers must pass the flag that matches the
    // session they want.
    String cookieName = secured ? SECURED_SESSION_COOKIE : SESSION_COOKIE;
    Set<Cookie> cookies = CookieUtil.getCookies(request, cookieName, false);

    for (Cookie cookie : cookies)
    {
      // will return a cookie that contain a value more than 2 characters long, hopefully skips
      // cookies that are "deleted" from the cookie store
      String value = cookie.getValue();
      // Values of two characters or fewer are skipped as cleared cookies. Among valid ones, the
      // first in set order is returned.
      if(null != value && value.length() > 2)
      {
        return cookie;
      }
    }

    if(RequestContextUtil.get().isFileServerRequest(request))
    {
      //some special treatment for fileserver - there is no secure session there 
      cookies = CookieUtil.getCookies(request, FILE_SESSION_COOKIE, false);
      for (Cookie cookie : cookies)
      {
        // will return a cookie that contain a value more than 2 characters long, hopefully skips
        // cookies that are "deleted" from the cookie store
        String value = cookie.getValue();
        if(null != value && value.length() > 2)
        {
          return cookie;
        }
      }
    }
    // or null, if we don't find what we need
    return null;
  }
  
  private enum CacheState
  {
    Off, Explicit, Implicit;
  }
}
