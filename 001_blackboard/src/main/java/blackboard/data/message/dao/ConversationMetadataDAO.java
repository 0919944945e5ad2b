package blackboard.data.message.dao;

import blackboard.data.message.domain.ConversationMetadata;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;

import java.util.List;

/**
 * DAO of the conversations of course messages (course_msg_conversation).
 */
public class ConversationMetadataDAO extends SimpleDAO<ConversationMetadata>
{
  /**
   * The constructor is private. get() returns a new instance on each call, so callers share no
   * state.
   */
  private ConversationMetadataDAO()
  {
    super(ConversationMetadata.class);
  }

  public static ConversationMetadataDAO get()
  {
    return new ConversationMetadataDAO();
  }

  /**
   * @return the conversations of the course in which the user holds messages
   */
  public List<ConversationMetadata> loadConversationsByCourseAndUser(Id courseId, Id userId)
  {
    // The named query comes from the external query files and is mapped with this DAO's map.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "message/conversation/load.conversations.by.course.and.user", getDAOSupport().getMap());
    query.setValue("courseId", courseId);
    query.setValue("userId", userId);
    return getDAOSupport().loadList(query);
  }

  /**
   * Deletes the conversation when no course message refers to it any more.
   */
  public void deleteConversationIfHasNoMessages(Id conversationId)
  {
    // This does nothing while a message still refers to the conversation, so it can follow every
    // message delete.
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "message/conversation/delete.conversation.no.messages");
    query.setValue("conversationId", conversationId);
    getDAOSupport().execute(query);
  }

  /**
   * Marks the conversation as going to all course members.
   */
  public void setConversationToBroadcast(Id conversationId)
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "message/conversation/set.conversation.broadcast");
    // Only the conversation row is changed. Its messages are left as they are.
    query.setValue("conversationId", conversationId);
    getDAOSupport().execute(query);
  }
}
