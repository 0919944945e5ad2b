package blackboard.platform.servlet;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Removes characters that XML 1.0 does not allow (control characters other than tab, line feed and
 * carriage return, lone surrogates, U+FFFE and U+FFFF) from request parameter values, so that text a
 * user submits can later be written into XML (exports, archives, web services) without breaking it.
 * Requests whose parameters are all clean pass through unwrapped.
 */
public class InvalidXmlServletFilter implements Filter
{
  public void init(FilterConfig filterConfig) throws ServletException
  {
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
      ServletException
  {
    if (req instanceof HttpServletRequest && hasInvalidValue(req))
    {
      chain.doFilter(new CleanRequest((HttpServletRequest) req), res);
    }
    else
    {
      chain.doFilter(req, res);
    }
  }

  public void destroy()
  {
  }

  private static boolean hasInvalidValue(ServletRequest req)
  {
    for (String[] values : req.getParameterMap().values())
    {
      for (String value : values)
      {
        // A value counts as invalid when stripping changes it; this pass only decides whether to
        // wrap the request.
        if (value != null && !value.equals(stripInvalidXmlChars(value)))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * @return the value without the characters XML 1.0 does not allow; null stays null
   */
  public static String stripInvalidXmlChars(String value)
  {
    if (value == null)
    {
      return null;
    }
    StringBuilder sb = null;
    int i = 0;
    while (i < value.length())
    {
      // The loop walks by code point, so a valid surrogate pair (for example U+1F600, two chars)
      // is kept whole. A lone surrogate comes back as its own code point and fails the test.
      int cp = value.codePointAt(i);
      int len = Character.charCount(cp);
      boolean valid = cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
                      || (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF);
      // The builder is created at the first invalid code point and copies everything before it.
      // Until then nothing is allocated, and a clean value is returned as the same instance.
      if (!valid && sb == null)
      {
        sb = new StringBuilder(value.length());
        sb.append(value, 0, i);
      }
      else if (valid && sb != null)
      {
        sb.appendCodePoint(cp);
      }
      i += len;
    }
    return sb == null ? value : sb.toString();
  }

  /** A request whose parameter values have been cleaned. */
  private static class CleanRequest extends HttpServletRequestWrapper
  {
    private final Map<String, String[]> _params;

    CleanRequest(HttpServletRequest request)
    {
      super(request);
      Map<String, String[]> params = new LinkedHashMap<>();
      for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
      {
        // The array is cloned so the container's arrays stay as they were. getParameterValues
        // clones again, so callers cannot change the cleaned values.
        String[] values = e.getValue().clone();
        for (int i = 0; i < values.length; i++)
        {
          values[i] = stripInvalidXmlChars(values[i]);
        }
        params.put(e.getKey(), values);
      }
      _params = Collections.unmodifiableMap(params);
    }

    @Override
    public String getParameter(String name)
    {
      String[] values = _params.get(name);
      // An empty value array reads as an absent parameter.
      return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name)
    {
      String[] values = _params.get(name);
      return values == null ? null : values.clone();
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
      return _params;
    }

    @Override
    public Enumeration<String> getParameterNames()
    {
      return Collections.enumeration(_params.keySet());
    }
  }
}
