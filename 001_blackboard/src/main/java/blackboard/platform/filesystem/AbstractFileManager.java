package blackboard.platform.filesystem;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.platform.intl.BundleManagerFactory;

import java.io.File;

/**
 * Base class of the file managers: message lookup and access to the course file layout that most
 * managers build on.
 */
public abstract class AbstractFileManager implements FileManager
{
  /**
   * Looks a message up in the "platform" bundle.
   *
   * @param key message key
   * @return the localized message
   */
  protected static String buildMessage(String key)
  {
    // The bundle is looked up on every call.
    return BundleManagerFactory.getInstance().getBundle("platform").getString(key);
  }

  /**
   * Managers that keep no directory per object (users, gradebook) do not override this.
   *
   * @throws FileSystemException always, naming the manager
   */
  @Override
  public File getRootDirectory(Id id) throws FileSystemException
  {
    // getClass() gives the runtime class, so the message names the subclass that did not override.
    throw new FileSystemException(getClass().getName() + " keeps no root directory per object");
  }

  /**
   * Managers that keep no directory per object (users, gradebook) do not override this.
   *
   * @throws FileSystemException always, naming the manager
   */
  @Override
  public String getWebRootDirectory(Id id) throws FileSystemException
  {
    throw new FileSystemException(getClass().getName() + " keeps no web root directory per object");
  }

  /**
   * @return the file manager registered for courses
   */
  protected CourseFileManager getCourseFileManager()
  {
    // Looked up on each call and not kept.
    return FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
  }

  /**
   * Loads the course with the given id.
   *
   * @param courseId course id
   * @return the course
   * @throws FileSystemException if the course cannot be loaded
   */
  protected Course getCourseObject(Id courseId) throws FileSystemException
  {
    try
    {
      // Any exception, runtime ones included, becomes a FileSystemException with the original as
      // cause.
      return CourseDbLoader.Default.getInstance().loadById(courseId);
    }
    catch (Exception e)
    {
      throw new FileSystemException(buildMessage("filesys.err.dir.course"), e);
    }
  }
}
