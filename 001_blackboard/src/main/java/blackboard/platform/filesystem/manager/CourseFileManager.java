package blackboard.platform.filesystem.manager;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * Concrete subclass of AbstractFileManager which manages the course directories of the file
 * structure:
 * <pre><code>
 * [vi data dir]/courses/1/[course id]/
 * </code></pre>
 */
public class CourseFileManager extends AbstractFileManager
{
  /**
   * Name of the directory under the VI data directory that holds all courses.
   */
  public static final String COURSES_DIR = "courses";

  /**
   * Name of the single bucket directory between the courses root and the course directories.
   */
  public static final String BUCKET_DIR = "1";

  /**
   * Name of the flat-file messaging directory under a course directory.
   */
  public static final String MESSAGING_DIR = "messaging";

  /**
   * @return the directory that holds all course directories, created if missing
   */
  public File getRootDirectory() throws FileSystemException
  {
    // The courses root is created on every call; the course directories below it are not.
    File dir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), COURSES_DIR);
    FileUtilEx.mkdirs(dir);
    return dir;
  }

  /**
   * @param courseId the course's batch id (Course.getCourseId())
   * @return the course directory; not created here
   */
  public File getRootDirectory(String courseId) throws FileSystemException
  {
    // An empty id would otherwise resolve to the bucket directory that all courses share.
    if (courseId == null || courseId.length() == 0)
    {
      throw new FileSystemException("Invalid Course Id:" + courseId);
    }
    // Gives "[vi data dir]/courses/1/ABC101" for the course id "ABC101".
    return new File(new File(getRootDirectory(), BUCKET_DIR), courseId);
  }

  /**
   * @return the directory of the given course; not created here
   */
  public File getRootDirectory(Course course) throws FileSystemException
  {
    return getRootDirectory(course.getCourseId());
  }

  /**
   * @param courseId primary key of the course
   * @return the directory of the course; not created here
   */
  @Override
  public File getRootDirectory(Id courseId) throws FileSystemException
  {
    return getRootDirectory(getCourseObject(courseId));
  }

  /**
   * @return the web path of the course, "/courses/1/[course id]/"
   */
  public String getWebRootDirectory(Course course) throws FileSystemException
  {
    return getWebRootDirectory(course.getCourseId());
  }

  /**
   * @param courseId the course's batch id (Course.getCourseId())
   * @return the web path of the course, "/courses/1/[course id]/"
   */
  public String getWebRootDirectory(String courseId)
  {
    // Pure string building: nothing is loaded or checked, so a null id gives "/courses/1/null/".
    return '/' + COURSES_DIR + '/' + BUCKET_DIR + '/' + courseId + '/';
  }

  @Override
  public String getWebRootDirectory(Id courseId) throws FileSystemException
  {
    return getWebRootDirectory(getCourseObject(courseId));
  }

  /**
   * @return the web path of the course's flat-file messaging directory, with a trailing slash
   */
  public String getWebMessagingDirectory(Id courseId) throws FileSystemException
  {
    // This courseId is the primary key, so the course is loaded first.
    return getWebRootDirectory(courseId) + MESSAGING_DIR + '/';
  }

  /**
   * @param courseId the course's batch id (Course.getCourseId())
   * @return the course's flat-file messaging directory, "[course root]/messaging"; not created here
   */
  public File getMessagingDirectory(String courseId) throws FileSystemException
  {
    // An invalid id throws from getRootDirectory before any path is built.
    return new File(getRootDirectory(courseId), MESSAGING_DIR);
  }
}
