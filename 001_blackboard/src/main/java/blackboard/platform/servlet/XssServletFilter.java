package blackboard.platform.servlet;

import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Asks the browser to use its own cross-site scripting filter through the X-XSS-Protection header.
 * bbconfig.global.xss.filter (default true) turns the header on; bbconfig.global.xss.filter.mode
 * (default "block") is the mode the browser applies when it detects an attack. With the setting off
 * the header explicitly disables the browser filter.
 */
public class XssServletFilter implements Filter
{
  public static final String XSS_PROTECTION_HEADER = "X-XSS-Protection";

  private String _headerValue;

  @SuppressWarnings("deprecation")
  public void init(FilterConfig filterConfig) throws ServletException
  {
    // Both settings are read once, at init. A changed setting takes effect only when the filter is
    // initialised again.
    _headerValue = headerValue(ConfigurationServiceFactory.getInstance().getBbProperty(BbConfig.GLOBAL_XSS_FILTER, "true"),
                               ConfigurationServiceFactory.getInstance().getBbProperty(BbConfig.GLOBAL_XSS_FILTER_MODE, "block"));
  }

  static String headerValue(String enabled, String mode)
  {
    // parseBoolean is true only for "true" in any case. "yes", "1", blank or null all send "0".
    if (!Boolean.parseBoolean(enabled))
    {
      return "0";
    }
    // A blank or null mode gives plain "1". Otherwise the mode is trimmed and appended, so " block
    // " gives "1; mode=block".
    if (mode == null || mode.trim().isEmpty())
    {
      return "1";
    }
    return "1; mode=" + mode.trim();
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException
  {
    // _headerValue stays null until init has run, and until then no header is set.
    if (res instanceof HttpServletResponse && _headerValue != null)
    {
      ((HttpServletResponse) res).setHeader(XSS_PROTECTION_HEADER, _headerValue);
    }
    chain.doFilter(req, res);
  }

  public void destroy()
  {
  }
}
