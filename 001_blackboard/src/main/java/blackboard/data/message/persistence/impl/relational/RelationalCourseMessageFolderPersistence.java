package blackboard.data.message.persistence.impl.relational;

import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.dao.CourseMessageFolderDAO;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.persistence.CourseMessageFolderPersistence;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;

/**
 * A relational folder is its course_msg_folder row: the shared inbox or sent row for the system
 * folders, the row whose key is the folder's name for a personal folder.
 */
public class RelationalCourseMessageFolderPersistence implements CourseMessageFolderPersistence
{
  @Override
  public CourseMessageFolder getFolderImpl(MessageFolder folder)
  {
    // System folders share one row across all boxes. The inbox name selects the inbox row; any
    // other system folder gets the sent row.
    if (folder.getIsSystemFolder())
    {
      return MessageBox.FolderType.Inbox.getDirectoryName().equals(folder.getName())
             ? InboxAndSentFolderLookup.getInboxFolder() : InboxAndSentFolderLookup.getSentFolder();
    }
    try
    {
      // A personal folder's name is its row key as a string.
      return CourseMessageFolderDAO.get().loadById(Id.generateId(CourseMessageFolder.DATA_TYPE, folder.getName()));
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException("No personal folder " + folder.getName(), e);
    }
  }
}
