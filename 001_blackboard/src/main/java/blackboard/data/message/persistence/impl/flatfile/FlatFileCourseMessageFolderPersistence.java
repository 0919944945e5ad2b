package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.message.MessageFolder;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * A flat-file folder is the directory of its name in the box's directory.
 */
public class FlatFileCourseMessageFolderPersistence implements CourseMessageFolderPersistence
{
  /**
   * @return the folder's directory, created when missing
   */
  @Override
  public File getFolderImpl(MessageFolder folder)
  {
    // The directory is created on every lookup, so a folder whose directory is gone comes back
    // empty.
    File dir = new File(FlatFileMessageBoxPersistence.getMessageBoxDirectory(folder.getMessageBox()), folder.getName());
    FileUtilEx.mkdirs(dir);
    return dir;
  }
}
