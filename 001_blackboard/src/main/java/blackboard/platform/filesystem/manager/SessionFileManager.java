package blackboard.platform.filesystem.manager;

import blackboard.base.NestedRuntimeException;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.contentsystem.service.ResourceUtil;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.UnsetContextException;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.SessionFolderUtil;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.impl.SessionDAO;
import blackboard.util.FileUtilEx;
import blackboard.util.StringUtil;

import java.io.File;

/**
 * The SessionFileManager will create and return a File object to all the directories within the Session.
 */
@PublicAPI
public class SessionFileManager extends AbstractFileManager
{
  /**
   * Name of the folder, relative to the session web root, used for anonymous resources.
   */
  public static final String ANONYMOUS_ROOT = "anonymous";

  /**
   * Use getWebRootDirectory(BbSession) and pass in the session object.
   * <p>
   * Retrieves a module's root directory. The name of the root directory is converted to the internal name.
   * </p>
   * 
   * @param session
   *          Session ID object
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   */
  @Override
  @Deprecated
  public File getRootDirectory(Id session) throws FileSystemException
  {
    try
    {
      // Creates the session folder if it does not exist. Any failure, including a null session, is
      // reported as a module directory error.
      File root = getRootDirectory();
      root = new File(root, getSessionPath(session));
      FileUtilEx.mkdirs(root);
      return root;
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * The drive/sessions folder is file(X) of the hash of the session id / session
   * 
   * @param session
   * @return
   */
  private String getSessionPath(Id session)
  {
    // The hash of the session id spreads session folders across subdirectories. A '/' separator is
    // used here even though the result becomes a File path.
    return new StringBuilder().append(FileUtilEx.buildDirectoryHash(session)).append('/').append("session").toString();
  }

  @Override
  public String getWebRootDirectory(Id sessionId) throws FileSystemException
  {
    try
    {

      // This costs one database load per call. Any load failure, or a missing session, ends up as
      // a FileSystemException.
      BbSession sessionObj = SessionDAO.Factory.getInstance().loadById(sessionId);
      return getWebRootDirectory(sessionObj);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * Retrieves session's web directory. The data directory of the module (server's relative path) is converted to web path.
   */
  public String getWebRootDirectory(BbSession sessionObj) throws FileSystemException
  {
    try
    {
      return SessionFolderUtil.getWebFolderPath(sessionObj);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }

  /**
   * NOTE: This should never be used, look at the 2 methods above that require the BbSession session object.
   * 
   * The location of: /internal/sessions will be returned, instead of /internal/sessions/x/session <br>
   * <br>
   * Retrieves session's root directory. The name of the root directory is converted to the internal name.
   * 
   * @exception FileSystemException
   *              thrown if there is an error while retrieving the directory
   * 
   */
  @Deprecated
  public File getRootDirectory() throws FileSystemException
  {
    File fSessionDir;
    try
    {
      // Created under the VI data directory if it is absent. This is the shared parent of all
      // session folders.
      fSessionDir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), "sessions");

      FileUtilEx.mkdirs(fSessionDir);
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.session");
      throw new FileSystemException(errMsg, e);
    }

    return fSessionDir;
  }

  /**
   * Returns the common web root of the sessions folder, not the folder of a specific session.
   */
  public String getWebRootDirectory()
  {
    return SessionFolderUtil.SESSION_WEB_ROOT;
  }

  /**
   * Takes a relative location, like: mycontent/embedded/dang_image.png and builds the correct web location.
   * 
   * @param relativeLocation
   * @return
   */
  public String getWebResourceLocation(String relativeLocation)
  {
    try
    {
      // Needs a context with a session. When no context is set, the failure is rethrown unchecked
      // together with the location.
      return ResourceUtil.normalizeResourceLocation(getWebRootDirectory(ContextManagerFactory.getInstance().getContext().getSession()), relativeLocation);
    }
    catch (FileSystemException | UnsetContextException e)
    {
      String msg = String.format("Failure getting web location for [%s]", relativeLocation);
      throw new NestedRuntimeException(msg, e);
    }
  }

  /**
   * Removes the session part from the file path. If this location does not contain the session part then the path is returned unchanged. If the session path
   * is the root then "" is returned.
   * 
   * @param location
   * @return
   */
  public String stripSessionFromPath(String location)
  {
    String returnPath = location;
    // Null and empty input are returned unchanged.
    if (StringUtil.isEmpty(location))
    {
      return location;
    }
    try
    {
      String root = getWebRootDirectory(ContextManagerFactory.getInstance().getContext().getSession());
      // The root may appear anywhere in the location, not only at its start. Everything up to and
      // including the root is dropped. Example: "x<root>a/b.png" becomes "a/b.png".
      int pos = location.indexOf(root);
      if (pos < 0)
      {
        return location;
      }
      returnPath = location.substring(pos + root.length());
    }
    catch (FileSystemException | UnsetContextException e)
    {
      throw new NestedRuntimeException(e);
    }
    catch (StringIndexOutOfBoundsException sib)
    {
      returnPath = "";
    }
    return returnPath;
  }

  /**
   * Returns the web location of the anonymous folder of the current session.
   * 
   * @return
   */
  public String getUnprotectedWebRootDirectory()
  {
    return getWebResourceLocation(ANONYMOUS_ROOT);
  }

  /**
   * Checks if the session directory exists. The name of the root directory is converted to the internal name.
   * 
   * @param session
   *          Session identifier
   * @return boolean directory exist or not
   * @exception FileSystemException
   *              thrown if there is an error while checking the directory
   */
  @Deprecated
  public boolean isSessionDirExist(Id session) throws FileSystemException
  {
    try
    {
      File root = getRootDirectory();
      // Only checks whether the folder exists; unlike getRootDirectory(Id), it does not create it.
      File sessionDir = new File(root, getSessionPath(session));
      return sessionDir.exists();
    }
    catch (Exception e)
    {
      String errMsg = buildMessage("filesys.err.dir.module");
      throw new FileSystemException(errMsg, e);
    }
  }
}
