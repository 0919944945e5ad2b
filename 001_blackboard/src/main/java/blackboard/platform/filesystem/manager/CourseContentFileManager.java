package blackboard.platform.filesystem.manager;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Concrete subclass of AbstractFileManager which manages the files of course content items:
 * <pre><code>
 * [course dir]/content/[content id]/
 * </code></pre>
 */
public class CourseContentFileManager extends AbstractFileManager
{
  /**
   * Name of the directory under a course directory that holds the content item directories.
   */
  public static final String CONTENT_DIR = "content";

  /**
   * @return the directory of the content item in the course; not created here
   */
  public File getRootDirectory(Course course, Id contentId) throws FileSystemException
  {
    // Gives "[course dir]/content/_12_1" for a content id whose external form is "_12_1".
    File contentRoot = new File(getCourseFileManager().getRootDirectory(course), CONTENT_DIR);
    return new File(contentRoot, contentId.toExternalString());
  }

  /**
   * @return the directory of the content item in the course; not created here
   */
  public File getRootDirectory(Id courseId, Id contentId) throws FileSystemException
  {
    return getRootDirectory(getCourseObject(courseId), contentId);
  }

  /**
   * @param contentId id of the content item; its course is loaded
   */
  @Override
  public File getRootDirectory(Id contentId) throws FileSystemException
  {
    // Loads the content item for its course id, then the course: two loads per call.
    return getRootDirectory(loadContent(contentId).getCourseId(), contentId);
  }

  /**
   * @return the web path of the content item, with a trailing slash
   */
  public String getWebRootDirectory(Course course, Id contentId) throws FileSystemException
  {
    // The course's web path already ends with '/', e.g. "/courses/1/ABC101/" gives
    // "/courses/1/ABC101/content/_12_1/".
    return getCourseFileManager().getWebRootDirectory(course) + CONTENT_DIR + '/' + contentId.toExternalString() + '/';
  }

  /**
   * @return the web path of the content item, with a trailing slash
   */
  public String getWebRootDirectory(Id courseId, Id contentId) throws FileSystemException
  {
    return getWebRootDirectory(getCourseObject(courseId), contentId);
  }

  @Override
  public String getWebRootDirectory(Id contentId) throws FileSystemException
  {
    return getWebRootDirectory(loadContent(contentId).getCourseId(), contentId);
  }

  private Content loadContent(Id contentId) throws FileSystemException
  {
    try
    {
      return ContentDbLoader.Default.getInstance().loadById(contentId);
    }
    catch (Exception e)
    {
      // Any loader failure, including an unknown id, becomes a FileSystemException with this
      // message.
      throw new FileSystemException(buildMessage("filesys.err.dir.content"), e);
    }
  }

  /**
   * @param courseId the course's external id ("_1_1")
   * @return the web path of the content item's folder, ending with '/'
   * @throws IllegalStateException when the course's folder cannot be found
   */
  public String getWebRootDirectory(String courseId, Id contentId)
  {
    try
    {
      // The external string is turned into a Course id; a failure there or in the loads is caught
      // below.
      return getWebRootDirectory(Id.generateId(Course.DATA_TYPE, courseId), contentId);
    }
    catch (FileSystemException | blackboard.persist.PersistenceException e)
    {
      // Checked failures become unchecked so callers of this overload need no throws clause.
      throw new IllegalStateException("No content folder of course " + courseId, e);
    }
  }
}
