package blackboard.data.message.persistence;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.message.Conversation;
import blackboard.data.message.ConversationDataHolder;
import blackboard.data.message.Message;
import blackboard.data.message.MessageBox;
import blackboard.data.message.MessageLoadingException;
import blackboard.data.message.MessagePersistingException;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores and reads the conversations of a course's message boxes. Implemented by the flat-file and
 * the relational persistence; {@link PersistenceFactoryBuilder} picks one per course.
 */
public interface ConversationPersistence
{
  /**
   * @return the conversations of the box's owner in the box's course, by conversation id
   */
  Map<String, Conversation> loadAllConversationsForMessageBox(MessageBox messageBox)
      throws MessageLoadingException, ValidationException;

  /**
   * @return the messages of the conversation that the holder's user holds, by message id
   */
  Map<String, Message> loadMessagesByConversation(ConversationDataHolder dataHolder) throws MessageLoadingException;

  /**
   * @return the stored messages of the conversation that the given user holds
   */
  List<CourseMessage> loadMessagesByConversationAndUser(ConversationDataHolder dataHolder, Id userId);

  /**
   * Starts a conversation with the message: sends it and records the conversation for its sender
   * and recipients.
   */
  Conversation createConversation(Message initialMessage, boolean canBeRepliedTo, boolean isBroadcastToAllCourseMembers,
                                  boolean ignoreSenderCourseMembership)
      throws MessagePersistingException, MessageLoadingException, ValidationException, PersistenceException;

  /**
   * Records a conversation without messages for the user.
   */
  Conversation createEmptyConversation(User user, Course course, boolean canBeRepliedTo,
                                       boolean isBroadcastToAllCourseMembers, boolean ignoreSenderCourseMembership)
      throws PersistenceException, ValidationException;

  /**
   * Deletes the conversation's messages from the box of the conversation's user.
   */
  void deleteConversation(Conversation conversation) throws KeyNotFoundException, MessageLoadingException;

  /**
   * Returns the conversation's participants as loaded users.
   */
  Set<User> getParticipants(ConversationDataHolder dataHolder) throws MessageLoadingException;

  /**
   * Returns the same participants as getParticipants, but as keys only.
   */
  Set<Id> getParticipantsId(ConversationDataHolder dataHolder) throws MessageLoadingException;

  /**
   * @return the users who sent messages in the conversation
   */
  Set<User> findParticipantsThatAddedToTheConversation(ConversationDataHolder dataHolder) throws MessageLoadingException;

  /**
   * The message is looked up within the conversation of the holder, not across the box.
   */
  Message loadMessageByMessageId(ConversationDataHolder dataHolder, String messageId)
      throws KeyNotFoundException, MessageLoadingException;

  /**
   * excludeSysMsg true leaves out system messages, such as the one addParticipants adds.
   */
  Message loadLastMessage(ConversationDataHolder dataHolder, boolean excludeSysMsg) throws MessageLoadingException;

  /**
   * Returns only unread messages dated after afterDate.
   */
  List<Message> loadUnreadMessagesAfterDate(ConversationDataHolder dataHolder, Date afterDate)
      throws MessageLoadingException;

  /**
   * Returns the stored conversation row with its course, broadcast flag and reply flag.
   */
  ConversationMetadata loadConversationMetadata(ConversationDataHolder dataHolder) throws PersistenceException;

  /**
   * Fills the holder with what is stored for the conversation.
   */
  void initializeConversationDataHolder(ConversationDataHolder dataHolder, Conversation conversation)
      throws MessageLoadingException;

  Date getDateCreated(ConversationDataHolder dataHolder) throws MessageLoadingException;

  Date getDateUpdated(ConversationDataHolder dataHolder) throws MessageLoadingException;

  /**
   * This is the fact ConversationMetadata records as broadcast.
   */
  boolean isBroadcast(ConversationDataHolder dataHolder) throws MessageLoadingException;

  /**
   * The count is boxed as an Integer, as is getTotalCount.
   */
  Integer getUnreadCount(ConversationDataHolder dataHolder) throws MessageLoadingException;

  Integer getTotalCount(ConversationDataHolder dataHolder) throws MessageLoadingException;

  User getCreator(ConversationDataHolder dataHolder) throws MessageLoadingException;

  /**
   * This is the fact ConversationMetadata records as reply.
   */
  boolean allowsReplies(ConversationDataHolder dataHolder) throws MessageLoadingException;

  /**
   * Adds the users to the conversation, announced by a system message.
   */
  void addParticipants(Conversation conversation, List<User> addedUsers, boolean isBroadcast)
      throws MessageLoadingException, MessagePersistingException, ValidationException;

  /**
   * This overload has no systemReply flag; use the overload below to add a system message.
   */
  void addReply(Conversation conversation, Message message, List<User> newParticipants, boolean isBroadcast)
      throws MessagePersistingException, MessageLoadingException, ValidationException;

  /**
   * @param systemReply a system message, which may be added where users may not reply
   */
  void addReply(Conversation conversation, Message message, List<User> newParticipants, boolean isBroadcast,
                boolean systemReply) throws MessagePersistingException, MessageLoadingException, ValidationException;
}
