package blackboard.platform.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Refuses requests whose parameter names reach into the "class" property of a bound object (such
 * as class.classLoader... or foo['class']), which bean-binding frameworks would otherwise follow to
 * the class loader.
 */
public class RequestClassParamFilter implements Filter
{
  /** "class" as a whole property name: at the start, or after a '.', '[' or quote, then a separator. */
  private static final Pattern CLASS_PARAM = Pattern.compile("(^|[.\\['\"])class([.\\['\"]|$)",
                                                              Pattern.CASE_INSENSITIVE);

  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException
  {
    // One matching name is enough to refuse the whole request, and the chain never sees it.
    if (hasClassParameter(req))
    {
      // A response that is not HTTP cannot carry a status, so the request is dropped with nothing
      // written.
      if (res instanceof HttpServletResponse)
      {
        ((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST);
      }
      return;
    }
    chain.doFilter(req, res);
  }

  public void destroy()
  {
  }

  /**
   * @return true when a parameter name addresses a "class" property
   */
  static boolean hasClassParameter(ServletRequest req)
  {
    // Only names are checked, never values: "x=class" passes.
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements())
    {
      if (isClassParameterName(names.nextElement()))
      {
        return true;
      }
    }
    return false;
  }

  static boolean isClassParameterName(String name)
  {
    // find() rather than matches(), because the pattern may sit anywhere in the name.
    // "class.classLoader", "a.Class.b" and "foo['class']" match. "classic" and "subclass" do not,
    // because "class" must be bounded on both sides.
    return name != null && CLASS_PARAM.matcher(name).find();
  }
}
