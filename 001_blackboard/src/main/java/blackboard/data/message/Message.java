package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.message.persistence.CourseMessagePersistence;
import blackboard.data.message.persistence.PersistenceFactoryBuilder;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * A course message as one user's message box holds it: the stored part
 * ({@link CourseMessageDataHolder}), the box and folder it sits in, the resolved recipients and
 * the owner's read state. Sending, moving and deleting go to the course message persistence of
 * the box (flat file or relational).
 */
public class Message extends BbObject
{
  private static final long serialVersionUID = 5235311186733066751L;

  /**
   * One shared data type for all messages.
   */
  public static final DataType DATA_TYPE = new DataType(Message.class);

  /** Delimiter of user names in the stored recipient strings. */
  public static final String USERNAME_DELIMITER = "/";

  /**
   * A message written by a user, or one the system writes into a conversation (for example when
   * participants are added).
   */
  public enum MessageType
  {
    /**
     * fromString matches both these names and the constant names, ignoring case. So "Normal" and
     * "NORMAL" both read back as NORMAL.
     */
    NORMAL("Normal"), SYSTEM("System");

    private final String _name;

    private MessageType(String name)
    {
      _name = name;
    }

    public String getName()
    {
      return _name;
    }

    /**
     * @return the type of the given name (as {@link #getName()} or the constant's name, ignoring
     *         case); {@link #NORMAL} for an unknown name
     */
    public static MessageType fromString(String name)
    {
      for (MessageType type : values())
      {
        // equalsIgnoreCase with a null argument is false, so fromString(null) falls through to
        // NORMAL.
        if (type._name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name))
        {
          return type;
        }
      }
      return NORMAL;
    }
  }

  /**
   * Every stored field lives in this holder. The accessors here delegate to it, so the holder
   * always reflects the message.
   */
  private final CourseMessageDataHolder _persisted = new CourseMessageDataHolder();
  private MessageBox _box;
  private MessageFolder _folder;
  private List<User> _toList;
  private List<User> _ccList;
  private List<User> _bccList;
  private boolean _hasBeenRead;
  private MessageAttachment _attachment;
  private boolean _attachmentLoaded;
  private String _attachmentId;
  private String _attachmentName;
  private int _totalNumOfTo;
  private int _totalNumOfCc;
  private int _totalNumOfBcc;

  /**
   * Going through setBox keeps the holder's box the same as the message's box from the start.
   */
  public Message(MessageBox box)
  {
    setBox(box);
  }

  /**
   * Creates a new message of the owner of the given box: the owner is the sender, the message sits
   * in the owner's sent folder and is dated now.
   */
  public static Message createMessage(MessageBox box, MessageType type)
  {
    Message message = new Message(box);
    message.setFrom(box.getOwner());
    message.setType(type);
    message.setDateCreated(new Date());
    // The sender's own copy starts out read.
    message.setHasBeenRead(true);
    message.setFolder(box.getSentFolder());
    return message;
  }

  public CourseMessageDataHolder getPersistedMessage()
  {
    return _persisted;
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * The id of a relationally stored message is its course_msg key; when only the message id string
   * was set (a message just sent), the key is taken from it.
   */
  @Override
  public Id getId()
  {
    Id id = super.getId();
    // A valid id set on the object wins, and the stored key is only a fallback. getCourseMessageId
    // parses the message id again on each call and may return null, hence the null check before
    // isValid.
    if ((null == id || !Id.isValid(id)) && null != _persisted.getCourseMessageId()
        && Id.isValid(_persisted.getCourseMessageId()))
    {
      return _persisted.getCourseMessageId();
    }
    return id;
  }

  public MessageBox getBox()
  {
    return _box;
  }

  public void setBox(MessageBox box)
  {
    _box = box;
    // Both boxes are set together so the message and its stored part never disagree.
    _persisted.setBox(box);
  }

  public MessageFolder getFolder()
  {
    return _folder;
  }

  public void setFolder(MessageFolder folder)
  {
    _folder = folder;
  }

  public String getMessageId()
  {
    return _persisted.getMessageId();
  }

  public void setMessageId(String messageId)
  {
    _persisted.setMessageId(messageId);
  }

  public String getConversationId()
  {
    return _persisted.getConversationId();
  }

  public void setConversationId(String conversationId)
  {
    _persisted.setConversationId(conversationId);
  }

  public String getSubject()
  {
    return _persisted.getSubject();
  }

  public void setSubject(String subject)
  {
    _persisted.setSubject(subject);
  }

  /**
   * @return the body; a relationally stored message whose body was not loaded reads it now
   */
  public FormattedText getBody() throws MessageLoadingException
  {
    // The null-body test comes first, so the relational-mode lookup runs only when a body is
    // actually missing. Flat-file messages, and messages without a message id, never load lazily.
    if (null == _persisted.getBody() && isRelationalMode() && StringUtil.notEmpty(getMessageId()))
    {
      return getCourseMessagePersistence().loadBodyIfNull(this);
    }
    return _persisted.getBody();
  }

  public void setBody(FormattedText body)
  {
    _persisted.setBody(body);
  }

  public Date getDateCreated()
  {
    return _persisted.getDateCreated();
  }

  public void setDateCreated(Date dateCreated)
  {
    _persisted.setDateCreated(dateCreated);
  }

  /**
   * @return the creation date as "yyyy-MM-dd HH:mm:ss", or an empty string when there is none
   */
  public String getFormattedDateCreatedString()
  {
    Date date = getDateCreated();
    // A new SimpleDateFormat is made on each call because that class is not thread-safe. It
    // formats in the JVM's default time zone.
    return null == date ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
  }

  public MessageType getType()
  {
    return _persisted.getType();
  }

  public void setType(MessageType type)
  {
    _persisted.setType(type);
  }

  public boolean getHasBeenRead()
  {
    return _hasBeenRead;
  }

  public void setHasBeenRead(boolean hasBeenRead)
  {
    _hasBeenRead = hasBeenRead;
  }

  /**
   * @return the sender; resolved from the stored user name when only that is known
   */
  public User getFrom()
  {
    // A user that is found is stored in the holder, so later calls skip the lookup. A name with no
    // user leaves null, and the lookup repeats on each call.
    if (null == _persisted.getFrom() && StringUtil.notEmpty(_persisted.getStrFrom()))
    {
      _persisted.setFrom(MessagingUtil.loadUserByUserName(_persisted.getStrFrom()));
    }
    return _persisted.getFrom();
  }

  public void setFrom(User from)
  {
    _persisted.setFrom(from);
    // Keeps the stored user name matching the sender. A null sender clears the name.
    _persisted.setStrFrom(null == from ? null : from.getUserName());
  }

  public List<User> getToList() throws MessageLoadingException
  {
    return getToListWithDelimiter(USERNAME_DELIMITER);
  }

  public void setToList(List<User> toList)
  {
    _toList = toList;
    // The stored string is rebuilt from the list. Users without a user name are dropped from the
    // string but stay in the list.
    _persisted.setStrTo(MessagingUtil.getUserNamesString(toList, USERNAME_DELIMITER));
  }

  /**
   * @param delimiter the delimiter of the stored user names
   * @return the to list, resolved from the stored user names when not set
   */
  public List<User> getToListWithDelimiter(String delimiter) throws MessageLoadingException
  {
    // The list is resolved once and then cached. Changes made directly to the holder's string
    // afterwards are not seen here.
    if (null == _toList)
    {
      // The delimiter matters only for this first resolution. Once the list is cached, the
      // argument is ignored.
      _toList = resolve(_persisted.getStrTo(), delimiter);
    }
    return _toList;
  }

  public void setToListWithDelimiter(List<User> toList, String delimiter)
  {
    _toList = toList;
    _persisted.setStrTo(MessagingUtil.getUserNamesString(toList, delimiter));
  }

  /**
   * @return the ids of the to list
   */
  public Collection<Id> getToUserIdList() throws MessageLoadingException
  {
    // This resolves the to list if needed, so it can throw the same loading exception.
    List<Id> ids = new ArrayList<>();
    for (User user : getToList())
    {
      ids.add(user.getId());
    }
    return ids;
  }

  public List<User> getCcList() throws MessageLoadingException
  {
    if (null == _ccList)
    {
      _ccList = resolve(_persisted.getStrCc(), USERNAME_DELIMITER);
    }
    return _ccList;
  }

  public void setCcList(List<User> ccList)
  {
    _ccList = ccList;
    _persisted.setStrCc(MessagingUtil.getUserNamesString(ccList, USERNAME_DELIMITER));
  }

  public List<User> getBccList() throws MessageLoadingException
  {
    if (null == _bccList)
    {
      _bccList = resolve(_persisted.getStrBcc(), USERNAME_DELIMITER);
    }
    return _bccList;
  }

  public void setBccList(List<User> bccList)
  {
    _bccList = bccList;
    _persisted.setStrBcc(MessagingUtil.getUserNamesString(bccList, USERNAME_DELIMITER));
  }

  private static List<User> resolve(String userNames, String delimiter) throws MessageLoadingException
  {
    // No stored names gives an empty, mutable list, which the callers cache like a loaded one.
    if (StringUtil.isEmpty(userNames))
    {
      return new ArrayList<>();
    }
    try
    {
      return MessagingUtil.getUserListFromString(userNames, delimiter);
    }
    catch (Exception e)
    {
      // Any failure, including a runtime one, is reported as a loading failure with its cause
      // kept.
      throw new MessageLoadingException("Failed to load the recipients of the message.", e);
    }
  }

  public void setTotalNumOfTo(int totalNumOfTo)
  {
    _totalNumOfTo = totalNumOfTo;
  }

  public void setTotalNumOfCc(int totalNumOfCc)
  {
    _totalNumOfCc = totalNumOfCc;
  }

  public void setTotalNumOfBcc(int totalNumOfBcc)
  {
    _totalNumOfBcc = totalNumOfBcc;
  }

  /**
   * @return the attachment, loaded from the persistence on first use; null when there is none
   */
  public MessageAttachment getAttachment() throws MessageLoadingException
  {
    // The flag is set before the load, so the load runs at most once. This holds even when it
    // finds nothing or throws. A message without a message id never loads.
    if (null == _attachment && !_attachmentLoaded && StringUtil.notEmpty(getMessageId()))
    {
      _attachmentLoaded = true;
      _attachment = MessageAttachment.loadAttachment(this);
    }
    return _attachment;
  }

  public void setAttachment(MessageAttachment attachment)
  {
    _attachment = attachment;
    // An explicit set, even to null, stops any later lazy load.
    _attachmentLoaded = true;
    // A null attachment leaves the stored id and name unchanged.
    if (null != attachment)
    {
      _attachmentId = attachment.getId();
      _attachmentName = attachment.getAttachmentFileName();
    }
  }

  public String getAttachmentId()
  {
    return _attachmentId;
  }

  public void setAttachmentId(String attachmentId)
  {
    _attachmentId = attachmentId;
  }

  public String getAttachmentName()
  {
    return _attachmentName;
  }

  public void setAttachmentName(String attachmentName)
  {
    _attachmentName = attachmentName;
  }

  /**
   * @return whether the message carries an attachment
   */
  public boolean getHasAttachment() throws MessageLoadingException
  {
    // The id and name are checked first. Only when both are empty is the attachment loaded, which
    // may go to the persistence.
    return StringUtil.notEmpty(getAttachmentId()) || StringUtil.notEmpty(getAttachmentName()) || null != getAttachment();
  }

  /**
   * @return whether the course of the box keeps its messages in the relational store
   */
  public boolean isRelationalMode()
  {
    // The course is looked up on every call. This needs a box whose course is set.
    return new PersistenceFactoryBuilder().isRelationalMode(getBox().getCourse().getId());
  }

  /**
   * Stores the sender's copy in the sender's sent folder, marked read.
   */
  public void sendToSenderSentBox() throws MessagePersistingException
  {
    // Folder and read state are set before saving so the stored copy carries them.
    setFolder(getBox().getSentFolder());
    setHasBeenRead(true);
    getCourseMessagePersistence().save(this);
  }

  /**
   * Delivers the message into the inboxes of its recipients.
   */
  public void sendToOthersInbox() throws MessagePersistingException
  {
    try
    {
      // A loading error raised during delivery is reported as a persisting failure, with the cause
      // kept.
      getCourseMessagePersistence().processSendMessage(this);
    }
    catch (MessageLoadingException e)
    {
      throw new MessagePersistingException("Failed to deliver the message.", e);
    }
  }

  /**
   * Deletes the message from its folder, then tells the course message event handlers.
   */
  public void delete() throws MessagePersistingException
  {
    // Handlers hear about the delete only after it succeeds. A failed delete throws before they
    // are called.
    getCourseMessagePersistence().delete(this);
    CourseMessageEventManager.Factory.getInstance().handleMessageDeleted(this);
  }

  private CourseMessagePersistence getCourseMessagePersistence()
  {
    // A new persistence instance is made on each call, from the box's own implementation.
    return getBox().getNewCourseMessagePersistenceInstance();
  }

  @Override
  public String toString()
  {
    return "Message[" + getMessageId() + ", conversation " + getConversationId() + ", " + getSubject() + "]";
  }
}
