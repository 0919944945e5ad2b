package blackboard.platform.filesystem.manager;

import blackboard.persist.Id;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;

import java.io.File;

/**
 * Files of the discussion board: each post's attachments live in a folder of its own under the
 * course's "discussionboard" folder.
 */
public class DiscussionBoardFileManager extends AbstractFileManager
{
  public static final String DISCUSSION_BOARD_DIR = "discussionboard";

  /** The folder of the course's discussion board files. Only builds the File. */
  @Override
  public File getRootDirectory( Id crsId ) throws FileSystemException
  {
    try
    {
      // Gives "[course dir]/discussionboard"; the course is loaded by its primary key.
      return new File( getCourseFileManager().getRootDirectory( getCourseObject( crsId ) ), DISCUSSION_BOARD_DIR );
    }
    catch ( Exception e )
    {
      // Any failure, including loading the course, surfaces as a FileSystemException.
      throw new FileSystemException( "Failed to build root dir for the discussion board", e );
    }
  }

  /** The folder of one post's attachments. Only builds the File. */
  public File getRootDirectory( Id crsId, Id messageId ) throws FileSystemException
  {
    // The post's folder is named by its external id, e.g. "[course dir]/discussionboard/_7_1".
    return new File( getRootDirectory( crsId ), messageId.toExternalString() );
  }
}
