package blackboard.data.message;

import blackboard.base.FormattedText;
import blackboard.data.message.domain.CourseMessage;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.util.StringUtil;

import java.util.Date;

/**
 * The stored part of a course message: what is written for it and read back, whichever
 * persistence (flat file or relational) keeps it. Recipients are user names separated by "/", ";"
 * or "\" (see {@link CourseMessage#RECIPIENT_REGEX_DELIM}).
 */
public class CourseMessageDataHolder
{
  private FormattedText _body;
  private String _subject;
  private User _from;
  private String _strFrom;
  private String _strTo;
  private String _strCc;
  private String _strBcc;
  private String _strRecipientNames;
  private Date _dateCreated;
  private String _conversationId;
  private String _messageId;
  /**
   * A new holder is a normal message until a type is set.
   */
  private Message.MessageType _type = Message.MessageType.NORMAL;
  private MessageBox _box;

  public FormattedText getBody()
  {
    return _body;
  }

  public void setBody(FormattedText body)
  {
    _body = body;
  }

  public String getSubject()
  {
    return _subject;
  }

  public void setSubject(String subject)
  {
    _subject = subject;
  }

  public User getFrom()
  {
    return _from;
  }

  public void setFrom(User from)
  {
    _from = from;
  }

  public String getStrFrom()
  {
    return _strFrom;
  }

  /**
   * @param strFrom user name of the sender
   */
  public void setStrFrom(String strFrom)
  {
    _strFrom = strFrom;
  }

  public String getStrTo()
  {
    return _strTo;
  }

  public void setStrTo(String strTo)
  {
    _strTo = strTo;
  }

  public String getStrCc()
  {
    return _strCc;
  }

  public void setStrCc(String strCc)
  {
    _strCc = strCc;
  }

  public String getStrBcc()
  {
    return _strBcc;
  }

  public void setStrBcc(String strBcc)
  {
    _strBcc = strBcc;
  }

  /**
   * @return the stored receivers as one string (the relational store keeps the JSON of the to, cc
   *         and bcc user ids)
   */
  public String getStrRecipientNames()
  {
    return _strRecipientNames;
  }

  public void setStrRecipientNames(String strRecipientNames)
  {
    _strRecipientNames = strRecipientNames;
  }

  public Date getDateCreated()
  {
    return _dateCreated;
  }

  public void setDateCreated(Date dateCreated)
  {
    _dateCreated = dateCreated;
  }

  public String getConversationId()
  {
    return _conversationId;
  }

  public void setConversationId(String conversationId)
  {
    _conversationId = conversationId;
  }

  public String getMessageId()
  {
    return _messageId;
  }

  public void setMessageId(String messageId)
  {
    _messageId = messageId;
  }

  /**
   * @return the course_msg key of a relationally stored message, or null when the message id is not
   *         such a key (a flat-file message id is a UUID)
   */
  public Id getCourseMessageId()
  {
    // With no message id there is no key, so parsing is not tried.
    if (StringUtil.isEmpty(_messageId))
    {
      return null;
    }
    // Any failure to build the Id gives null rather than an exception. Callers must check for null
    // before calling Id.isValid.
    try
    {
      // This succeeds only when the message id is the string form of a course_msg key.
      return Id.generateId(CourseMessage.DATA_TYPE, _messageId);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public Message.MessageType getType()
  {
    return _type;
  }

  public void setType(Message.MessageType type)
  {
    _type = type;
  }

  public MessageBox getBox()
  {
    return _box;
  }

  public void setBox(MessageBox box)
  {
    _box = box;
  }
}
