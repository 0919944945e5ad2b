/*
 * Rebuilds the platform session on each HTTP request from session headers that an upstream layer
 * signs with a shared secret. Session changes go back to that layer as response headers rather
 * than session cookies. doFilter wraps the request, which checks an HmacSHA1 signature over the
 * X-Blackboard-Session-* headers, loads the named session or inserts one with that id, binds it to
 * the request and exposes a matching cookie. It then wraps the response, which drops session_id
 * cookies and turns s_session_id cookies into headers. Any request context created while attaching
 * the session is purged before the chain continues, and init fails when no secret is configured.
 */
package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.NonceUtil;
import blackboard.platform.session.BbSessionManagerServiceEx;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.impl.BbSessionImpl;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.platform.session.impl.SessionFlag;
import blackboard.platform.session.impl.SessionInvalidationTask;
import blackboard.util.Hex;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;

/**
 * CloudSessionFilter is used to populate the session on incoming requests when the
 * session info is passed-in via signed headers from the proxy layer.
 *
 */
public class CloudSessionFilter implements Filter
{
  // Headers to receive the session
  public static final String SESSION_ID_HEADER = "X-Blackboard-Session-Id";
  public static final String USER_ID_HEADER = "X-Blackboard-Session-User";
  public static final String SITE_ID_HEADER = "X-Blackboard-Session-Site";
  public static final String XSRF_HEADER = "X-Blackboard-Session-XSRF";
  public static final String SIGNATURE_HEADER = "X-Blackboard-Session-Signature";
  public static final String TIMEOUT_HEADER = "X-Blackboard-Session-Timeout";
  public static final String REMOVE_SESSION_HEADER = "X-Blackboard-Remove-Session";
  public static final String SUPPRESS_SESSION_UPDATE_HEADER = "X-Blackboard-Session-Suppress-Update";

  /**
   * HMAC key, read once in init; init throws when it is empty, so signHeaders can rely on it being
   * set.
   */
  private String _sharedSecret;

  public void init(FilterConfig filterConfig)
  {
    _sharedSecret = ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cloud.router.secret");

    if (StringUtil.isEmpty(_sharedSecret))
    {
      throw new IllegalArgumentException("bbconfig.cloud.router.secret not set");
    }
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
  {
    if ((req instanceof HttpServletRequest) && (res instanceof HttpServletResponse))
    {
      ContextManager cmF = ContextManagerFactory.getInstance();
      // Recorded first so that only a context created during session attachment is purged, and one
      // set by an earlier filter survives.
      boolean contextAlreadySet = cmF.isContextSet();
      try
      {
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;

        CloudSessionServletRequest wrappedReq = wrapRequest(request);
        wrappedReq.attachValidatedSession();
        req = wrappedReq;
        // The response wrapper is built from the original request, not the wrapped one.
        res = wrapResponse(request, response);
      }
      finally {
        if(contextAlreadySet == false)
        {
          // purge the context that was set up while attaching the session
          cmF.purgeContext();
        }
      }
    }
    // call the next filter
    chain.doFilter(req, res);
  }

  public void destroy()
  {
  }

  CloudSessionServletRequest wrapRequest(HttpServletRequest request)
  {
    return new CloudSessionServletRequest(request);
  }

  CloudSessionServletResponse wrapResponse(HttpServletRequest request, HttpServletResponse response)
  {
    return new CloudSessionServletResponse(request, response);
  }

  @VisibleForTesting
  String getSharedSecret()
  {
    return _sharedSecret;
  }

  /**
   * Not static, because signing uses the enclosing filter's shared secret; it keeps the cookie
   * built for the attached session so getCookies can report it.
   */
  class CloudSessionServletRequest extends HttpServletRequestWrapper
  {
    private final HttpServletRequest _request;
    private Cookie _sessionCookie;
    /**
     * Set by getBbSession when it had to insert a new session, then read and reset by
     * attachValidatedSession.
     */
    private boolean resurrectedBbSessionJustNow = false;

    public CloudSessionServletRequest(HttpServletRequest request)
    {
      super(request);
      _request = request;
    }

    public void attachValidatedSession()
    {
      // Null when the signature header is absent or wrong, or when loading fails; the request then
      // proceeds with no session attached and no extra cookie.
      BbSessionImpl session = getBbSession();
      if(session != null) {
        // A freshly resurrected session exposes its internal key on the request
        if (resurrectedBbSessionJustNow) {
          resurrectedBbSessionJustNow = false;
          _request.setAttribute("int-session-id", String.valueOf(session.getBbSessionKey()));
        }
        BbSessionManagerServiceEx sessionMgr = BbSessionManagerServiceExFactory.getInstance();
        sessionMgr.setSession(_request, session);
        // The cookie carries the session's secure id, so code that reads cookies sees the same
        // session that was bound above.
        _sessionCookie = SessionCookieUtil.buildSessionCookie(session.getBbSecureSessionIdMd5(), true);
      }
    }

    @Override
    public Cookie[] getCookies() {
      Cookie[] cookies = super.getCookies();
      if (_sessionCookie == null)
      {
        // Without an attached session, the client's own array, possibly null, is returned
        // untouched.
        return cookies;
      }

      if (cookies == null)
      {
        cookies = new Cookie[0];
      }
      // The synthetic cookie is appended after any cookies the client sent, and a new array is
      // returned each call.
      List<Cookie> cookieList = new ArrayList<Cookie>(Arrays.asList(cookies));
      cookieList.add(_sessionCookie);
      return cookieList.toArray(new Cookie[cookieList.size()]);
    }

    Map<String, String> extractSessionHeaders()
    {
      // Case-insensitive map, so the mixed-case header constants find entries however the client
      // cased the names.
      Map<String, String> map = new CaseInsensitiveMap();

      for (String key : Collections.list(getHeaderNames()))
      {
        // The signature header itself also matches this prefix; getValidatedHeaders removes it
        // before re-signing, and for repeated headers getHeader gives only the first value.
        if (StringUtils.startsWithIgnoreCase(key, "X-Blackboard-Session-"))
        {
          String value = getHeader(key);
          map.put(key, value);
        }
      }
      return map;
    }

    /**
     * - Take a dictionary of our special headers. ex:
     *             {X-Blackboard-Session-Id=78AE4A31...
     *             {X-Blackboard-Session-User=reviewer}
     *
     * - Sort the keys, convert names to lowercase, and create a comma-separated string of Name:value pairs.
     *   ex: "x-blackboard-session-id:78AE4A31...,x-blackboard-session-user:reviewer"
     *
     * - Calculate HmacSHA1 using the joined headers and the shared secret
     *
     * - Return the value in hex
     */
    String signHeaders(Map<String, String> headers)
    {
      // A fixed order lets both sides build the same string regardless of the order the headers
      // arrived in.
      List<String> keys = new ArrayList<String>(headers.keySet());
      Collections.sort(keys);

      List<String> pairs = new ArrayList<String>();
      for (String key : keys)
      {
        String value = headers.get(key);
        // Values are used exactly as received, untrimmed, so any difference in whitespace changes
        // the signature.
        pairs.add(key.toLowerCase() + ":" + value);
      }

      String data = StringUtil.join(pairs, ",");

      try
      {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(_sharedSecret.getBytes("UTF-8"), mac.getAlgorithm()));
        byte[] result = mac.doFinal(data.getBytes("UTF-8"));
        // The received signature header must equal this hex text byte for byte.
        return new Hex(result).toString();
      }
      catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e)
      {
        // These exceptions shouldn't happen in practice
        LogServiceFactory.getInstance().logError("Failed to sign", e);
        return null;
      }
    }

    /**
     * Return the signed session headers or null if there's an error
     */
    Map<String, String> getValidatedHeaders()
    {
      Map<String, String> headers = extractSessionHeaders();
      // Removed before signing because the signature cannot cover itself; a request without it
      // gets no session.
      String signature = headers.remove(SIGNATURE_HEADER);
      if (signature == null)
      {
        return null;
      }

      String expectedSignature = signHeaders(headers);

      // MessageDigest.isEqual does not stop at the first differing byte, so the comparison time
      // does not reveal how many leading bytes matched; a null expected value means signing itself
      // failed.
      if (expectedSignature == null
          || !MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), expectedSignature.getBytes(StandardCharsets.UTF_8)))
      {
        LogServiceFactory.getInstance().logError("Invalid cloud session signature");
        return null;
      }
      // The returned map lacks the signature but keeps every other signed session header.
      return headers;
    }

    /**
     * Returns a BbSession object or null if there's an error
     */
    BbSessionImpl getBbSession()
    {
      try
      {
        Map<String, String> headers = getValidatedHeaders();
        if (headers == null)
        {
          return null;
        }

        // Looked up through the case-insensitive map, so a lower-case header name also matches.
        String sessionId = headers.get(SESSION_ID_HEADER);
        if (sessionId == null)
        {
          LogServiceFactory.getInstance().logError("Signed cloud session headers are missing session id");
          return null;
        }

        // Any failure here or in resurrection, including database errors, is caught below and
        // turns into a null session rather than a failed request.
        BbSessionImpl session = loadSession(sessionId);
        if (session == null)
        {
          // Session not found in database. Create a new session with the same id.
          session = resurrectBbSession(headers);
          // Set only after resurrection returns; if it throws, the catch returns null and the flag
          // stays false.
          resurrectedBbSessionJustNow = true;
        }
        else
        {
          // attach the xsrf token if needed.
          attachXsrfToken(headers, session);
        }
        return session;
      }
      catch (Exception e)
      {
        LogServiceFactory.getInstance().logError("Failed to build session", e);
        return null;
      }
    }

    private BbSessionImpl loadSession(String sessionId) throws PersistenceException
    {
      // Boolean.valueOf is true only for the text 'true' in any case, so the access time is
      // updated unless that word is sent; a missing header means update.
      boolean updateAccessTime = !Boolean.valueOf(_request.getHeader("Suppress-Session-Timestamp-Update"));
      return BbSessionManagerServiceExFactory.getInstance().loadSession(sessionId, true, updateAccessTime);
    }

    /**
     * Insert a new session into the database just in time for the incoming request
     */
    BbSessionImpl resurrectBbSession(Map<String, String> headers) throws Exception
    {
      BbSessionManagerServiceEx sessionMgr = BbSessionManagerServiceExFactory.getInstance();
      String sessionId = headers.get(SESSION_ID_HEADER);

      BbSessionImpl session;
      try
      {
        // The new session takes the signed id as its secure id, while the other three ids are
        // freshly generated hashes.
        session = new BbSessionImpl();
        session.setBbSecureSessionIdMd5(sessionId);
        session.setBbSessionIdMd5(sessionMgr.generateSessionHash());
        session.setBbFileServerSessionIdMd5(sessionMgr.generateSessionHash());
        session.setBbFileOneTimeSessionIdMd5(sessionMgr.generateSessionHash());
        session.setBbSessionFlags(SessionFlag.getFlagByValue(SessionFlag.BB_SESSION_ID_MD5_NESTED_SESSION_FOLDERS).getIntValue());
        SessionDAO.Factory.getInstance().insertSession(session);
      }
      catch (Exception e)
      {
        // another request may have inserted the same session id already
        if (isSessionIdConstraintViolation(e))
        {
          // Recovers when a concurrent request won the insert for the same id, by loading that
          // request's row instead.
          session = loadSession(sessionId);
        }
        else
        {
          session = null;
        }
        // Reached both for other insert failures and when the row cannot be loaded; in either case
        // the original insert error is rethrown.
        if (session == null)
        {
          throw e;
        }
      }

      // Create a session fingerprint from the current request
      sessionMgr.generateSessionFingerprint(_request, session);

      // If a user id was supplied, authenticate the session
      String userUuid = headers.get(USER_ID_HEADER);
      // Runs also for a session recovered from a concurrent insert; without a user header the
      // session is left unauthenticated.
      if (StringUtil.notEmpty(userUuid))
      {
        // A failure to load the user propagates to getBbSession, which then returns null for the
        // request even though the row was already inserted.
        User user = UserDbLoader.Default.getInstance().loadByUuid(userUuid);
        sessionMgr.authenticateSession(user, session);
      }

      // attach the xsrf token if needed.
      attachXsrfToken(headers, session);

      return session;
    }

    private boolean isSessionIdConstraintViolation(Throwable t)
    {
      // sessions_ak3 is the unique constraint on the session id
      if (t.getMessage() != null && t.getMessage().contains("sessions_ak3"))
      {
        return true;
      }
      if (t.getCause() != null)
      {
        return isSessionIdConstraintViolation(t.getCause());
      }
      return false;
    }

    private void attachXsrfToken(Map<String, String> headers, BbSessionImpl session)
    {
      String xsrf = headers.get(XSRF_HEADER);
      // An absent or empty token leaves any nonce already stored on the session unchanged.
      if (StringUtil.notEmpty(xsrf))
      {
        session.setGlobalKey(NonceUtil.AJAX_NONCE_KEY, xsrf);
      }
    }



    @VisibleForTesting
    void setSessionCookie(Cookie sessionCookie) {
      _sessionCookie = sessionCookie;
    }
  }

  /**
   * CloudSessionServletResponse intercepts outgoing cookies. The session_id cookie is dropped; if the outgoing
   * cookie is named s_session_id the response headers are updated to send the session to the proxy tier.
   */
  static class CloudSessionServletResponse extends HttpServletResponseWrapper
  {
    private final HttpServletRequest _request;
    private final HttpServletResponse _response;

    public CloudSessionServletResponse(HttpServletRequest request, HttpServletResponse response)
    {
      super(response);
      _request = request;
      _response = response;
      // add the suppress header to the response
      if(Boolean.valueOf(_request.getHeader("Suppress-Session-Timestamp-Update")))
      {
        // Uses the same Boolean.valueOf test as loadSession, so the response header appears
        // exactly when the access-time update was skipped.
        _response.setHeader(SUPPRESS_SESSION_UPDATE_HEADER, Boolean.TRUE.toString());
      }
    }

    /**
     * Routes the session_id and s_session_id cookies away from the response; other cookies pass through.
     */
    @Override
    public void addCookie(Cookie cookie)
    {
      // Only the two session cookies are intercepted; all other cookies reach the real response
      // unchanged.
      switch(cookie.getName())
      {
        case "session_id":
          // ignore the session_id cookie.
          break;
        case "s_session_id":
          transformSessionCookie(cookie);
          break;
        default:
          super.addCookie(cookie);
          break;
      }
    }

    void transformSessionCookie(Cookie cookie)
    {
      try
      {
        // A max age of zero deletes the cookie, so it becomes a remove-session header; any other
        // age, including -1, sends the cookie's value as the session id.
        if (cookie.getMaxAge() == 0)
        {
          removeSession();
        }
        else
        {
          sendSession(cookie.getValue());
        }
      }
      catch (Exception e)
      {
        // Failures are only logged, so the response continues without the session headers instead
        // of failing.
        LogServiceFactory.getInstance().logError("Failed to process the outgoing cookie", e);
      }
    }

    void sendSession(String sessionId) throws PersistenceException
    {
      _response.setHeader(SESSION_ID_HEADER, sessionId);

      // XSRF Token
      _response.setHeader(XSRF_HEADER, NonceUtil.getAjaxNonce(_request));

      // Site Id
      String siteId = SystemRegistryUtil.getString("bb_cloud_site_id", null);
      if (StringUtil.notEmpty(siteId))
      {
        _response.setHeader(SITE_ID_HEADER, siteId);
      }

      // Session timeout
      int timeoutMillis = SessionInvalidationTask.getSessionTimeout();
      // Integer division truncates, e.g. 1,799,500 ms becomes 1799 seconds.
      int timeoutSeconds = timeoutMillis / 1000;
      _response.setHeader(TIMEOUT_HEADER, String.valueOf(timeoutSeconds));

      // User Id
      User user = ContextManagerFactory.getInstance().getContext().getUser();
      // Contexts without a user send no user header.
      if (user != null)
      {
        String userUuid = user.getUuid();
        _response.setHeader(USER_ID_HEADER, userUuid);
      }
    }

    void removeSession()
    {
      _response.setHeader(REMOVE_SESSION_HEADER, "true");
    }
  }
}
