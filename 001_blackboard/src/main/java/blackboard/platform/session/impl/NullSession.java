package blackboard.platform.session.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.UserContext;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

/**
 * Stands in for a missing or invalid session so callers never deal with null. Its key NO_SESSION
 * (-1) is how the manager tells it apart from real sessions.
 */
public class NullSession implements BbSession, Serializable
{
  private static final long serialVersionUID = 629715736894023585L;
  
  /**
   * No readResolve is defined, so a deserialized copy is a separate object. The code here detects
   * the null session by key rather than by identity.
   */
  public static final NullSession INSTANCE = new NullSession();

  @Override
  public int getBbSessionId()
  {
    return BbSessionManagerServiceImpl.NO_SESSION;
  }
  
  @Override
  public long getBbSessionKey()
  {
    return getBbSessionId();
  }

  @Override
  public Integer getBbSessionFlags()
  {
    return null;
  }

  @Override
  public SessionFlag getBbSessionFlagsEx()
  {
    return null;
  }

  @Override
  public String getBbSessionIdMd5()
  {
    return "";
  }

  @Override
  public String getBbSecureSessionIdMd5()
  {
    return "";
  }

  @Override
  public String getBbFileServerSessionIdMd5()
  {
    return "";
  }

  @Override
  public String getBbFileOneTimeSessionIdMd5()
  {
    return "";
  }

  @Override
  public File getSessionDirectory()
  {
    return null;
  }

  @Override
  public String getWebSessionDirectory()
  {
    return null;
  }

  @Override
  public ResourceFolder getSessionFolder()
  {
    return null;
  }

  @Override
  public String encodeSessionContext(String url)
  {
    return url;
  }

  @Override
  public String encodeTemplateUrl(HttpServletRequest request, String url) 
  {
    // Unlike encodeSessionContext, which returns the URL unchanged, these encoders return null, so
    // callers must handle a null URL.
    return null;
  }

  @Override
  public String encodeNavigationItemURL(HttpServletRequest request, String url)
  {
    return null;
  }

  @Override
  public Id getUserId()
  {
    // Id.isValid is false for this Id, so no user is ever treated as attached.
    return Id.UNSET_ID;
  }

  @Override
  public String getUserName()
  {
    return null;
  }

  @Override
  public boolean isAuthenticated()
  {
    return false;
  }

  @Override
  public UserContext lookupUserContext(HttpServletRequest request)
  {
    return null;
  }

  @Override
  public CourseContext lookupCourseContext(HttpServletRequest request)
  {
    return null;
  }

  /**
   * A null session has no global session values.
   *
   * @param key
   * @return always null
   */
  @Override
  public String getGlobalKey(String key)
  {
    return null;
  }

  /**
   * Does nothing; a null session stores no global session values.
   *
   * @param key
   * @param value
   */
  @Override
  public void setGlobalKey(String key, String value)
  {
  }

  /**
   * Does nothing; a null session stores no global session values.
   *
   * @param key
   */
  @Override
  public void removeGlobalKey(String key) throws PersistenceException
  {
  }

  @Override
  public long getLastAccessTimeMillis()
  {
    return 0L;
  }
  /**
   * A null session has no global session objects.
   *
   * @param key
   * @return always null
   */
  @Override
  public Object getGlobalObject(String key)
  {
    return null;
  }

  /**
   * Does nothing; a null session stores no global session objects.
   *
   * @param key
   * @param value
   */
  @Override
  public void setGlobalObject(String key, Object value)
  {
  }

  /**
   * Does nothing; a null session stores no global session objects.
   *
   * @param key
   */
  @Override
  public void removeGlobalObject(String key)
  {
  }

}
