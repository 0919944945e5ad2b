/*
 * Supplies the relational implementations of the conversation, message box and attachment
 * persistences. Each getter builds a new instance on every call and the factory keeps no state.
 */
package blackboard.data.message.persistence.impl.relational;

import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.CourseMessageAttachmentPersistence;
import blackboard.data.message.persistence.MessageBoxPersistence;
import blackboard.data.message.persistence.PersistenceFactory;

/**
 * The relational course message persistences (course_msg and its neighbour tables).
 */
public class RelationalPersistenceFactory implements PersistenceFactory
{
  @Override
  public ConversationPersistence getConversationPersistence()
  {
    return new RelationalConversationPersistence();
  }

  @Override
  public MessageBoxPersistence getMessageBoxPersistence()
  {
    // Message boxes made through this persistence are themselves given a new
    // RelationalPersistenceFactory, so the two classes create each other.
    return new RelationalMessageBoxPersistence();
  }

  @Override
  public CourseMessageAttachmentPersistence getAttachmentPersistence()
  {
    return new RelationalCourseMessageAttachmentPersistence();
  }
}
