package blackboard.platform.filesystem.manager;

import blackboard.base.NestedRuntimeException;
import blackboard.platform.filesystem.AbstractFileManager;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.util.FileUtilEx;

import java.io.File;

/**
 * File manager of the collaboration sessions (data type CollabSession): the documents they share,
 * such as the locale jars made for custom language packs, lie in one folder of the virtual
 * installation's data folder.
 */
public class CollaborationFileManager extends AbstractFileManager
{
  /** Folder under the VI data folder that holds the collaboration documents. */
  public static final String COLLAB_DOC_FOLDER = "collab";

  /**
   * @return the folder of the collaboration documents, made when missing
   */
  public File getCollabDocDirectory()
  {
    try
    {
      // The folder is created on every call, so it always exists when returned.
      File dir = new File(FileSystemServiceFactory.getInstance().getVIDataDirectory(), COLLAB_DOC_FOLDER);
      FileUtilEx.mkdirs(dir);
      return dir;
    }
    catch (FileSystemException e)
    {
      // Rethrown unchecked because this getter declares no checked exception; the cause keeps the
      // original failure.
      throw new NestedRuntimeException(buildMessage("filesys.err.dir.module"), e);
    }
  }
}
