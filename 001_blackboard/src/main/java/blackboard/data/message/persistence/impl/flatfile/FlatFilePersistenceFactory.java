package blackboard.data.message.persistence.impl.flatfile;

import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.message.persistence.PersistenceFactory;

/**
 * The flat-file course message persistences: each message box is a directory of the course's
 * messaging directory ("messaging/users/[user id]"), each folder a directory in it, each message a
 * header file in its folder.
 */
public class FlatFilePersistenceFactory implements PersistenceFactory
{
  @Override
  public ConversationPersistence getConversationPersistence()
  {
    return new FlatFileConversationPersistence();
  }

  @Override
  public MessageBoxPersistence getMessageBoxPersistence()
  {
    return new FlatFileMessageBoxPersistence();
  }

  @Override
  public CourseMessageAttachmentPersistence getAttachmentPersistence()
  {
    return new FlatFileCourseMessageAttachmentPersistence();
  }
}
