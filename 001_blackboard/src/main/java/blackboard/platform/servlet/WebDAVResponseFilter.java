package blackboard.platform.servlet;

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
 * Answers the OPTIONS and PROPFIND requests that WebDAV clients (Windows web folders, Office) send to
 * the root of the server before they open a folder under /bbcswebdav. The root is no WebDAV
 * collection, but a client refuses to go on unless the root says it speaks DAV: OPTIONS gets the DAV
 * headers and an empty 200, PROPFIND gets 405 with the same headers. Other requests pass on.
 */
public class WebDAVResponseFilter implements Filter
{
  static final String DAV_HEADER = "DAV";
  /**
   * DAV compliance classes 1 and 2 (class 2 adds locking), as announced in the DAV header.
   */
  static final String DAV_LEVELS = "1,2";
  static final String MS_AUTHOR_VIA_HEADER = "MS-Author-Via";
  static final String ALLOW = "OPTIONS, GET, HEAD, POST";

  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException
  {
    // Non-HTTP requests have no method to test and go straight down the chain.
    if (req instanceof HttpServletRequest && res instanceof HttpServletResponse)
    {
      HttpServletRequest request = (HttpServletRequest) req;
      HttpServletResponse response = (HttpServletResponse) res;
      String method = request.getMethod();
      // Methods are compared without regard to case, so "options" is answered too.
      if ("OPTIONS".equalsIgnoreCase(method))
      {
        addDavHeaders(response);
        // A zero length tells the client that no body follows. setStatus, unlike sendError, writes
        // no error page.
        response.setContentLength(0);
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
      if ("PROPFIND".equalsIgnoreCase(method))
      {
        // Headers are set before sendError, because sendError commits the response and headers set
        // afterwards are not sent.
        addDavHeaders(response);
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        // Neither DAV branch passes the request on to the chain.
        return;
      }
    }
    chain.doFilter(req, res);
  }

  private static void addDavHeaders(HttpServletResponse response)
  {
    response.setHeader(DAV_HEADER, DAV_LEVELS);
    response.setHeader(MS_AUTHOR_VIA_HEADER, "DAV");
    response.setHeader("Allow", ALLOW);
  }

  public void destroy()
  {
  }
}
