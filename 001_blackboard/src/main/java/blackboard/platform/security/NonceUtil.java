package blackboard.platform.security;

import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.filesystem.MultipartRequest;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.DevNonceFilter;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.util.RequestUtil;
import blackboard.util.StringUtil;
import blackboard.util.UuidFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Single-use form nonces stored as session global keys, plus one reusable ajax nonce per global
 * session.
 */
public class NonceUtil
{
  /**
   * The hidden form field and the request parameter both use this name.
   */
  public static final String NONCE_KEY = NonceUtil.class.getCanonicalName() + ".nonce";
  public static final String AJAX_NONCE_KEY = NONCE_KEY + ".ajax";

  public static final String AJAX_NONCE_HEADER = "X-Blackboard-XSRF";

  public static String create(HttpServletRequest request, String nonceId)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    return create(session, nonceId, request.getContextPath());
  }

  public static String create(BbSession session, String nonceId, String contextPath)
  {
    // The key joins the context path, the nonce id and the nonce, so a nonce only validates for
    // the same path and id.
    String nonce = UuidFactory.createFormattedUuid();
    String key = getNonceKey(contextPath, nonce, nonceId);
    save(session, key);
    return nonce;
  }

  /**
   * Creates or retrieves an ajax nonce for the current global session.
   *
   * @param request the current request
   * @return the ajax nonce for the current global session
   */
  public static String getAjaxNonce(HttpServletRequest request)
  {
    try
    {
      BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
      // The ajax nonce is created lazily once, then reused for the rest of the session.
      String ajaxNonce = session.getGlobalKey(AJAX_NONCE_KEY);
      if (StringUtil.isEmpty(ajaxNonce))
      {
        ajaxNonce = UuidFactory.createFormattedUuid();
        session.setGlobalKey(AJAX_NONCE_KEY, ajaxNonce);
      }
      return ajaxNonce;
    }
    catch (PersistenceException e)
    {
      // The original PersistenceException is not attached here, unlike in save and get.
      throw new PersistenceRuntimeException();
    }
  }

  /**
   * Checks if the ajax nonce sent along the request matches the one that belongs to the current session.
   * The nonce has to be part of the request
   * in request parameters with a key "blackboard.platform.security.NonceUtil.nonce.ajax" or
   * in a request header with the key "blackboard.platform.security.NonceUtil.nonce.ajax" or
   * in a request header with the key "X-Blackboard-XSRF". The first non-empty one in this order is used.
   *
   * @param request the current request
   * @return true if the request ajax nonce matches the current session value.
   */
  public static boolean validateAjaxNonce(HttpServletRequest request)
  {
    String requestAjaxNonce = request.getParameter(AJAX_NONCE_KEY);
    if (StringUtil.isEmpty(requestAjaxNonce))
    {
      requestAjaxNonce = request.getHeader(AJAX_NONCE_KEY);
    }
    // fall back to the custom XSRF header
    if (StringUtil.isEmpty(requestAjaxNonce))
    {
      requestAjaxNonce = request.getHeader(AJAX_NONCE_HEADER);
    }
    // A missing request nonce gives null, and equals(null) is false.
    boolean result = getAjaxNonce(request).equals(requestAjaxNonce);
    // The check is recorded whether it passes or fails.
    DevNonceFilter.recordNonceCheck(request);
    return result;
  }

  public static boolean validate(
      HttpServletRequest request, String nonceId, String nonce)
  {
    return validate(request, nonceId, request.getContextPath(), true, nonce);
  }

  /**
   * @return true if valid nonce found and its request method was POST
   */
  public static boolean validate(HttpServletRequest request, String nonceId)
  {
    return validate(request, nonceId, true);
  }

  /**
   * @param request
   * @param nonceId
   * @param isPostRequest - check to confirm actual request method is POST when true, otherwise skip that check
   * @return true if valid nonce found (and when isPostRequest = true, then request is a POST request)
   */
  public static boolean validate(HttpServletRequest request, String nonceId, boolean isPostRequest)
  {
    return validate(request, nonceId, request.getContextPath(), isPostRequest);
  }

  public static boolean validate(HttpServletRequest request, String nonceId, String contextPath,
                                 boolean isPostRequest)
  {
    String nonce = RequestUtil.getStringParameter(request, NONCE_KEY);
    return validate(request, nonceId, contextPath, isPostRequest, nonce);
  }

  /**
   * Validate a NONCE when a multi-part form is used for file uploads
   */
  public static boolean validate(MultipartRequest mr, HttpServletRequest request, String nonceId)
  {
    String nonce = mr.getParameter(NONCE_KEY);
    return validate(request, nonceId, request.getContextPath(), true, nonce);
  }

  private static boolean validate(HttpServletRequest request, String nonceId, String contextPath,
                                  boolean isPostRequest, String nonce)
  {
    boolean result = false;

    // first check is to ensure request is a POST 
    if (isPostRequest && !"POST".equalsIgnoreCase(request.getMethod()))
    {
      result = false;
    }
    else if (StringUtil.notEmpty(nonce)) // second check to find nonce in request
    {
      // An empty nonce skips the session lookup and leaves the result false.
      BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
      String key = getNonceKey(contextPath, nonce, nonceId);
      // third check to check existence of nonce in session
      if (get(session, key) != null)
      {
        // Removing the key makes the nonce single use, so a second validate with it fails.
        remove(session, key);
        result = true;
      }
    }
    // The check is recorded on every path, whatever the result.
    DevNonceFilter.recordNonceCheck(request);
    return result;
  }

  /**
   * Each call creates and saves a fresh nonce in the session.
   */
  public static String getNonceHtmlString(BbSession session, String nonceId, String contextPath)
  {
    StringBuilder buf = new StringBuilder();
    buf.append("<input type='hidden' name='");
    buf.append(NONCE_KEY);
    buf.append("' value='");
    buf.append(create(session, nonceId, contextPath));
    buf.append("'>");
    return buf.toString();
  }

  public static String getNonceHtmlString(HttpServletRequest request, String nonceId)
  {
    BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(request);
    return getNonceHtmlString(session, nonceId, request.getContextPath());
  }

  private static void save(BbSession session, String key)
  {
    try
    {
      // Only the presence of the key matters; the stored timestamp is never read here.
      session.setGlobalKey(key, String.valueOf(System.currentTimeMillis()));
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  private static String get(BbSession session, String key)
  {
    try
    {
      return session.getGlobalKey(key);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  private static void remove(BbSession session, String key)
  {
    try
    {
      session.removeGlobalKey(key);
    }
    catch (PersistenceException e)
    {
      // A failed removal is only logged, so validation still succeeds and the nonce may stay
      // usable.
      LogServiceFactory.getInstance().logError(e.getMessage(), e);
    }
  }

  private static String getNonceKey(String contextPath, String nonce, String nonceId)
  {
    // Example: "/webapps/x", id "form" and nonce "abc" give "/webapps/x/form/abc".
    return new StringBuilder(contextPath)
        .append('/')
        .append(nonceId)
        .append('/')
        .append(nonce)
        .toString();
  }
}
