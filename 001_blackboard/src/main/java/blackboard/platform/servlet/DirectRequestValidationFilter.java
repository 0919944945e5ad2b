package blackboard.platform.servlet;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers 404 to requests that a browser sends straight to resources which are only meant to be
 * included or forwarded to: JSP fragments (.jspf), include files (.inc) and anything under WEB-INF or
 * META-INF. The filter is mapped for REQUEST dispatches only, so includes and forwards still reach them.
 */
public class DirectRequestValidationFilter implements Filter
{
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException
  {
    if (req instanceof HttpServletRequest && res instanceof HttpServletResponse)
    {
      HttpServletRequest request = (HttpServletRequest) req;
      // This is the path inside the context: URI /app/WEB-INF/web.xml with context /app gives
      // /WEB-INF/web.xml.
      String path = request.getRequestURI().substring(request.getContextPath().length());
      if (isIncludeOnlyPath(path))
      {
        ((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND);
        // sendError answers the request itself, so the chain is not called.
        return;
      }
    }
    chain.doFilter(req, res);
  }

  public void destroy()
  {
  }

  /**
   * @param path the request path inside the context
   * @return true when the path names a resource that may only be included or forwarded to
   */
  static boolean isIncludeOnlyPath(String path)
  {
    // path parameters (";jsessionid=...") are not part of the resource name
    String p = path.replace('\\', '/').replaceAll(";[^/]*", "").toLowerCase(Locale.ROOT);
    // Repeated slashes collapse, so "//web-inf//x" still matches "/web-inf/". Lower-casing and
    // turning backslashes into slashes make "/Web-Inf\x" match in the same way.
    while (p.contains("//"))
    {
      p = p.replace("//", "/");
    }
    return p.endsWith(".jspf") || p.endsWith(".inc") || p.startsWith("/web-inf/") || p.equals("/web-inf")
           || p.startsWith("/meta-inf/") || p.equals("/meta-inf");
  }
}
