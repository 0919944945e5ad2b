/*
 * Holds one session's state in the inherited attribute store, keyed by the BbSessionDef names. The
 * constructor seeds every attribute that the getters read. Key and object storage is not kept
 * here: each global key or object call goes to the BbSessionManagerServiceEx singleton with this
 * session as argument. URL encoding goes to the default Resolver, and directory or folder lookups
 * go to the file system and content system services. Two instances are equal when their Ids are
 * equal.
 */
package blackboard.platform.session.impl;

import blackboard.data.BbObject;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.contentsystem.data.ResourceFolder;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.SessionFileManager;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerServiceExFactory;
import blackboard.platform.session.CourseContext;
import blackboard.platform.session.UserContext;
import blackboard.util.FileUtilEx;
import blackboard.util.resolver.Resolver;

import java.io.File;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This is the basic memento class that will store the session data.
 */
public class BbSessionImpl extends BbObject implements BbSession
{
  private static final long serialVersionUID = 6561438277498282859L;

  /**
   * <code>DATA_TYPE</code> refers to a {@link DataType} instance for this class. It is used to refer to this type of
   * data in persistence functions.
   */
  public static final DataType DATA_TYPE = new DataType(BbSessionImpl.class);

  public BbSessionImpl()
  {
    // All hashes start out null until they are assigned.
    setBbSessionIdMd5(null);
    setBbSecureSessionIdMd5(null);
    setBbFileServerSessionIdMd5(null);
    setBbFileOneTimeSessionIdMd5(null);
    // Clearing the user leaves USER_ID at Id.UNSET_ID, so a new session reports isAuthenticated
    // false.
    setUser(null);
    setFingerprint(null);
    // Stores the int value of whatever flag SessionFlag maps null to, the same mapping
    // getBbSessionFlagsEx applies when reading it back.
    setBbSessionFlags(SessionFlag.getFlagByValue(null).getIntValue());

    // initialize all persistent attributes referenced by the custom getter before using it
    _bbAttributes.setCalendar(BbSessionDef.TIMESTAMP, (Calendar) null);
    _bbAttributes.setString(BbSessionDef.ONE_TIME_TOKEN, null);
    _bbAttributes.setBbObject(BbSessionDef.USER, null);
    _bbAttributes.setInteger(BbSessionDef.USER_ID_SOS_PK2, 1);
  }

  /**
   * Get the type-safe semantic instance for this type of {@link BbObject}.
   * 
   * @return returns the associated {@link DataType} instance.
   */
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * @see blackboard.platform.session.BbSession#getBbSessionId()
   */
  @Override
  @Deprecated
  public int getBbSessionId()
  {
    // Narrows the long key to int, so keys above Integer.MAX_VALUE wrap, e.g. 2147483648 becomes
    // -2147483648.
    return (int) getBbSessionKey();
  }

  /**
   * @see blackboard.platform.session.BbSession#getBbSessionKey()
   */
  @Override
  public long getBbSessionKey()
  {
    Id id = _bbAttributes.getId("id");
    // Casts the stored id to PkId, so the id attribute must hold a PkId for this to return.
    return ((PkId) id).getKey();
  }

  @Override
  public String getBbSessionIdMd5()
  {
    return _bbAttributes.getString(BbSessionDef.ID_HASH);
  }

  public void setBbSessionIdMd5(String idHash)
  {
    _bbAttributes.setString(BbSessionDef.ID_HASH, idHash);
  }

  @Override
  public String getBbSecureSessionIdMd5()
  {
    return _bbAttributes.getString(BbSessionDef.ID_SECUREHASH);
  }

  public void setBbSecureSessionIdMd5(String idHash)
  {
    _bbAttributes.setString(BbSessionDef.ID_SECUREHASH, idHash);
  }

  @Override
  public String getBbFileServerSessionIdMd5()
  {
    return _bbAttributes.getString(BbSessionDef.FILE_SERVER_HASH);
  }

  public void setBbFileServerSessionIdMd5(String idHash)
  {
    _bbAttributes.setString(BbSessionDef.FILE_SERVER_HASH, idHash);
  }

  @Override
  public String getBbFileOneTimeSessionIdMd5()
  {
    return _bbAttributes.getString(BbSessionDef.FILE_ONE_TIME_HASH);
  }

  public void setBbFileOneTimeSessionIdMd5(String idHash)
  {
    _bbAttributes.setString(BbSessionDef.FILE_ONE_TIME_HASH, idHash);
  }

  /**
   * @see blackboard.platform.session.BbSession#getBbSessionFlags()
   * @deprecated always returns null. Use {@link #getBbSessionFlagsEx} instead.
   */
  @Override
  @Deprecated
  public Integer getBbSessionFlags()
  {
    return null;
  }

  /**
   * @see blackboard.platform.session.BbSession#getBbSessionFlagsEx()
   */
  @Override
  public SessionFlag getBbSessionFlagsEx()
  {
    // Converts the raw stored integer back into a SessionFlag.
    return SessionFlag.getFlagByValue(_bbAttributes.getInteger(BbSessionDef.FLAGS));
  }

  /**
   * @param sessionFlagIntValue
   * @see SessionFlag#getIntValue
   */
  public void setBbSessionFlags(Integer sessionFlagIntValue) throws IllegalArgumentException
  {
    // Stores the integer as given; it is only interpreted when read through getBbSessionFlagsEx.
    _bbAttributes.setInteger(BbSessionDef.FLAGS, sessionFlagIntValue);
  }

  /**
   * @return Returns the fingerprint.
   */
  public String getFingerprint()
  {
    return _bbAttributes.getString(BbSessionDef.FINGERPRINT);
  }

  /**
   * @param fingerPrint The fingerprint to set.
   */
  public void setFingerprint(String fingerPrint)
  {
    _bbAttributes.setString(BbSessionDef.FINGERPRINT, fingerPrint);
  }

  /**
   * @see blackboard.platform.session.BbSession#encodeSessionContext(String)
   */
  @Override
  public String encodeSessionContext(String url)
  {
    return Resolver.getDefaultResolver().resolve(url, false, true);
  }

  /**
   * @see blackboard.platform.session.BbSession#encodeTemplateUrl(javax.servlet.http.HttpServletRequest, String)
   */
  @Override
  public String encodeTemplateUrl(HttpServletRequest request, String url)
  {
    // The request is ignored; the result is the same as encodeSessionContext.
    return encodeSessionContext(url);
  }

  @Override
  public String encodeNavigationItemURL(HttpServletRequest request, String url)
  {
    // The request is ignored here as well.
    return encodeSessionContext(url);
  }

  @Deprecated
  @Override
  public File getSessionDirectory() throws FileSystemException
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    // The file manager registered for this data type is cast to SessionFileManager.
    SessionFileManager mgr = (SessionFileManager) fss.getFileManager(DATA_TYPE);
    File sessionDirectory = mgr.getRootDirectory(getId());
    // Creates the directory if needed, so callers receive a path that exists.
    FileUtilEx.mkdirs(sessionDirectory);
    return sessionDirectory;
  }

  @Override
  public String getWebSessionDirectory() throws FileSystemException
  {
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    SessionFileManager mgr = (SessionFileManager) fss.getFileManager(DATA_TYPE);
    // The web path is derived from the whole session object, not just its id.
    return mgr.getWebRootDirectory(this);
  }

  @Override
  public ResourceFolder getSessionFolder() throws PersistenceException
  {
    return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().getSessionFolder(this);
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.session.BbSession#getUserId()
   */
  @Override
  public Id getUserId()
  {
    return _bbAttributes.getSafeId(BbSessionDef.USER_ID);
  }
  
  /* (non-Javadoc)
   * @see blackboard.platform.session.BbSession#getUserName()
   */
  @Override
  public String getUserName()
  {
    return _bbAttributes.getSafeString(BbSessionDef.USER_NAME);
  }

  /**
   * @param user
   */
  public void setUser(User user)
  {
    // A null user clears the batch uid and name and sets the id to Id.UNSET_ID. This keeps the
    // four user attributes consistent with isAuthenticated.
    _bbAttributes.setString(BbSessionDef.BATCH_UID, (null == user) ? null : user.getBatchUid());
    _bbAttributes.setString(BbSessionDef.USER_NAME, (null == user) ? null : user.getUserName());
    _bbAttributes.setId(BbSessionDef.USER_ID, (null == user) ? Id.UNSET_ID : user.getId());
    _bbAttributes.setBbObject(BbSessionDef.USER, user);
  }

  /**
   * The cached user could be null.
   * 
   * @return the cached BbObject of the user.
   */
  public User getCachedUser()
  {
    // Null after construction or after setUser(null).
    return (User) _bbAttributes.getBbObject(BbSessionDef.USER);
  }

  /**
   * @return boolean true or false stating whether the current user is logged in and authenticated.
   */
  @Override
  public boolean isAuthenticated()
  {
    // Authentication is judged only by whether setUser left a set user id.
    return getUserId().isSet();
  }

  /**
   * @see blackboard.platform.session.BbSession#lookupUserContext(HttpServletRequest)
   */
  @Override
  public UserContext lookupUserContext(HttpServletRequest request)
  {
    // The same RequestContextImpl serves as both user and course context. It is null until
    // setContext runs.
    return _context;
  }

  /**
   * @see blackboard.platform.session.BbSession#lookupCourseContext(HttpServletRequest)
   */
  @Override
  public CourseContext lookupCourseContext(HttpServletRequest request)
  {
    return _context;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.session.BbSession#getGlobalKey(java.lang.String)
   */
  @Override
  public String getGlobalKey(String key)
  {
    // The value lives in the session manager, not in this object's attributes, so every read goes
    // back to the manager.
    return BbSessionManagerServiceExFactory.getInstance().loadKey(this, key);
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.session.BbSession#setGlobalKey(java.lang.String, java.lang.String)
   */
  @Override
  public void setGlobalKey(String key, String value)
  {
    // The argument order here differs from removeKey and the object methods: the key and value
    // come first and the session comes last.
    BbSessionManagerServiceExFactory.getInstance().storeKey(key, value, this);
  }

  @Override
  public void removeGlobalKey(String key)
  {
    BbSessionManagerServiceExFactory.getInstance().removeKey(this, key);
  }

  @Override
  public Object getGlobalObject(String key)
  {
    // Objects are kept by the manager separately from the string keys.
    return BbSessionManagerServiceExFactory.getInstance().loadObject(this, key);
  }

  @Override
  public void setGlobalObject(String key, Object value)
  {
    BbSessionManagerServiceExFactory.getInstance().storeObject(this, key, value);
  }

  @Override
  public void removeGlobalObject(String key)
  {
    BbSessionManagerServiceExFactory.getInstance().removeObject(this, key);
  }

  @Override
  public long getLastAccessTimeMillis()
  {
    Calendar cal = _bbAttributes.getCalendar(BbSessionDef.TIMESTAMP);
    if (null != cal)
    {
      return cal.getTimeInMillis();
    }
    // Returns -1 when no timestamp is stored, as on a freshly built session.
    return -1;
  }

  public void setLastAccessTimeMillis(long milliSeconds)
  {
    // Only the millisecond instant matters, since getLastAccessTimeMillis reads it back through
    // getTimeInMillis.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(milliSeconds);
    _bbAttributes.setCalendar(BbSessionDef.TIMESTAMP, cal);
  }

  void setContext(RequestContextImpl ctx)
  {
    _context = ctx;
    // Links both ways, so the context can reach this session.
    _context.setBbSession(this);
  }

  private RequestContextImpl _context;

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Comparing with getClass means an instance of a subclass is never equal to a plain
    // BbSessionImpl.
    if ((null == o) || (getClass() != o.getClass()))
    {
      return false;
    }

    BbSessionImpl that = (BbSessionImpl) o;

    // Equality rests only on the Id, so two separately loaded objects for the same session compare
    // equal.
    return new EqualsBuilder().append(getId(), that.getId()).isEquals();
  }

  @Override
  public int hashCode()
  {
    // Hashes the same Id that equals compares, which keeps the two consistent.
    return new HashCodeBuilder().append(getId()).toHashCode();
  }

}
