package blackboard.platform.filesystem;

import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.impl.SessionFlag;
import blackboard.util.StringUtil;

/**
 * A utility class for performing session folder operations to accomodate different methods of session creation.
 * This class maintains lists of web paths that are used to serve web content and provide means for parsing these paths.
 */
public class SessionFolderUtil
{
  /**
   * The absolute path fragment where session specific content can be uploaded.
   */
  public static String SESSION_CONTENT_ROOT = "/internal/sessions/";
  /**
   * The absolute path fragment where session specific web folder content is placed to be served up.
   */
  public static String SESSION_WEB_ROOT = "/sessions/";
  /**
   * For session identifiers that are used as folder names, the first X characters are used as the name of the
   * sub-directory where the content would reside.  X is defined by this value.
   */
  public static final int SUBDIR_NAME_LENGTH = 2;

  /**
   * This method returns the folder path, relative to session root, of this session's folder.
   * @param   session
   *            The session whose content folder will be returned.
   * @return  A relative path that will point to the session's content folder, relative to the session root folder
   *          location.
   */
  public static String getSessionSubDirectory(BbSession session)
  {
    // Folder layout depends on the session flag: a secure-MD5 id with or without a two-character
    // prefix dir, or the plain MD5 id always prefixed.
    SessionFlag sessionFlag = session.getBbSessionFlagsEx();
    if (sessionFlag.isUsingSessionFolderBasedOnSecureMd5())
    {
      String sessionId = session.getBbSecureSessionIdMd5();
      if (sessionFlag.requiresPrefix())
      {
        // e.g. id "ab12cd" gives "ab/ab12cd".
        return sessionId.substring(0, SUBDIR_NAME_LENGTH) + "/" + sessionId;
      }
      return sessionId;
    }
    else
    {
      String sessionId = session.getBbSessionIdMd5();
      return sessionId.substring(0, SUBDIR_NAME_LENGTH) + "/" + sessionId;
    }
  }

  /**
   * This method returns the web path for this session's folder.
   * @param   session
   *            The session whose content folder will be returned.
   * @return  An absolute path that will point to the session's content folder.
   */
  public static String getWebFolderPath(BbSession session)
  {
    // Always ends in '/', e.g. /sessions/ab/ab12cd/.
    return ResourceUtil.normalizeResourceLocation(SESSION_WEB_ROOT, getSessionSubDirectory(session)) + '/';
  }

  /**
   * This method tries to parse session identifier from valid session folder path.  If the identifier cannot be
   * parsed, <code>null</code> is returned.
   * @param   requestUri
   *            A valid session folder.
   * @return  The value of the session identifier encoded in the session folder path.
   */
  public static String parseSessionId(String requestUri)
  {
    String strSessionId = null;
    if (requestUri.startsWith(SessionFolderUtil.SESSION_WEB_ROOT))
    {
      // replaceFirst treats SESSION_WEB_ROOT as a regex; "/sessions/" holds no special characters,
      // so it matches literally.
      String[] parts = requestUri.replaceFirst(SessionFolderUtil.SESSION_WEB_ROOT, "").split("/");
      // A first segment of exactly two characters is taken to be the prefix dir, so the id is the
      // next segment; this relies on ids being longer than 2.
      if (parts[0].length() == 2)
      {
        // Throws ArrayIndexOutOfBoundsException if nothing follows the two-character segment.
        strSessionId = parts[1];
      }
      else
      {
        strSessionId = parts[0];
      }
    }
    return strSessionId;
  }

  /**
   * This method tries to parse out a session identifier from a session folder path and compare that against the
   * provided session identifier.  If it matches, it will return <code>true</code>.
   * @param   requestUri
   *            A valid session folder.
   * @param   session
   *            The session against which the session id will be validated.
   * @return  <code>true</code> if the session ids match, <code>false</code> otherwise.
   */
  public static boolean validateSessionId(String requestUri, BbSession session)
  {
    String sessionId = parseSessionId(requestUri);
    SessionFlag sessionFlag = session.getBbSessionFlagsEx();

    // A null flag falls back to comparing against the plain MD5 id.
    if (sessionFlag != null && sessionFlag.isUsingSessionFolderBasedOnSecureMd5())
    {
      // The "anonymous" folder matches every session.
      return StringUtil.isEqual(session.getBbSecureSessionIdMd5(), sessionId) ||
          StringUtil.isEqual("anonymous", sessionId);
    }
    else
    {
      return StringUtil.isEqual(session.getBbSessionIdMd5(), sessionId) ||
          StringUtil.isEqual("anonymous", sessionId);
    }
  }
}
