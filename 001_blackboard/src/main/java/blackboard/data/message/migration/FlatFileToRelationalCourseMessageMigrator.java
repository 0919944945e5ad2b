package blackboard.data.message.migration;

import blackboard.base.InitializationException;
import blackboard.data.BbFile;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageFolder;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.dao.ConversationMetadataDAO;
import blackboard.data.message.dao.CourseMessageDAO;
import blackboard.data.message.dao.CourseMessageFolderDAO;
import blackboard.data.message.dao.CourseMessageParticipantDAO;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.domain.CourseMessageFolder;
import blackboard.data.message.domain.CourseMessageParticipant;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.message.persistence.impl.flatfile.FlatFileConversationPersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFileCourseMessagePersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFileMessageBoxPersistence;
import blackboard.data.message.persistence.impl.flatfile.FlatFilePersistenceFactory;
import blackboard.data.message.persistence.impl.relational.InboxAndSentFolderLookup;
import blackboard.data.message.persistence.impl.relational.RelationalCourseMessageAttachmentPersistence;
import blackboard.data.registry.CourseRegistryUtil;
import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.db.DatabaseTransaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.user.UserDbLoader;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Moves the flat-file course messages of one course into the relational store. Each message
 * (one UUID, with a header file in every box that holds it) becomes one course_msg row, each box
 * copy a course_msg_participant row in the matching folder with the copy's read state; each
 * flat-file conversation becomes a course_msg_conversation row, each personal folder a
 * course_msg_folder row of its user. Afterwards the course reads its messages relationally and the
 * flat-file users directory is renamed aside ("users.migrated"), so a second run finds nothing to
 * move. The rows of a course are written in one transaction: when a message cannot be moved (its
 * sender no longer exists, its attachment cannot be stored), nothing of the course is kept, the
 * course stays in flat-file mode and the error ends the task.
 */
public class FlatFileToRelationalCourseMessageMigrator
{
  /** Name the migrated flat-file users directory gets. */
  public static final String MIGRATED_DIR_NAME = "users.migrated";

  /**
   * Maps each flat-file message UUID to its course_msg key across all boxes, so the sender's and
   * the recipients' copies share one row. The map lives as long as this instance.
   */
  private final Map<String, Id> _messageIds = new HashMap<>();
  /**
   * Maps each flat-file conversation id to its course_msg_conversation key, with the same scope as
   * _messageIds.
   */
  private final Map<String, Id> _conversationIds = new HashMap<>();

  /**
   * @param courseId the course's batch id (Course.getCourseId())
   */
  public void migrate(String courseId) throws PersistenceException, ValidationException
  {
    Course course = CourseDbLoader.Default.getInstance().loadByCourseId(courseId);
    try
    {
      // If flagging fails, nothing has been read yet and the finally block below is not reached.
      CourseMessageMigrationRegistration.setMigrationInProgressForCourse(course.getId());
    }
    catch (IOException e)
    {
      throw new PersistenceException("Failed to flag the course " + courseId + " as migrating", e);
    }
    try
    {
      List<File> usersDirs = new FlatFileCourseMessageRootUsersDirectories().loadCourseMessageUserRootDirectories(courseId);
      // An array is used because the anonymous transaction cannot assign to a captured local
      // variable.
      int[] count = { 0 };
      // One transaction for the course: a message that cannot be moved rolls the whole course back,
      // and the course keeps reading its flat files.
      ConnectionManager.getDefaultInstance().performTransaction(
          new DatabaseTransaction("FlatFileToRelationalCourseMessageMigrator.migrate")
          {
            @Override
            public void run(Connection con) throws PersistenceException, ValidationException
            {
              for (File usersDir : usersDirs)
              {
                // listFiles gives null when the directory cannot be read; such a directory is
                // skipped.
                File[] userDirs = usersDir.listFiles(File::isDirectory);
                if (null != userDirs)
                {
                  for (File userDir : userDirs)
                  {
                    count[0] += migrateBox(course, userDir);
                  }
                }
              }
              // The mode switch runs inside the transaction, so it commits with the rows or not at
              // all.
              CourseRegistryUtil.setString(course.getId(), PersistenceFactoryBuilder.MODE_KEY,
                                           PersistenceFactoryBuilder.MODE_RELATIONAL);
            }
          });
      // Renaming happens only after the commit. The rows are already stored by then, so a failed
      // rename is logged, not thrown.
      for (File usersDir : usersDirs)
      {
        if (!usersDir.renameTo(new File(usersDir.getParentFile(), MIGRATED_DIR_NAME)))
        {
          MigrationLogHelper.logError("Could not rename " + usersDir + " after migrating it");
        }
      }
      MigrationLogHelper.logInfo("Migrated " + count[0] + " message copies of course " + courseId);
    }
    finally
    {
      // The flag is cleared whether the migration committed or rolled back.
      CourseMessageMigrationRegistration.clearMigrationInProgressForCourse(course.getId());
    }
  }

  /**
   * @return the number of message copies moved from the box
   */
  private int migrateBox(Course course, File userDir) throws PersistenceException
  {
    User owner;
    try
    {
      // The box directory name is the external form of the owner's user key.
      owner = UserDbLoader.Default.getInstance().loadById(Id.generateId(User.DATA_TYPE, userDir.getName()));
    }
    catch (PersistenceException e)
    {
      // A box whose owner is gone is skipped without failing the course, unlike a message whose
      // sender is gone.
      MigrationLogHelper.logError("Skipping the message box " + userDir + ": no such user", e);
      return 0;
    }
    MessageBox box = new MessageBox(owner, course, new FlatFilePersistenceFactory());
    FlatFileCourseMessagePersistence messages = new FlatFileCourseMessagePersistence();
    int count = 0;
    List<MessageFolder> folders;
    try
    {
      folders = box.getFoldersList();
    }
    catch (MessageLoadingException e)
    {
      throw new PersistenceException("Failed to read the folders of " + userDir, e);
    }
    for (MessageFolder folder : folders)
    {
      // The conversation directory holds metadata files, not messages.
      if (FlatFileConversationPersistence.CONVERSATION_DIR_NAME.equals(folder.getName()))
      {
        continue;
      }
      // A personal folder gets its row here even when it holds no messages.
      CourseMessageFolder target = getTargetFolder(folder, course, owner);
      for (Message message : messages.loadMessages(folder, null).values())
      {
        try
        {
          Id courseMessageId = getCourseMessageId(course, box, message);
          CourseMessageParticipant participant = new CourseMessageParticipant();
          participant.setCourseMessageId(courseMessageId);
          participant.setUserId(owner.getId());
          participant.setCourseMessageFolderId(target.getId());
          participant.setRead(message.getHasBeenRead());
          CourseMessageParticipantDAO.get().persist(participant);
          count++;
        }
        catch (Exception e)
        {
          throw new PersistenceException("Failed to migrate message " + message.getMessageId() + " of " + userDir, e);
        }
      }
    }
    return count;
  }

  private static CourseMessageFolder getTargetFolder(MessageFolder folder, Course course, User owner)
  {
    switch (MessageBox.FolderType.getByDirectoryName(folder.getName()))
    {
      case Inbox:
        return InboxAndSentFolderLookup.getInboxFolder();
      case Sent:
        return InboxAndSentFolderLookup.getSentFolder();
      default:
        // A new row is made for each flat-file folder of each user; folders with equal labels are
        // not merged.
        CourseMessageFolder personal = new CourseMessageFolder();
        personal.setLabel(folder.getLabel());
        personal.setCourseId(course.getId());
        personal.setUserId(owner.getId());
        CourseMessageFolderDAO.get().persist(personal);
        return personal;
    }
  }

  /**
   * @return the course_msg key of the flat-file message, stored on its first copy
   */
  private Id getCourseMessageId(Course course, MessageBox box, Message message) throws Exception
  {
    // Later copies reuse the key, so the sender, conversation and attachment are taken from the
    // first copy seen.
    Id id = _messageIds.get(message.getMessageId());
    if (null != id)
    {
      return id;
    }
    if (null == message.getFrom())
    {
      // Throwing here fails the whole course rather than just this message.
      throw new KeyNotFoundException("The sender " + message.getPersistedMessage().getStrFrom() + " no longer exists");
    }
    String flatConversationId = message.getConversationId();
    if (null != flatConversationId)
    {
      // The relational conversation key is swapped in only while the CourseMessage is built from
      // the message.
      message.setConversationId(getConversationId(course, box, flatConversationId).toExternalString());
    }
    MessageAttachment attachment = message.getAttachment();
    CourseMessage courseMessage = new CourseMessage(message);
    CourseMessageDAO.get().persist(courseMessage);
    // The key is recorded before the attachment is stored; if storing fails, the transaction rolls
    // back anyway.
    _messageIds.put(message.getMessageId(), courseMessage.getId());
    if (null != attachment)
    {
      // The flat-file copy of the file is passed as the temp file, so the relational store files
      // it under the new message.
      BbFile stored = new FlatFileCourseMessageAttachmentPersistence().getAttachedFile(attachment);
      attachment.setTempFile(stored);
      new RelationalCourseMessageAttachmentPersistence().persistAttachment(course, courseMessage, attachment);
    }
    // This restores the flat-file id on the loaded message.
    message.setConversationId(flatConversationId);
    return courseMessage.getId();
  }

  /**
   * @return the course_msg_conversation key of the flat-file conversation, made from the box's
   *         conversation metadata file on first use
   */
  private Id getConversationId(Course course, MessageBox box, String flatConversationId) throws InitializationException
  {
    Id id = _conversationIds.get(flatConversationId);
    if (null != id)
    {
      return id;
    }
    ConversationMetadata metadata = new ConversationMetadata();
    metadata.setCourseId(course.getId());
    // The metadata is read from the box where the conversation is first met, at <box
    // dir>/<conversation dir>/<id>.metadata.
    File metadataFile = new File(new File(
        FlatFileMessageBoxPersistence.getMessageBoxDirectory(box),
        FlatFileConversationPersistence.CONVERSATION_DIR_NAME), flatConversationId + ".metadata");
    // Without the file the row keeps its defaults: not broadcast, replies allowed.
    if (FileUtil.exists(metadataFile))
    {
      Properties p = FileUtil.loadPropertiesFromFile(metadataFile);
      // Only "true" in any case sets broadcast; a missing value gives false.
      metadata.setBroadcast(Boolean.parseBoolean(p.getProperty(FlatFileConversationPersistence.IS_BROADCAST)));
      // Only "false" in any case turns replies off. Example: "FALSE" means no replies, while "no"
      // or a missing value allows them.
      metadata.setReply(!"false".equalsIgnoreCase(p.getProperty(FlatFileConversationPersistence.CAN_BE_REPLIED_TO)));
    }
    ConversationMetadataDAO.get().persist(metadata);
    _conversationIds.put(flatConversationId, metadata.getId());
    return metadata.getId();
  }
}
