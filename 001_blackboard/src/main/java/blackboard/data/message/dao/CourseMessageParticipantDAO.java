package blackboard.data.message.dao;

import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * DAO of the course messages in users' boxes (course_msg_participant): folder and read state per
 * user and message.
 */
public class CourseMessageParticipantDAO extends SimpleDAO<CourseMessageParticipant>
{
  /**
   * The constructor is private, so get() is the only way to obtain this DAO.
   */
  private CourseMessageParticipantDAO()
  {
    super(CourseMessageParticipant.class);
  }

  /**
   * Each call builds a new DAO; no instance is shared between callers.
   */
  public static CourseMessageParticipantDAO get()
  {
    return new CourseMessageParticipantDAO();
  }

  public DbObjectMap getMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * Stores the read state of the message for the owner of the message's box, in the message's
   * folder.
   */
  public void updateHasBeenReadFlag(Message message, boolean isRead) throws PersistenceRuntimeException
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "message/participant/update.read.flag");
    // The flag is stored for the owner of the message's box, not for the sender, so each copy
    // keeps its own read state.
    query.setValue("read", isRead);
    query.setValue("courseMessageId", message.getId());
    query.setValue("userId", message.getBox().getOwner().getId());
    // The folder values come from the message's current folder, the same way
    // deleteByMessageIdAndUserIdAndFolderId fills them.
    populateFolderQueryValues(query, message.getFolder().getIsSystemFolder(), message.getFolder().getName());
    getDAOSupport().execute(query);
    // The in-memory flag changes only after the update has run, so a failing update leaves the
    // message as it was.
    message.setHasBeenRead(isRead);
  }

  /**
   * @return the user's row of the message in the folder, or null when there is none
   */
  public CourseMessageParticipant loadByMessageIdAndUserIdAndFolderId(Id messageId, Id userId, Id folderId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getMap());
    query.addWhere("courseMessageId", messageId);
    query.addWhere("userId", userId);
    query.addWhere("courseMessageFolderId", folderId);
    try
    {
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      // A missing row is a normal outcome here, so it is returned as null rather than thrown.
      return null;
    }
  }

  /**
   * Deletes the user's row of the message in the folder.
   *
   * @param folderName the folder's name: "inbox"/"sent" for a system folder, else the personal
   *          folder's id
   */
  public void deleteByMessageIdAndUserIdAndFolderId(Id messageId, Id userId, String folderName, boolean isSystemFolder)
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "message/participant/delete.by.message.user.folder");
    query.setValue("courseMessageId", messageId);
    query.setValue("userId", userId);
    populateFolderQueryValues(query, isSystemFolder, folderName);
    getDAOSupport().execute(query);
  }

  /**
   * Sets the values that pick the current folder of a folder query: the system label of the inbox
   * or sent folder ("message.inbox", "message.sent"), or the key of a personal folder.
   *
   * @param folderId "inbox"/"sent" for a system folder, else the personal folder's id
   */
  public static void populateFolderQueryValues(ExternalModificationQuery query, boolean isSystemFolder, String folderId)
  {
    // This is set in both branches because it tells the query which of the two values below it
    // receives.
    query.setVariable("isCurrentSystemFolder", isSystemFolder);
    if (isSystemFolder)
    {
      // Any name that does not map to the inbox gets the sent label, so only the two system
      // folders should reach this branch.
      String label = MessageBox.FolderType.Inbox.equals(MessageBox.FolderType.getByDirectoryName(folderId))
                     ? "message.inbox" : "message.sent";
      query.setValue("currentSystemLabel", new StringWrapper(label, false));
    }
    else
    {
      try
      {
        // The name must be the external form of a course_msg_folder key; a malformed string fails
        // in Id.generateId.
        query.setValue("currentFolderId", Id.generateId(CourseMessageFolder.DATA_TYPE, folderId));
      }
      catch (PersistenceException e)
      {
        // The error is rethrown unchecked so that callers such as updateHasBeenReadFlag need not
        // declare PersistenceException.
        throw new PersistenceRuntimeException(e);
      }
    }
  }
}
