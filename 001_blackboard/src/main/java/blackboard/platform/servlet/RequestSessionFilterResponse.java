package blackboard.platform.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response that {@link RequestSessionFilter} hands down the chain. Sessions are tracked by the
 * platform's own cookies only, so URLs are never rewritten to carry the container's session id
 * (";jsessionid=..." would leak the session into links, logs and referrers).
 */
public class RequestSessionFilterResponse extends HttpServletResponseWrapper
{
  public RequestSessionFilterResponse(HttpServletResponse response)
  {
    super(response);
  }

  @Override
  public String encodeURL(String url)
  {
    // The URL is returned unchanged, so links built with it keep the session only while the cookie
    // is sent.
    return url;
  }

  @Override
  public String encodeRedirectURL(String url)
  {
    return url;
  }

  /**
   * The deprecated spellings also return their input as given, so every encoding entry point
   * behaves the same.
   */
  @Override
  @SuppressWarnings("deprecation")
  public String encodeUrl(String url)
  {
    return url;
  }

  @Override
  @SuppressWarnings("deprecation")
  public String encodeRedirectUrl(String url)
  {
    return url;
  }
}
