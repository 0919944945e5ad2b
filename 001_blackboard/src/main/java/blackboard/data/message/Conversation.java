package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.message.domain.ConversationMetadata;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.message.persistence.ConversationPersistence;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.message.persistence.impl.relational.RelationalConversationPersistence;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.course.CourseEnrollmentManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;

/**
 * Conversation object represents list of messages between users.
 * <p>
 * It has many methods to delegate the persistence logic to
 * {@link ConversationPersistence}
 */
public class Conversation extends BbObject
{
  private static final long serialVersionUID = 1684357609267439037L;

  public static final DataType DATA_TYPE = new DataType(Conversation.class);

  public static final String USERNAME_STRING_DELIMITER = "/";

  /**
   * this object has all properties of the conversation: list of messages,
   * participants, user, course etc
   */
  private ConversationDataHolder _conversationDataHolder;

  /**
   * this object is the strategy that is used to persist the conversation
   */
  private ConversationPersistence _conversationPersistStrategy;
  
  /**
   * Constructor
   * 
   * @param messagebox
   * @throws ValidationException
   */
  public Conversation(MessageBox messagebox) throws ValidationException
  {
    this(messagebox, null);
  }
  
  /**
   * Constructor
   * 
   * @param messagebox
   * @param conversationId
   * @throws ValidationException
   */
  public Conversation(MessageBox messagebox, String conversationId) throws ValidationException
  {
    this(messagebox, conversationId, false);
  }
  
  /**
   * Constructor
   * @param messagebox
   * @param conversationId
   * @param ignoreCourseMembership boolean to ignore validating course membership on this user
   * @throws ValidationException
   */
  public Conversation(MessageBox messagebox, String conversationId, boolean ignoreCourseMembership) throws ValidationException
  {
    this(messagebox.getOwner(), messagebox.getCourse(), conversationId, ignoreCourseMembership);
  }
  
  /**
   * Constructor
   * @param user
   * @param course
   * @param conversationId
   * @param ignoreCourseMembership boolean to ignore validating course membership on this user
   * @throws ValidationException  
   */
  public Conversation(User user, Course course, String conversationId, boolean ignoreCourseMembership) throws ValidationException
  {
    // depending on the course, we will get the correct strategy
    this._conversationPersistStrategy =
        new PersistenceFactoryBuilder().getFactory(course.getId()).getConversationPersistence();

    // new conversation data holder is created and everything is set into it
    this._conversationDataHolder = new ConversationDataHolder();
    this._conversationDataHolder.setId(conversationId);
    this._conversationDataHolder.setUser(user);
    this._conversationDataHolder.setCourse(course);
    
    this._conversationDataHolder.setIgnoreCourseMembership(ignoreCourseMembership);

    // Rejects non-ultra courses before the data holder is filled, so no persistence load runs for
    // them.
    this.validateCourseIsUltraCourse(this._conversationDataHolder.getCourse());

    // if the current implementation is relational, the conversation dataholder
    // will be initialized here by the relational persistence
    this.initDataHolderIfRelational();

  }
  
  /**
   * If the current implementation of conversationpersistence strategy is relational
   * implementation, we want it to be populated at this stage.
   */
  private void initDataHolderIfRelational()
  {
    // A load failure here is logged and rethrown unchecked, so construction fails rather than
    // leaving a half-filled holder.
    if (this._conversationPersistStrategy instanceof RelationalConversationPersistence)
    {
      try
      {
        this._conversationPersistStrategy.initializeConversationDataHolder(this._conversationDataHolder, this);
      }
      catch (MessageLoadingException e)
      {
        LogServiceFactory.getInstance().logError("Failed to init conversationdataholder", e);
        throw new PersistenceRuntimeException(e);
      }
    }
  }
  
  /**
   * Unlike the other constructors, this one fills the holder before checking for an ultra course,
   * and never sets the ignore-course-membership flag.
   */
  public Conversation(Course course, User user, String conversationId) throws ValidationException
  {

    this._conversationPersistStrategy =
        new PersistenceFactoryBuilder().getFactory(course.getId()).getConversationPersistence();

    this._conversationDataHolder = new ConversationDataHolder();
    this._conversationDataHolder.setId(conversationId);
    this._conversationDataHolder.setUser(user);
    this._conversationDataHolder.setCourse(course);

    this.initDataHolderIfRelational();

    this.validateCourseIsUltraCourse(course);
  }

  private void validateCourseIsUltraCourse(Course course) throws ValidationException
  {
    // Throws a ValidationException carrying a warning instead of returning false, so every
    // constructor aborts for a non-ultra course.
    if (!course.getUltraStatus().isUltra())
    {
      ValidationException ve = new ValidationException();
      ve.addWarning(new ValidationWarning("This course is not an ultra course."));
      throw ve;
    }
  }

  /**
   * @return all messages in this conversation
   * @throws MessageLoadingException
   */
  public Map<String, Message> getMessages() throws MessageLoadingException
  {
    // Most getters read through the persistence strategy, not the holder, so values set through
    // the setters may not be what they return.
    return this._conversationPersistStrategy.loadMessagesByConversation(this._conversationDataHolder);
  }

  public void setMessages(Map<String, Message> messages)
  {
    this._conversationDataHolder.setMessages(messages);
  }

  /**
   * @return participants of this conversation
   */
  public Set<User> getParticipants() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.getParticipants(this._conversationDataHolder);
    
  }
  
  /**
   * @return participants id of this conversation
   */
  public Set<Id> getParticipantsId() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.getParticipantsId(this._conversationDataHolder);
    
  }

  public Set<User> getParticipantsSendMessageOnly()  throws MessageLoadingException
  {
    return this._conversationPersistStrategy.findParticipantsThatAddedToTheConversation(this._conversationDataHolder);
  }
  
  public void setParticipants(Set<User> participants)
  {
    this._conversationDataHolder.setParticipants(participants);
  }
  
  /**
   * @return number of unread messages for current logged in user
   * @throws MessageLoadingException
   */
  public Integer getUnreadCount() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.getUnreadCount(this._conversationDataHolder);
  }
  
  public Integer getTotalCount() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.getTotalCount(this._conversationDataHolder);
  }
  
  public void setUnreadCount(Integer count)
  {
    this._conversationDataHolder.setUnreadCount(count);
  }

  public User getUser()
  {
    return _conversationDataHolder.getUser();
  }

  public void setUser(User user)
  {
    this._conversationDataHolder.setUser(user);
  }

  public Course getCourse()
  {
    return this._conversationDataHolder.getCourse();
  }

  public void setCourse(Course course)
  {
    this._conversationDataHolder.setCourse(course);
  }

  public String getConversationId()
  {
    return this._conversationDataHolder.getId();
  }
  
  public void setConversationId(String conversationId)
  {
    this._conversationDataHolder.setId(conversationId);
  }

  public Date getDateCreated() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.getDateCreated(this._conversationDataHolder);
    
  }
  public void setDateUpdated(Date date)
  {
    this._conversationDataHolder.setDateUpdated(date);
  }
  public Date getDateUpdated() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.getDateUpdated(this._conversationDataHolder);
  }

  public void setDateCreated(Date date)
  {
    this._conversationDataHolder.setDateCreated(date);
  }
  
  public void setIsBroadcast(Boolean isBroadcast)
  {
    this._conversationDataHolder.setIsBroadcast(isBroadcast);
  }
  
  public boolean getIsBroadcast() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.isBroadcast(this._conversationDataHolder);
    
  }
  
  public User getCreator() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.getCreator(this._conversationDataHolder);
  }
  
  public void setCreator(User user)
  {
    this._conversationDataHolder.setCreator(user);
  }
  
  public void setCanBeRepliedTo(Boolean canBeRepliedTo)
  {
    this._conversationDataHolder.setCanBeRepliedTo(canBeRepliedTo);
  }
  
  public boolean getCanBeRepliedTo() throws MessageLoadingException
  {
    return this._conversationPersistStrategy.allowsReplies(this._conversationDataHolder);
  }
  
  public MessageBox getMessageBox() throws MessageLoadingException
  {
    // A new message box is built from the holder's user, course and membership flag each time; it
    // is not cached.
    return MessageBox.initMessageBox(this._conversationDataHolder.getUser(), this._conversationDataHolder.getCourse(), this._conversationDataHolder.isIgnoreCourseMembership());
  }
  
  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
  
  /**
   * @param excludeSysMsg indicates whether system messages are excluded
   * @return the last message in the conversation
   * @throws MessageLoadingException
   */
  public Message getLatestMessage(boolean excludeSysMsg) throws MessageLoadingException
  {
    return this._conversationPersistStrategy.loadLastMessage(this._conversationDataHolder, excludeSysMsg);
  }
  
  public List<Message> getUnreadMessageAfterDate(Date date) throws MessageLoadingException
  {
    return this._conversationPersistStrategy.loadUnreadMessagesAfterDate(this._conversationDataHolder, date);
  }
  /**
   * load a message by id
   * @param messageId
   * @return the message with the given id
   * @throws KeyNotFoundException
   * @throws MessageLoadingException
   */
  public Message getMessage(String messageId) throws KeyNotFoundException, MessageLoadingException
  {
    return this._conversationPersistStrategy.loadMessageByMessageId(this._conversationDataHolder, messageId);
  }

  /**
   * create a conversation given an initial message. only non-student, non-guest members may create a
   * conversation which can not be replied to, unless the sender's course membership is ignored
   * @param initialMessage
   * @param canBeRepliedTo
   * @param isBroadcastToAllCourseMembers
   * @param ignoreSenderCourseMembership
   * @return the created conversation
   * @throws MessagePersistingException
   * @throws MessageLoadingException
   * @throws ValidationException
   * @throws PersistenceException 
   */
  public static Conversation createConversation(Message initialMessage, boolean canBeRepliedTo, boolean isBroadcastToAllCourseMembers, boolean ignoreSenderCourseMembership) throws MessagePersistingException, MessageLoadingException, ValidationException, PersistenceException
  {
    // A no-reply conversation needs the sender to hold a non-student, non-guest role in the course
    // unless membership checks are skipped; replyable conversations skip the role lookup.
    if (!canBeRepliedTo && !ignoreSenderCourseMembership && !validateIfUserCanCreateNonReplyConversation(initialMessage.getBox().getCourse(), initialMessage.getFrom()))
    {
      ValidationException ve = new ValidationException();
      ve.addWarning(new ValidationWarning("Only instructor can create a conversation which can not be replied to."));
      throw ve;
    }
    
    // The strategy is chosen from the course of the message's box, so the conversation is created
    // with the same persistence as the constructors use.
    Conversation conversation =
        new PersistenceFactoryBuilder().getFactory(initialMessage.getBox().getCourse().getId()).getConversationPersistence().createConversation(initialMessage, canBeRepliedTo, isBroadcastToAllCourseMembers, ignoreSenderCourseMembership);
    
    return conversation;
  }

  /**
   * creates an empty conversation
   * @param user
   * @param course
   * @param canBeRepliedTo
   * @param isBroadcastToAllCourseMembers
   * @param ignoreSenderCourseMembership
   * @return the created conversation
   * @throws PersistenceException
   * @throws ValidationException
   */
  public static Conversation createEmptyConversation(User user, Course course, boolean canBeRepliedTo, boolean isBroadcastToAllCourseMembers, boolean ignoreSenderCourseMembership) throws PersistenceException, ValidationException
  {
    // Same role rule as createConversation, applied to the given user and course.
    if (!canBeRepliedTo && !ignoreSenderCourseMembership && !validateIfUserCanCreateNonReplyConversation(course, user))
    {
      ValidationException ve = new ValidationException();
      ve.addWarning(new ValidationWarning("Only instructor can create a conversation which can not be replied to."));
      throw ve;
    }
    
    Conversation conversation =
        new PersistenceFactoryBuilder().getFactory(course.getId()).getConversationPersistence().createEmptyConversation(user, course, canBeRepliedTo, isBroadcastToAllCourseMembers, ignoreSenderCourseMembership);
    
    return conversation;
  }

  private static boolean validateIfUserCanCreateNonReplyConversation(Course course, User user)
      throws PersistenceException
  {
    CourseMembership cm =
        CourseEnrollmentManagerFactory.getInstance().getUserCourseMembership(course.getId(), user.getId());
    // A user with no membership in the course is refused, the same as a student or guest.
    if (null != cm)
    {
      CourseMembership.Role role = cm.getRole();
      return !role.equals(CourseMembership.Role.STUDENT) && !role.equals(CourseMembership.Role.GUEST);
    }
    return false;
  }


  /**
   * add reply to this conversation
   * @param message
   * @param newParticipants
   * @param isBroadcast
   * @throws MessagePersistingException
   * @throws MessageLoadingException
   * @throws ValidationException
   */
  public void addReply(Message message, List<User> newParticipants, boolean isBroadcast) throws MessagePersistingException, MessageLoadingException, ValidationException
  {
    addReply(message, newParticipants, isBroadcast, false);
  }

  /**
   * add reply to this conversation
   * @param message
   * @param newParticipants
   * @param isBroadcast
   * @param systemReply to indicate if this is a system message
   * @throws MessagePersistingException
   * @throws MessageLoadingException
   * @throws ValidationException
   */
  public void addReply(Message message, List<User> newParticipants, boolean isBroadcast, boolean systemReply) throws MessagePersistingException, MessageLoadingException, ValidationException
  {
    // the persistences file the reply under the message's conversation id
    if (null != message)
    {
      message.setConversationId(getConversationId());
    }
    this._conversationPersistStrategy.addReply(this, message, newParticipants, isBroadcast, systemReply);
  }

  /**
   * deletes the conversation
   * @throws KeyNotFoundException
   * @throws MessageLoadingException 
   */
  public void delete() throws KeyNotFoundException, MessageLoadingException
  {
    // Deleting an empty conversation throws instead of succeeding silently; an empty message map
    // can also mean the user is not a participant.
    if (isEmpty())
    {
      // means there are no messages in the conversation, or the user does not belong to the conversation
      throw new KeyNotFoundException(
          "The user is either not a participant of the conversation or the conversation has already been deleted by user.");
    }

    this._conversationPersistStrategy.deleteConversation(this);
  }

  /**
   * add participants to a conversation. if the user is already in the conversation, this operation has no impact on them<br>
   * only users that are not yet participants are passed on to the persistence strategy.
   * @param users
   * @throws MessageLoadingException 
   * @throws ValidationException 
   * @throws MessagePersistingException 
   */
  public void addParticipants(List<User> users, boolean isBroadcast) throws MessageLoadingException, ValidationException, MessagePersistingException
  {
    // Only users not already participating are passed on, so duplicates in the list and existing
    // members are not added again.
    List<User> addedUsers = Lists.newArrayList();
    
    for (User user : users)
    {
      // getParticipants is called twice per user and may load from persistence each time, so the
      // add on the next line may not stick between calls.
      if (!this.getParticipants().contains(user))
      {
        this.getParticipants().add(user);
        addedUsers.add(user);
      }
    }

    // The strategy is called even when no new users were found, with an empty list.
    this._conversationPersistStrategy.addParticipants(this, addedUsers, isBroadcast);

  }
  public static FormattedText getAddParticipantsSystemMessageText(List<User> users, User sender, boolean isBroadcast)
  {
    
    // Participant ids are written as external strings; a null or empty user list gives an empty
    // array.
    JSONArray idList = new JSONArray();
    
    if (CollectionUtils.notEmpty(users)) {
      for (User user : users)
      {
        String userExternalId = user.getId().toExternalString();
        idList.add(userExternalId);
      }
    }
    JSONObject json = new JSONObject();
    json.put("sender", sender.getId().getExternalString());

    // Broadcast messages leave out the participant list, so readers must handle its absence when
    // isBroadcast is true.
    if (!isBroadcast) {
      json.put("participants", idList);
    }
    json.put("isBroadcast", isBroadcast);
    
    // The JSON is wrapped as HTML formatted text, with no escaping done here.
    return new FormattedText(json.toString(), FormattedText.Type.HTML);
    
  }
  
  /**
   * @return whether this conversation has no messages
   * @throws MessageLoadingException 
   */
  public boolean isEmpty() throws MessageLoadingException
  {
    // A null message map also counts as empty.
    return MapUtils.isEmpty(this.getMessages());
  }

  /**
   * initializes the conversation data holder through the persistence strategy
   */
  public void initializeConversationDataHolder() throws MessageLoadingException
  {
    this._conversationPersistStrategy.initializeConversationDataHolder(this._conversationDataHolder, this);
  }

  /**
   * getter for _conversationDataHolder
   * @return the conversation data holder
   */
  public ConversationDataHolder getConversationDataHolder()
  {
    return _conversationDataHolder;
  }
  
  /**
   * setter for _conversationDataHolder
   * @param conversationDataHolder
   */
  public void setConversationDataHolder(ConversationDataHolder conversationDataHolder)
  {
    this._conversationDataHolder = conversationDataHolder;
  }
  
  
  public ConversationMetadata getMetadata() throws PersistenceException {
      return this._conversationPersistStrategy.loadConversationMetadata(this._conversationDataHolder);
  }
  
  
  public List<CourseMessage> loadMessagesForUser(Id userId)
  {
    return this._conversationPersistStrategy.loadMessagesByConversationAndUser(this._conversationDataHolder, userId);
  }
  
}
