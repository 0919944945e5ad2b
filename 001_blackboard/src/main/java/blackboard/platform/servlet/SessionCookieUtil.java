/*
 * Builds and adds HttpOnly session-id cookies for a BbSession. addSessionCookie uses the request
 * to pick which MD5 session ids to send: a file-server id or a normal id, plus a secure id over
 * HTTPS. Each cookie comes from buildSessionCookie, which names it by session type and scopes it
 * to path "/". It also makes the cookie persistent or browser-session according to a system
 * registry flag that is read on every build.
 */
package blackboard.platform.servlet;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.BbSessionType;
import blackboard.util.StringUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionCookieUtil {

    // This is actually 15 years.
    public static final int LONG_COOKIE_TIMEOUT = 365 * 24 * 3600 * 15;

    /**
     * The PERSISTENT_COOKIE_KEY parameter contains a string key used for
     * enabling persistent BbSession id cookies:  session cookies
     * will expire automatically after 15 years.
     * It is disabled by default.
     */
    static final String PERSISTENT_COOKIE_KEY = "bbcms_auth_use_persist_cookies";

    public static void addSessionCookie(HttpServletRequest req, HttpServletResponse res, BbSession session) {
        // File-server requests get the file-server id instead of the normal id, never both.
        if (RequestContextUtil.get().isFileServerRequest(req)) {
            addSessionCookie(res, session.getBbFileServerSessionIdMd5(), BbSessionType.FileServer);
        } else {
            addSessionCookie(res, session.getBbSessionIdMd5(), BbSessionType.Normal);
        }
        // Over HTTPS a second cookie, limited to secure connections, is added beside the first, so
        // the response carries two session cookies.
        if (req.isSecure()) {
            addSessionCookie(res, session.getBbSecureSessionIdMd5(), BbSessionType.Secure);
        }
    }

    public static void addSessionCookie(HttpServletRequest req, HttpServletResponse res) {
        BbSession session = BbSessionManagerServiceFactory.getInstance().getSession(req);
        // With no session there is no cookie to add; the call only logs at debug level and
        // returns.
        if (null == session) {
            LogServiceFactory.getInstance().logDebug("No session found in request");
            return;
        }
        addSessionCookie(req, res, session);
    }

    private static void addSessionCookie(HttpServletResponse res, String sessionId, BbSessionType type) {
        // An id rejected by StringUtil.notEmpty adds no cookie, so a session that lacks one of its
        // ids simply skips that cookie.
        if (StringUtil.notEmpty(sessionId)) {
            res.addCookie(buildSessionCookie(sessionId, type));
        }
    }

    public static String getSessionId(HttpServletRequest req, BbSession session) {
        // Uses the same choice as the cookies above: the secure id over HTTPS, the normal id
        // otherwise.
        if (req.isSecure()) {
            return session.getBbSecureSessionIdMd5();
        } else {
            return session.getBbSessionIdMd5();
        }
    }

    private static String getCookieName(BbSessionType type) {
        // The file check comes first, so a file type is named session_id even if it also reports
        // secure; only secure types that are not file types get s_session_id.
        return (type.isFileType()) ? "session_id" : (type.isSecureType()) ? "s_session_id" : "session_id";
    }

    public static Cookie buildSessionCookie(String sessionId, boolean isSecure) {
        return isSecure ? buildSessionCookie(sessionId, BbSessionType.Secure)
                : buildSessionCookie(sessionId, BbSessionType.Normal);
    }

    public static Cookie buildSessionCookie(String sessionId, BbSessionType type) {
        Cookie sessionCookie = new Cookie(getCookieName(type), sessionId);
        sessionCookie.setPath("/");
        // A max age of -1 makes the browser drop the cookie when it closes; the persistent setting
        // keeps it for LONG_COOKIE_TIMEOUT seconds.
        if (usePersistentCookies()) {
            sessionCookie.setMaxAge(LONG_COOKIE_TIMEOUT);
        } else {
            sessionCookie.setMaxAge(-1);
        }
        if (type.isSecureType()) {
            // Only secure types are limited to HTTPS, while the HttpOnly flag below is set for all
            // types so page scripts cannot read the cookie.
            sessionCookie.setSecure(true);
        }
        sessionCookie.setHttpOnly(true);
        return sessionCookie;
    }

    /**
     * @return whether to create persistent BbSession id cookies:  session
     * cookies will expire automatically after 15 years.  The default is
     * false.
     */
    private static boolean usePersistentCookies() {
        boolean usePersistentCookie = false;
        try {
            usePersistentCookie = usePersistentContentSystemCookies();
        } catch (Exception pe) {
            String msg = String.format("Exception occurred while getting %s", PERSISTENT_COOKIE_KEY);
            LogServiceFactory.getInstance().logRecurringError(msg, pe);
        }
        return usePersistentCookie;
    }

    private static boolean usePersistentContentSystemCookies() {
        return SystemRegistryUtil.getBoolean(PERSISTENT_COOKIE_KEY, false);
    }

}
