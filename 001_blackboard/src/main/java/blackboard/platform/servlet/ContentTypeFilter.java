package blackboard.platform.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes browsers trust the content type the server declares: every response gets
 * "X-Content-Type-Options: nosniff", so an uploaded file served as text or as a download cannot be
 * sniffed into HTML or script. Requests that name no character encoding are read as UTF-8.
 */
public class ContentTypeFilter implements Filter
{
  public static final String CONTENT_TYPE_OPTIONS_HEADER = "X-Content-Type-Options";
  public static final String NOSNIFF = "nosniff";
  private static final String DEFAULT_REQUEST_ENCODING = "UTF-8";

  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException
  {
    // This must run before anything reads a parameter or the body, because an encoding set
    // afterwards has no effect on what was already decoded. A charset declared by the client is
    // kept.
    if (req.getCharacterEncoding() == null)
    {
      req.setCharacterEncoding(DEFAULT_REQUEST_ENCODING);
    }
    // Non-HTTP responses carry no headers and pass on unchanged.
    if (res instanceof HttpServletResponse)
    {
      ((HttpServletResponse) res).setHeader(CONTENT_TYPE_OPTIONS_HEADER, NOSNIFF);
    }
    chain.doFilter(req, res);
  }

  public void destroy()
  {
  }
}
