package blackboard.data.message;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;

import com.google.common.base.Suppliers;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The data holder for conversation level data.
 */
public class ConversationDataHolder
{
  protected String _id;  
  protected User _user;
  protected Course _course;
  protected Integer _unreadCount;
  protected Integer _totalCount;
  protected Set<User> _participants;
  protected Date _dateCreated;
  protected Date _dateUpdated;
  /**
   * Defaults to a supplier returning null, so getMessages() yields null until one of the
   * setMessages overloads runs.
   */
  protected Supplier<Map<String, Message>> _messagesSupplier = () -> null;
  protected Boolean _isBroadcast;
  protected Boolean _canBeRepliedTo;
  protected User _creator;
  protected boolean _ignoreCourseMembership;
  protected String _broadcastMessageId;
  
  /**
   * Kept apart from _participants; neither setter touches the other, so the two sets can disagree.
   */
  private Set<Id> _participantsId;

  public ConversationDataHolder()
  {
   
  }

  /**
   * Takes owner and course from the message box; counts, dates and participants stay null until
   * filled in.
   */
  public ConversationDataHolder(MessageBox messagebox, String conversationId, boolean ignoreCourseMembership )
  {
    _id = conversationId;
    _user = messagebox.getOwner();
    _course = messagebox.getCourse();
    _ignoreCourseMembership = ignoreCourseMembership;
  }


  /**
   * @return the id
   */
  public String getId()
  {
    return _id;
  }


  /**
   * @param id the id to set
   */
  public void setId(String id)
  {
    _id = id;
  }


  /**
   * @return the user
   */
  public User getUser()
  {
    return _user;
  }


  /**
   * @param user the user to set
   */
  public void setUser(User user)
  {
    _user = user;
  }


  /**
   * @return the course
   */
  public Course getCourse()
  {
    return _course;
  }


  /**
   * @param course the course to set
   */
  public void setCourse(Course course)
  {
    _course = course;
  }


  /**
   * @return the unreadCount
   */
  public Integer getUnreadCount()
  {
    return _unreadCount;
  }


  /**
   * @param unreadCount the unreadCount to set
   */
  public void setUnreadCount(Integer unreadCount)
  {
    _unreadCount = unreadCount;
  }


  /**
   * @return the totalCount
   */
  public Integer getTotalCount()
  {
    return _totalCount;
  }


  /**
   * @param totalCount the totalCount to set
   */
  public void setTotalCount(Integer totalCount)
  {
    _totalCount = totalCount;
  }


  /**
   * @return the participants
   */
  public Set<User> getParticipants()
  {
    return _participants;
  }
  
  /**
   * @param participants the participants to set
   */
  public void setParticipants(Set<User> participants)
  {
    _participants = participants;
  }

  public Set<Id> getParticipantsId()
  {
    return _participantsId;
  }

  public void setParticipantsId( Set<Id> participants )
  {
    _participantsId = participants;
  }

  /**
   * @return the dateCreated
   */
  public Date getDateCreated()
  {
    return _dateCreated;
  }


  /**
   * @param dateCreated the dateCreated to set
   */
  public void setDateCreated(Date dateCreated)
  {
    _dateCreated = dateCreated;
  }


  /**
   * @return the dateUpdated
   */
  public Date getDateUpdated()
  {
    return _dateUpdated;
  }


  /**
   * @param dateUpdated the dateUpdated to set
   */
  public void setDateUpdated(Date dateUpdated)
  {
    _dateUpdated = dateUpdated;
  }


  /**
   * @return the messages
   */
  public Map<String, Message> getMessages()
  {
    // Each call runs the current supplier; with the memoizing overload the first call may do the
    // loading work and throw a runtime exception.
    return _messagesSupplier.get();
  }


  /**
   * @param messages the messages to set
   */
  public void setMessages(Map<String, Message> messages)
  {
    // Wraps the given map as-is, so later edits to it show through getMessages().
    this._messagesSupplier = () -> messages;
  }
  
  /**
   * @param messages the supplier of the messages; it is evaluated once on first access
   */
  public void setMessages(Supplier<Map<String, Message>> messages)
  {
    // Memoized, so the supplier runs at most once; a map it returns is reused by every later call.
    this._messagesSupplier = Suppliers.memoize(messages::get);
  }


  /**
   * @return the isBroadcast
   */
  public Boolean getIsBroadcast()
  {
    return _isBroadcast;
  }


  /**
   * @param isBroadcast the isBroadcast to set
   */
  public void setIsBroadcast(Boolean isBroadcast)
  {
    this._isBroadcast = isBroadcast;
  }


  /**
   * @return the canBeRepliedTo
   */
  public Boolean getCanBeRepliedTo()
  {
    return _canBeRepliedTo;
  }


  /**
   * @param canBeRepliedTo the canBeRepliedTo to set
   */
  public void setCanBeRepliedTo(Boolean canBeRepliedTo)
  {
    this._canBeRepliedTo = canBeRepliedTo;
  }
  
  /**
   * @return the creator of the first message in the conversation
   */
  public User getCreator()
  {
    return _creator;
  }
  
  /**
   * @param creator the creator to set
   */
  public void setCreator(User creator)
  {
    _creator = creator;
  }
  
  /**
   * @return the isIgnoreCourseMembership
   */
  public boolean isIgnoreCourseMembership()
  {
    return _ignoreCourseMembership;
  }

  /**
   * @param ignoreCourseMembership the ignoreCourseMembership to set
   */
  public void setIgnoreCourseMembership(boolean ignoreCourseMembership)
  {
    this._ignoreCourseMembership = ignoreCourseMembership;
  }
}
