package blackboard.platform.session;

import blackboard.base.InitializationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.manager.SessionDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.session.impl.SessionFlag;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds session specific data and gives access to session scoped keys and objects.
 */
@PublicAPI
public interface BbSession
{

  /**
   * Static helper so callers can reach the session document manager without holding a session
   * instance; each call goes through the content system factory.
   */
  static SessionDocumentManager getDocumentManager()
  {
    return ContentSystemServiceExFactory.getInstance().getSessionDocumentManager();
  }

  /**
   * @return Returns the bbSessionId.
   * @deprecated replaced by {@link #getBbSessionKey()}
   */
  @Deprecated
  int getBbSessionId();

  /**
   * @return Returns the bbSessionId
   */
  long getBbSessionKey();

  /**
   * @return Returns the bbSessionFlags.
   * @deprecated replaced by {@link #getBbSessionFlagsEx()}
   */
  @Deprecated
  Integer getBbSessionFlags();

  /**
   * @return Returns the bbSessionFlags as SessionFlag enum.
   */
  SessionFlag getBbSessionFlagsEx();

  /**
   * @return Returns the bbSessionIdMd5.
   */
  public String getBbSessionIdMd5();

  /**
   * @return Returns the bbSecureSessionIdMd5.
   */
  public String getBbSecureSessionIdMd5();

  /**
   * @return Returns the bbFileServerSessionIdMd5.
   */
  public String getBbFileServerSessionIdMd5();

  /**
   * @return Returns the bbFileOneTimeSessionIdMd5.
   */
  public String getBbFileOneTimeSessionIdMd5();

  /**
   * @param url
   * @return the url with the session context encoded into it.
   */
  public String encodeSessionContext(String url);

  /**
   * @param request
   * @param url
   * @return the url with the session context encoded into it
   * @throws InitializationException
   * @throws PersistenceException
   */
  public String encodeTemplateUrl(HttpServletRequest request, String url) throws PersistenceException, InitializationException;

  /**
   * @param request
   * @param url
   * @return the url with the session context encoded into it
   */
  public String encodeNavigationItemURL(HttpServletRequest request, String url);

  /**
   * @return The local file system root User Session data directory.
   * @throws FileSystemException
   * @deprecated The File returned is local to one app server node and may be inaccessible from other nodes of a
   *             cluster.
   */
  @Deprecated
  File getSessionDirectory() throws FileSystemException;

  /**
   * @return The web file system root User Session data directory.
   * @throws FileSystemException
   */
  String getWebSessionDirectory() throws FileSystemException;

  /**
   * Returns the content-system folder for this session, as opposed to the file system directories
   * above; lookup failures surface as PersistenceException.
   */
  ResourceFolder getSessionFolder() throws PersistenceException;

  /**
   * @return returns the id of the user currently acting upon this session
   */
  Id getUserId();

  /**
   * @return returns the username of the user currently acting upon this session
   */
  String getUserName();

  /**
   * @return true if the user currently acting upon this session is a non-public user
   */
  boolean isAuthenticated();

  /**
   * @param request the HttpServletRequest
   * @return the {@link UserContext} associated with this session.
   * @deprecated
   */
  @Deprecated
  UserContext lookupUserContext(HttpServletRequest request);

  /**
   * @param request the HttpServletRequest
   * @return the {@link CourseContext} associated with this session.
   * @deprecated
   */
  @Deprecated
  CourseContext lookupCourseContext(HttpServletRequest request);

  /**
   * @param key the key of the data to retrieve
   * @return the data associated with the key
   * @throws PersistenceException
   */
  String getGlobalKey(String key) throws PersistenceException;

  /**
   * @param key the key with which to associate the data
   * @param value the data to be associated with the key
   * @throws PersistenceException
   */
  void setGlobalKey(String key, String value) throws PersistenceException;

  /**
   * @param key the key for the data to remove
   * @throws PersistenceException
   */
  void removeGlobalKey(String key) throws PersistenceException;

  /**
   * @param key the key of the object to retrieve
   * @return the object associated with the key
   */
  Object getGlobalObject(String key);

  /**
   * @param key the key with which to associate the object
   * @param value the object to be associated with the key
   */
  void setGlobalObject(String key, Object value);

  /**
   * @param key the key for the object to remove
   */
  void removeGlobalObject(String key);

  /**
   * 
   * @return the last access time in millis since Jan 1st 1970 of the session
   */
  long getLastAccessTimeMillis();

}
