package blackboard.platform.servlet;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.GeneralUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Development aid: with the development feature "nonce_check" enabled (config/dev_features.txt),
 * logs a warning for every POST request that finished without checking a nonce
 * ({@link blackboard.platform.security.NonceUtil} calls {@link #recordNonceCheck} on each check).
 * With the feature off the filter only passes the request on.
 */
public class DevNonceFilter implements Filter
{
  public static final String DEV_FEATURE = "nonce_check";
  /**
   * The mark is a request attribute, so it lasts for one request and is shared by that request's
   * forwards and includes.
   */
  static final String NONCE_CHECKED_ATTRIBUTE = DevNonceFilter.class.getName() + ".checked";

  /**
   * Notes on the request that a nonce was checked while it was handled.
   */
  public static void recordNonceCheck(HttpServletRequest request)
  {
    // For a null request there is nothing to mark, and no error is raised.
    if (request != null)
    {
      request.setAttribute(NONCE_CHECKED_ATTRIBUTE, Boolean.TRUE);
    }
  }

  /**
   * @return true when a nonce check was recorded on the request
   */
  public static boolean wasNonceChecked(ServletRequest request)
  {
    return Boolean.TRUE.equals(request.getAttribute(NONCE_CHECKED_ATTRIBUTE));
  }

  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException
  {
    // The check runs after the chain returns, because the nonce is recorded while the request is
    // handled. A request that throws inside the chain is never checked.
    chain.doFilter(req, res);
    if (req instanceof HttpServletRequest && GeneralUtil.isDevelopmentFeatureEnabled(DEV_FEATURE))
    {
      HttpServletRequest request = (HttpServletRequest) req;
      if ("POST".equalsIgnoreCase(request.getMethod()) && !wasNonceChecked(request))
      {
        LogServiceFactory.getInstance().logWarning("POST without nonce check: " + request.getRequestURI());
      }
    }
  }

  public void destroy()
  {
  }
}
