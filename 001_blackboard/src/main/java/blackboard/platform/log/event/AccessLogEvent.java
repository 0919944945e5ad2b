package blackboard.platform.log.event;

import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

/**
 * Immutable record of one HTTP request and its response, built by buildEvent. Any String field may
 * be null when the source value is absent.
 */
public class AccessLogEvent implements LogEvent
{
  private final String _remoteIP;
  private final String _forwardingIP;
  private final String _threadName;
  private final String _userId;
  private final Date _time;
  private final String _method;
  private final String _path;
  private final String _query;
  private final String _protocol;
  private final int _status;
  private final long _bytesSent;
  private final String _agent;
  private final String _sessionId;
  private final long _responseMillis;
  private final String _requestId;
  private final String _referer;
  private final String _redirectLocation;
  private final String _contentType;
  private final String _contentDisposition;
  private final String _courseId;
  private final String _cacheControl;

  /**
   * Creates a new AccessLogEvent.
   * 
   * @param remoteIP
   *          IP of the connecting client.
   * @param forwardingIP
   *          forwarding IP address of the request.
   * @param threadName
   *          thread name used for debugging/audit/intrusion.
   * @param userId
   *          pk1 of the authenticated user, if any.
   * @param time
   *          approximate time of the event
   * @param method
   *          request method used (GET, POST, etc)
   * @param path
   *          request path
   * @param query
   *          request query string
   * @param protocol
   *          protocol used to serve the request (including major/minor level)
   * @param status
   *          response status code.
   * @param bytesSent
   *          response bytes actually sent to user
   * @param agent
   *          user agent string
   * @param sessionId
   *          cookie value.
   * @param responseMillis
   *          how many milliseconds it took the server to send the response
   * @param requestId
   *          the unique request id that can assist in troubleshooting
   * @param referer
   *          header value
   * @param redirectLocation
   *          if the response includes a Location header, its the URL to which the user is being redirected
   * @param contentType
   *          the content type of the response
   * @param contentDisposition
   *          the Content-Disposition header value of the response
   * @param courseId
   *          pk1 of the requested course, if any.
   * @param cacheControl
   *          the Cache-Control header value of the response
   */
  public AccessLogEvent(final String remoteIP, final String forwardingIP, final String threadName, final String userId,
      final Date time, final String method, final String path, final String query, final String protocol,
      final int status, final long bytesSent, final String agent, final String sessionId, final long responseMillis,
      final String requestId, final String referer, final String redirectLocation, final String contentType,
      final String contentDisposition, final String courseId, final String cacheControl)
  {
    _remoteIP = remoteIP;
    _forwardingIP = forwardingIP;
    _threadName = threadName;
    _userId = userId;
    _time = time;
    _method = method;
    _path = path;
    _query = query;
    _protocol = protocol;
    _status = status;
    _bytesSent = bytesSent;
    _agent = agent;
    _sessionId = sessionId;
    _responseMillis = responseMillis;
    _requestId = requestId;
    _referer = referer;
    _redirectLocation = redirectLocation;
    _contentType = contentType;
    _contentDisposition = contentDisposition;
    _courseId = courseId;
    _cacheControl = cacheControl;
  }

  /**
   * @return the remoteIP
   */
  public String getRemoteIP()
  {
    return _remoteIP;
  }

  /**
   * @return the forwardingIP
   */
  public String getForwardingIP()
  {
    return _forwardingIP;
  }

  /**
   * @return the threadName
   */
  public String getThreadName()
  {
    return _threadName;
  }

  /**
   * @return the userId (pk1); null if not set.
   */
  public String getUserId()
  {
    return _userId;
  }

  /**
   * @return the approximate time of the event.
   */
  @Override
  public Date getTime()
  {
    return _time;
  }

  /**
   * @return the HTTP method
   */
  public String getMethod()
  {
    return _method;
  }

  /**
   * @return the requested path.
   */
  public String getPath()
  {
    return _path;
  }

  /**
   * @return the request query string
   */
  public String getQuery()
  {
    return _query;
  }

  /**
   * @return the HTTP proto level
   */
  public String getProtocol()
  {
    return _protocol;
  }

  /**
   * @return the status
   */
  public int getStatus()
  {
    return _status;
  }

  /**
   * @return the number of bytes sent to the client
   */
  public long getBytesSent()
  {
    return _bytesSent;
  }

  /**
   * @return the User-Agent header value
   */
  public String getAgent()
  {
    return _agent;
  }

  /**
   * @return the cookie value
   */
  public String getSessionId()
  {
    return _sessionId;
  }

  /**
   * @return the number of milliseconds it took the server to handle the request
   */
  public long getResponseMillis()
  {
    return _responseMillis;
  }

  /**
   * @return the unique request id from the request header
   */
  public String getRequestId()
  {
    return _requestId;
  }

  /**
   * @return the Referer header that was sent by the client
   */
  public String getReferer()
  {
    return _referer;
  }

  /**
   * @return the Location header value that was sent to the client
   */
  public String getRedirectLocation()
  {
    return _redirectLocation;
  }

  /**
   * @return the Content-Type header value.
   */
  public String getContentType()
  {
    return _contentType;
  }

  /**
   * @return the Content-Disposition header value.
   */
  public String getContentDisposition()
  {
    return _contentDisposition;
  }

  /**
   * @return the courseId that was requested; might be null if there was no course id requested.
   */
  public String getCourseId()
  {
    return _courseId;
  }
  
  /**
   * @return the Cache-Control header value
   */
  public String getCacheControl() {
    return _cacheControl;
  }

  /**
   * Fetches an AccessLogEvent; the event has information about the given request and the response that was returned.
   * 
   * @param  request         the Servlet Request that was made.
   * @param  response        the Servlet Response that was returned.
   * @param  responseMillis  total duration of the processing
   * @return an AccessLogEvent describing the given request. null if either request or response are null
   */
  public static AccessLogEvent buildEvent(Request request, Response response, long responseMillis)
  {
    if (request == null || response == null)
      return null;
    
    // Prefers a client address already resolved by an earlier valve and falls back to the raw
    // socket address.
    String remoteIP = requestAttribute(request, "org.apache.catalina.AccessLog.RemoteAddr");
    if (remoteIP == null)
    {
      remoteIP = request.getRemoteAddr();
    }
    String forwardingIP = requestAttribute(request, "forwarding-ip-address");
    String threadName = requestAttribute(request, "thread-name");
    String userId = requestAttribute(request, "user-pk1");
    final String courseId = requestAttribute(request, "course-pk1");
    // The event time is the request start time plus the processing time, which makes it
    // approximately the moment the response completed, in milliseconds since the epoch.
    Date time = new Date(request.getCoyoteRequest().getStartTime() + responseMillis);
    String method = request.getMethod();
    String path = request.getRequestURI();
    String queryString = request.getQueryString();
    String protocol = request.getProtocol();
    int status = response.getStatus();
    // Includes bytes sent through sendfile, which the byte counter alone does not report.
    long bytesSent = getBytesSent(request, response);
    String agent = getHeader(request, "User-Agent");
    // Takes only the first cookie with this exact name; names are compared case-sensitively.
    String sessionId = getCookie(request, "session_id");
    String requestId = getHeader(request, "x-blackboard-requestid");
    String referer = getHeader(request, "Referer");
    String redirectLocation = getResponseHeader(response, "Location");
    String contentType = response.getContentType();

    String contentDisposition = getResponseHeader(response, "Content-Disposition");
    String cacheControl = getResponseHeader(response, "Cache-Control");
    
  
    return new AccessLogEvent(remoteIP, forwardingIP, threadName, userId, time, method, path, queryString,
        protocol, status, bytesSent, agent, sessionId, responseMillis, requestId, referer, redirectLocation,
        contentType, contentDisposition, courseId, cacheControl);
  }

  /**
   * Converts any attribute to its string form; an absent attribute gives null.
   */
  private static String requestAttribute(Request request, String name)
  {
    Object a = request.getAttribute(name);
    return a == null ? null : a.toString();
  }

  private static long getBytesSent(Request request, Response response)
  {
    // The false argument asks for the bytes written without flushing first.
    long bytesSent = response.getBytesWritten(false);
    // sendfile case doesn't return bytes count. However the sendfile attributes do exist.
    if (bytesSent <= 0)
    {
      Object start = request.getAttribute("org.apache.tomcat.sendfile.start");
      if (start instanceof Long)
      {
        Object end = request.getAttribute("org.apache.tomcat.sendfile.end");
        if (end instanceof Long)
          bytesSent = ((Long) end) - ((Long) start);
      }
    }
    return bytesSent;
  }
  
  /**
   * Repeated headers are joined with commas in arrival order, and an absent header gives null
   * rather than an empty string.
   */
  private static String getHeader(Request request, String name)
  {
    List<String> values = Collections.list(request.getHeaders(name));
    if (values.isEmpty())
      return null;
    return StringUtil.join(values, ",");
  }
  
  private static String getResponseHeader(Response response, String name)
  {
    List<String> values = new ArrayList<String>(response.getHeaders(name));
    if (values.isEmpty())
      return null;
    return StringUtil.join(values, ",");
  }

  private static String getCookie(Request request, String name)
  {
    Cookie[] cookies = request.getCookies();
    if (cookies != null)
    {
      for (Cookie cookie : cookies)
      {
        if (name.equals(cookie.getName()))
        {
          return cookie.getValue();
        }
      }
    }
    return null;
  }

}
