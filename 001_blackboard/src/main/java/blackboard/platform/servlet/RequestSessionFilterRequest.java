package blackboard.platform.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request that {@link RequestSessionFilter} hands down the chain. Sessions are tracked by the
 * platform's own cookies only, so a session id that the client put in the URL is never honoured:
 * the request does not report it as valid or as coming from the URL.
 */
public class RequestSessionFilterRequest extends HttpServletRequestWrapper
{
  public RequestSessionFilterRequest(HttpServletRequest request)
  {
    super(request);
  }

  @Override
  public boolean isRequestedSessionIdFromURL()
  {
    // The deprecated spelling below is overridden as well, so no caller learns that the id came
    // from the URL.
    return false;
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean isRequestedSessionIdFromUrl()
  {
    return false;
  }

  @Override
  public boolean isRequestedSessionIdValid()
  {
    // This asks the wrapped request, because the override above always answers false. A URL-borne
    // id is never valid here, even when the container knows it.
    return !super.isRequestedSessionIdFromURL() && super.isRequestedSessionIdValid();
  }
}
