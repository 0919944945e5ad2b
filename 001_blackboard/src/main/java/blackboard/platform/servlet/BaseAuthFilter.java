package blackboard.platform.servlet;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.DataType;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.manager.UltraFileUsageManager;
import blackboard.platform.filesystem.manager.UltraFileUsageManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.AccessException;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.FileUrlSignatureSecurityException;
import blackboard.platform.security.authentication.HttpAuthUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.UrlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseAuthFilter implements Filter
{
  public static final String REQUEST_WAS_SIGNED_INDICATOR = "blackboard.platform.servlet.BaseAuthFilter.RequestWasSigned";

  public static final String REQUEST_URI = "request.uri";
  /**
   * Only one auth filter in one request flow need to check for authorization,
   * After it is done, this attribute is set so that other auth filters can skip
   * the authorization checking.
   */
  private static final String AUTH_FILTER_AUTHORIZATION_DONE = "auth.filter.authorization_done";

  protected Map<DataType, AuthHandler> _authMap;

  protected abstract DataType getDataType(String requestUri);

  /**
   * Subclasses can turn off security checking for a request by returning false.
   */
  protected abstract boolean requiresAuthorization(HttpServletRequest request);


  public void init(FilterConfig config) throws ServletException
  {
    _authMap = new HashMap<DataType, AuthHandler>();
  }

  public void destroy()
  {
    /* nothing */ }

  public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain chain) throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest) sRequest;
    HttpServletResponse response = (HttpServletResponse) sResponse;
    // skip requests that are already authenticated, not relevant for this AuthFilter, or signed.
    if (isRequestAlreadyAuthenticated(request) || !isRelevantForThisFilter(request) || isRequestSigned(request))
    {
      chain.doFilter(request, response);
      return;
    }

    try
    {
      String uri = request.getRequestURI();
      if(uri == null || uri.length() == 0)
      {
        LogServiceFactory.getInstance().logDebug("BaseAuthFilter: Request is empty.");
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // URIs ending in '/' are rejected before any authorization is queried
      if(uri.lastIndexOf('/') == uri.length() - 1)
      {
        LogServiceFactory.getInstance().logDebug("BaseAuthFilter: Invalid URI " + uri);
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      if (requiresAuthorization(request) && !passesSecurity(request))
      {
        LogServiceFactory.getInstance().logDebug("BaseAuthFilter: User does not have authorization.");
        // A logged-in user without rights gets an access error, while an anonymous one is sent to
        // log in instead.
        if (HttpAuthUtil.getCurrentUser() != null)
        {
          throw new AccessException("User does not have authorization", "");
        }
        else
        {
          HttpAuthUtil.sendLoginRedirect(request, response);
          return;
        }
      }
      // Set only after authorization passes, so later auth filters skip their own checks.
      ignoreOtherAuthFilter(sRequest);
      chain.doFilter(request, response);
      return;
    }
    catch (Exception e)
    {
      // Every checked or runtime failure, including the AccessException above and anything thrown
      // downstream by the chain, reaches the container wrapped as a NestedRuntimeException.
      throw new NestedRuntimeException(e);
    }
  }

  /**
   * A URL that claims a signature but fails verification is logged and then handled like an
   * unsigned request, not rejected here.
   */
  private boolean isRequestSigned(HttpServletRequest request)
  {
    final String fullUrl = UrlUtil.getUrlWithParameters(request);
    final UltraFileUsageManager fileUsageManager = UltraFileUsageManagerFactory.getInstance();
    if (fileUsageManager.isUrlSigned(fullUrl))
    {
      try
      {
        fileUsageManager.verifyUrlSignature(fullUrl);
        request.setAttribute(REQUEST_WAS_SIGNED_INDICATOR, Boolean.TRUE);
        return true;
      }
      catch (FileUrlSignatureSecurityException bbse)
      {
        SecurityUtil.defaultLoggingForFileUrlSignatureSecurityException(bbse, fullUrl);
      }
    }
    return false;
  }

  /**
   * Subclasses can implement this method to exclude their filter from processing those requests
   * which do not pertain.
   * The default implementation always returns true in order to make it a forced inclusion.
   * Override that method in your own filter implementation to define your inclusion rules
   */
  protected boolean isRelevantForThisFilter(HttpServletRequest request)
  {
    return true;
  }

  /**
   * Tests if another Auth filter earlier in the chain has done the authorization/authentication
   */
  protected boolean isRequestAlreadyAuthenticated(ServletRequest request)
  {
    return request.getAttribute(AUTH_FILTER_AUTHORIZATION_DONE) != null;
  }

  /**
   * We already passed authorization, let's ignore the following auth filters down the
   * chain
   */
  protected void ignoreOtherAuthFilter(ServletRequest request)
  {
    request.setAttribute(AUTH_FILTER_AUTHORIZATION_DONE, Boolean.TRUE);
  }


  /**
   * Any method other than POST, GET or HEAD fails, even for public requests, because the method
   * check runs before isPublic.
   */
  private boolean passesSecurity(HttpServletRequest request)
  {
    // allow HTTP POST, GET and HEAD methods
    final String method = request.getMethod();
    if (!"post".equalsIgnoreCase(method)
        && !"get".equalsIgnoreCase(method)
        && !"head".equalsIgnoreCase(method))
    {
      return false;
    }
    return isPublic(request) || (isAuthenticated(request) && isAuthorized(request, request.getRequestURI()));
  }

  /**
   * Subclasses can override this to let a request through without authentication.
   */
  protected boolean isPublic(HttpServletRequest request)
  {
    return false;
  }


  /**
   * In order for a user to be authorized they must first be authenticated.
   */
  protected boolean isAuthenticated(HttpServletRequest request)
  {
    final BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    return session.isAuthenticated();
  }

  /**
   * Checks the request against the auth handler registered for its dataType.
   */
  public boolean isAuthorized(HttpServletRequest req, String requestUri)
  {
    try
    {
      AuthHandler handler = getAuthHandler(requestUri);
      if (handler == null)
        return false;
      else
        return handler.isAuthorized();
    }
    catch (Exception exc)
    {
      LogServiceFactory.getInstance().logError("authorization check failed", exc);
      return false;
    }
  }

  protected AuthHandler getAuthHandler(String requestUri)
  {
    // Remove the jsessionid portion of the request uri
    requestUri = UrlUtil.unformatEmbeddedSessionUrl(requestUri);
    // Stores the stripped URI in the current context before the handler runs, so handlers can read
    // it under REQUEST_URI.
    ContextManagerFactory.getInstance().getContext().setAttribute(REQUEST_URI, requestUri);

    DataType dType = getDataType(requestUri);
    AuthHandler handler = _authMap.get(dType);
    if (handler == null)
    {
      LogServiceFactory.getInstance().logDebug("Handler not found for: " + dType);
    }
    return handler;
  }
}
