package blackboard.servlet.data;

import blackboard.base.NestedRuntimeException;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.platform.context.Context;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseContentFileManager;

import javax.servlet.http.HttpServletRequest;

/**
 * The folder of a course content item ([course dir]/content/[content id]/), where the files embedded
 * in the item's text are kept and from where they are served.
 */
public class ContentFileLocation extends FileLocation
{
  private final String _directory;
  private final String _urlStub;

  /**
   * @param content the content item
   * @param ctx the current context; its course is the item's course
   * @param request the current request
   */
  public ContentFileLocation(Content content, Context ctx, HttpServletRequest request)
  {
    // The course is taken from the context, not from the content item, so the context must belong
    // to the item's course.
    Course course = ctx.getCourse();
    try
    {
      // Assumes the manager registered for Content.DATA_TYPE is a CourseContentFileManager; any
      // other type fails here with a ClassCastException.
      CourseContentFileManager mgr = (CourseContentFileManager) FileSystemServiceFactory.getInstance()
          .getFileManager(Content.DATA_TYPE);
      // Both paths are computed once, when the object is built.
      _directory = mgr.getRootDirectory(course, content.getId()).getAbsolutePath();
      _urlStub = mgr.getWebRootDirectory(course, content.getId());
    }
    catch (FileSystemException e)
    {
      // Wraps the checked exception, so a failure means no instance exists at all.
      throw new NestedRuntimeException(e);
    }
  }

  @Override
  public String getEmbeddedFileDirectory()
  {
    return _directory;
  }

  /**
   * Content items keep their embedded files in the course directory, not in the content system.
   */
  @Override
  public String getCSLocationForEmbeddedLocalFiles()
  {
    return null;
  }

  @Override
  public String getFileUrlStub()
  {
    return _urlStub;
  }
}
