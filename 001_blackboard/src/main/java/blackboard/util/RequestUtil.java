package blackboard.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers for request values.
 */
public final class RequestUtil
{
  private RequestUtil()
  {
  }

  /**
   * @return true when the value is null, blank or the text "null" (as pages send for missing
   *         values)
   */
  public static boolean isNull(String value)
  {
    // Trimming makes "  NULL " count as missing too.
    return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
  }

  /**
   * @return the opposite of {@link #isNull(String)}
   */
  public static boolean isNotNull(String value)
  {
    return !isNull(value);
  }

  /**
   * @return the request parameter, or null when it is absent
   */
  public static String getStringParameter(HttpServletRequest request, String name)
  {
    return request.getParameter(name);
  }

  /**
   * @return the request parameter, or the default when it is absent
   */
  public static String getStringParameter(HttpServletRequest request, String name, String defaultValue)
  {
    String value = request.getParameter(name);
    // Only an absent parameter takes the default; an empty value is returned as is.
    return value == null ? defaultValue : value;
  }

  /**
   * @return true for a request whose content type is multipart (a file upload form)
   */
  public static boolean isMultipartRequest(HttpServletRequest request)
  {
    String type = request.getContentType();
    return type != null && type.toLowerCase().startsWith("multipart/");
  }

  /**
   * Forbids every cache, browser and proxy, to keep the response.
   */
  public static void setNoCache(HttpServletResponse response)
  {
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    // Date 0 is the epoch, already past, so HTTP/1.0 caches treat the response as expired.
    response.setDateHeader("Expires", 0);
  }

  /**
   * Lets the user's browser keep the response but not shared (proxy) caches.
   */
  public static void setNoProxyCache(HttpServletResponse response)
  {
    // setHeader replaces any Cache-Control set before rather than adding to it.
    response.setHeader("Cache-Control", "private, must-revalidate");
  }

  /**
   * Lets any cache keep the response (for static, cacheable resources) for one day.
   */
  public static void setCache(HttpServletResponse response)
  {
    // 86400 seconds is one day.
    response.setHeader("Cache-Control", "public, max-age=86400");
  }

  /**
   * Writes the values as a JSONP response: <code>callback({...});</code>.
   */
  public static void writeJSONPResponse(Map<String, String> values, HttpServletResponse response, String callback)
      throws IOException
  {
    // The content type with its charset must be set before getWriter, or the writer would not use
    // UTF-8.
    response.setContentType("application/javascript;charset=UTF-8");
    setNoCache(response);
    String json = new ObjectMapper().writeValueAsString(values);
    response.getWriter().write(callback + "(" + json + ");");
  }

  /**
   * @return the URI of the request with its query string, to come back to it later (e.g. as the
   *         returnUrl of a page the user is sent to); forwarded requests give their original URI
   */
  public static String createReturnURI(HttpServletRequest request)
  {
    // After a forward, getRequestURI names the target; the servlet container keeps the original
    // URI and query in these attributes.
    String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
    String query;
    if (uri != null)
    {
      query = (String) request.getAttribute("javax.servlet.forward.query_string");
    }
    else
    {
      uri = request.getRequestURI();
      query = request.getQueryString();
    }
    // An empty query string adds no bare "?".
    return query == null || query.isEmpty() ? uri : uri + "?" + query;
  }
}
