package blackboard.data.message.persistence;

/**
 * The persistences of one implementation of the course messages (flat file or relational).
 */
public interface PersistenceFactory
{
  /**
   * The flat-file factory returns a new persistence on every call.
   */
  ConversationPersistence getConversationPersistence();

  MessageBoxPersistence getMessageBoxPersistence();

  CourseMessageAttachmentPersistence getAttachmentPersistence();
}
