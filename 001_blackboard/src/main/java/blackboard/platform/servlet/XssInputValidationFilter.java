package blackboard.platform.servlet;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses requests whose parameter names carry markup. Parameter names are chosen by the page, never
 * typed by a user, so a name holding markup characters only comes from a forged request and may be
 * echoed into a page unescaped (hidden fields, paging links). Values are left alone: they may hold
 * legitimate HTML and are filtered where they are written (XSSUtil).
 */
public class XssInputValidationFilter implements Filter
{
  /**
   * Angle brackets, both quote kinds and the backtick: enough to open a tag or leave an attribute
   * value.
   */
  private static final String MARKUP_CHARS = "<>\"'`";

  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException
  {
    // Only names are scanned. The first name with markup ends both the scan and the request.
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements())
    {
      if (containsMarkup(names.nextElement()))
      {
        // Without an HTTP response no status can be set, so the request is dropped silently.
        if (res instanceof HttpServletResponse)
        {
          ((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
        return;
      }
    }
    chain.doFilter(req, res);
  }

  public void destroy()
  {
  }

  static boolean containsMarkup(String name)
  {
    for (int i = 0; i < name.length(); i++)
    {
      // For example, "sort<x" and "a'b" are refused, while "sort_dir" passes.
      if (MARKUP_CHARS.indexOf(name.charAt(i)) >= 0)
      {
        return true;
      }
    }
    return false;
  }
}
