package blackboard.platform.ws;

/**
 * The web service call the current thread is serving: the web service, the calling client, the
 * session and the operation. {@link WebserviceLogger} prefixes every message with it, in the form
 * <i>WS[</i>client id<i>]{</i>session id<i>}(</i>operation<i>)</i>. A thread that serves no call
 * has the context of the web service "Unknown".
 */
public final class WebserviceContext
{
  /** Name of the web service when none is set on the thread. */
  public static final String UNKNOWN = "Unknown";

  /**
   * One context per thread; a pooled thread keeps it until setOnThread(null) removes it.
   */
  private static final ThreadLocal<WebserviceContext> CONTEXT = new ThreadLocal<>();

  private final String _webservice;
  private final String _clientId;
  private final String _sessionId;
  private final String _operation;

  public WebserviceContext( String webservice, String clientId, String sessionId, String operation )
  {
    // Only the service name falls back to "Unknown"; client, session and operation stay null and
    // print as empty.
    _webservice = webservice == null ? UNKNOWN : webservice;
    _clientId = clientId;
    _sessionId = sessionId;
    _operation = operation;
  }

  /**
   * @return the context set on this thread, or an "Unknown" context when none is set
   */
  public static WebserviceContext getFromThread()
  {
    WebserviceContext ctx = CONTEXT.get();
    // A fresh object each time that is never stored, so the thread still has no context
    // afterwards.
    return ctx == null ? new WebserviceContext( UNKNOWN, null, null, null ) : ctx;
  }

  /** Makes the given context the one of this thread (null clears it). */
  public static void setOnThread( WebserviceContext ctx )
  {
    if ( ctx == null )
    {
      CONTEXT.remove();
    }
    else
    {
      CONTEXT.set( ctx );
    }
  }

  public String getWebservice()
  {
    return _webservice;
  }

  @Override
  public String toString()
  {
    // E.g. client "c1", session "s9", operation "login" give WS[c1]{s9}(login); with nothing set
    // it is WS[]{}().
    return "WS[" + nullToEmpty( _clientId ) + "]{" + nullToEmpty( _sessionId ) + "}(" + nullToEmpty( _operation ) + ")";
  }

  private static String nullToEmpty( String s )
  {
    return s == null ? "" : s;
  }
}
