/*
 * Enforces transport rules on HTTP responses. It either ends the request with a redirect to HTTPS
 * or a 403 when cloud mode has no shared secret, or it adds Strict-Transport-Security and P3P
 * headers and continues the chain. Settings are read once in init() from the configuration service
 * and cloud manager and kept in fields, so init must run before doFilter. Each redirect helper
 * returns true after writing status and headers, and doFilter then returns without calling the
 * chain. Responses that are not HTTP pass straight through.
 */
package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.registry.impl.SystemRegistryCache;
import blackboard.platform.cloud.CloudManager;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.UrlUtil;

import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The RequestSecurityFilter puts into effect several best-practice/security
 * considerations in the servlet request/response cycle. These include:
 * 
 * - Forced https for the application
 * - Strict-Transport-Security (opt-in)
 * - P3P compact policy
 */
public class RequestSecurityFilter implements Filter
{
  /**
   * This registry key must be present whenever cloud mode is enabled, or every request is
   * rejected.
   */
  private static final String BB_CLOUD_SHARED_SECRET = "bb_cloud_shared_secret";

  private static final String STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";

  /**
   * Only the exact value "https" turns on the redirect in redirectIfInsecure.
   */
  private String _protocol;

  private boolean _useSts;

  /**
   * This value is sent directly as the max-age directive, which HSTS defines in seconds.
   */
  private int _stsMaxAge;

  private boolean _validateCloud;

  /**
   * {@inheritDoc}
   */
  public void init(FilterConfig filterConfig) throws ServletException
  {

    ConfigurationService configService = ConfigurationServiceFactory.getInstance();
    // A missing protocol property throws NullPointerException and fails filter init. A missing or
    // non-numeric max age throws NumberFormatException. A missing STS flag reads as false.
    _protocol = Preconditions.checkNotNull(configService.getBbProperty("bbconfig.frontend.protocol"));
    _useSts = Boolean.valueOf(configService.getBbProperty("bbconfig.appserver.https.sts.enabled"));
    _stsMaxAge = Integer.valueOf(configService.getBbProperty("bbconfig.appserver.https.sts.maxage"));
    
    // Cloud mode is captured once, so changing it takes effect only after init runs again.
    _validateCloud = CloudManager.Factory.getInstance().isCloudEnabled();
  }

  /**
   * {@inheritDoc}
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
      ServletException
  {
    if (response instanceof HttpServletResponse)
    {
      HttpServletRequest req = (HttpServletRequest) request;
      HttpServletResponse res = (HttpServletResponse) response;

      // Redirect to secure if needed
      if (redirectIfInsecure(req, res))
      {
        return;
      }

      // The HTTPS redirect is checked first, so insecure requests are redirected before the cloud
      // check runs.
      if (redirectIfNoCloud(res))
      {
        return;
      }

      // Set necessary security headers
      setSecurityHeaders(req, res);

      // P3P compact policy
      setP3PHeader(res);
    }

    // Continue chain
    chain.doFilter(request, response);

  }

  /**
   * {@inheritDoc}
   */
  public void destroy()
  {
    // No-op
  }

  /**
   * Redirects the request to an HTTPS destination if we are not already in HTTPS mode.
   * 
   */
  private boolean redirectIfInsecure(HttpServletRequest req, HttpServletResponse res)
  {
    if ("https".equals(_protocol) && !req.isSecure())
    {
      // Check for a spoofed header (which is ignored)
      if ("https".equals(req.getHeader("X-Forwarded-Proto")))
      {
        LogServiceFactory.getInstance().logError(
            "X-Forwarded-Proto ignored for " + req.getRemoteAddr() + ", check the bbconfig.frontend.trusted setting.");
      }

      // This is a 301 permanent redirect, which browsers may cache.
      res.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
      res.setHeader("Location", UrlUtil.calculateHttpsRedirectLocation(req));
      return true;
    }
    return false;
  }

  private boolean redirectIfNoCloud(HttpServletResponse res)
  {
    if (_validateCloud)
    {
      try
      {
        // Either source holding a non-null entry lets the request proceed. An exception is logged
        // and falls through to the rejection below.
        if (SystemRegistryCache.getInstance().getEntryByKey(BB_CLOUD_SHARED_SECRET) != null
            || SystemRegistryUtil.getString(BB_CLOUD_SHARED_SECRET, null) != null)
        {
          return false;
        }
      }
      catch (Exception exc)
      {
        LogServiceFactory.getInstance().logWarning("Could not validate cloud availability", exc);
      }

      LogServiceFactory
          .getInstance()
          .logError(
              "Cloud is configured (bbconfig.cloud.learn.enabled=true), but cloud shared secret is not (bb_cloud_shared_secret not set in registry).");
      // The status is 403 with a Warning header of "500". The chain is not called.
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      res.setHeader("Warning", "500");
      return true;
    }

    return false;
  }

  private void setP3PHeader(HttpServletResponse res)
  {
    res.setHeader("P3P", "CP=\"CAO PSA OUR\"");
  }

  /**
   * Sets HTTP security headers.
   *
   * Strict-Transport-Security: forces a secure connection for a period of time
   */
  private void setSecurityHeaders(HttpServletRequest req, HttpServletResponse res)
  {
    // The header is sent only on secure requests. With a max age of 31536000, the value is
    // "max-age=31536000".
    if (_useSts && req.isSecure())
    {
      res.setHeader(STRICT_TRANSPORT_SECURITY, "max-age=" + _stsMaxAge);
    }
  }

}
