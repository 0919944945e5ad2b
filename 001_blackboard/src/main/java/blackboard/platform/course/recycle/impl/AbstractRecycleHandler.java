package blackboard.platform.course.recycle.impl;

import blackboard.data.course.Course;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemService;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Base of the handlers that clear one component of a course. A handler throws a runtime exception
 * when it fails; the recycler turns it into an error.
 */
public abstract class AbstractRecycleHandler
{
  protected final Course _course;

  protected AbstractRecycleHandler( Course course )
  {
    _course = course;
  }

  /**
   * Clears the component.
   */
  public abstract void execute();

  /**
   * Moves a folder of the course's file area into the recycle bin (where RecycleBinCleanupTask
   * removes it later). Nothing happens when the folder does not exist.
   *
   * @param dirName the folder's name under the course's root folder
   */
  protected void recycleDir( String dirName ) throws FileSystemException, IOException
  {
    // The course's root folder comes from the course file manager, and the recycle folder comes
    // from the file system service.
    FileSystemService fss = FileSystemServiceFactory.getInstance();
    CourseFileManager fileManager = (CourseFileManager) fss.getFileManager( Course.DATA_TYPE );
    File dir = new File( fileManager.getRootDirectory( _course ), dirName );
    // A missing folder, or a plain file with that name, leaves everything as it is and raises no
    // error.
    if ( !dir.isDirectory() )
    {
      return;
    }
    File recycleDir = fss.getRecycleDirectory( dir );
    // listFiles gives null when the folder cannot be read, and then the loop is skipped.
    File[] children = dir.listFiles();
    if ( children != null )
    {
      for ( File child : children )
      {
        // The child keeps its name in the recycle folder, so an entry left there by an earlier run
        // would collide.
        File target = new File( recycleDir, child.getName() );
        // The old entry is removed first because moveToDirectory fails when the destination
        // already exists.
        FileUtils.deleteQuietly( target );
        // true creates the recycle folder if it is missing.
        FileUtils.moveToDirectory( child, recycleDir, true );
      }
    }
    // Only the emptied folder itself is left; a failure here is thrown as an IOException.
    FileUtils.deleteDirectory( dir );
  }
}
