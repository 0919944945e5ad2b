/*
 * Maps one course_msg_file row: the key of the course message it belongs to, the stored file's
 * link name, its display name and its byte size. toMessageAttachment turns a loaded row into the
 * MessageAttachment that the message layer works with.
 */
package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.message.Message;
import blackboard.data.message.MessageAttachment;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The file attached to a relationally stored course message; the file itself is in the content
 * system under the message's directory.
 */
@Table("course_msg_file")
public class CourseMessageFile extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(CourseMessageFile.class);

  /**
   * Foreign key to the course_msg row; each file row hangs off exactly one message.
   */
  @Column("course_msg_pk1")
  @RefersTo(CourseMessage.class)
  private Id _courseMessageId;

  @Column(value = "link_name", multiByte = true)
  private String _linkName;

  @Column(value = "name", multiByte = true)
  private String _name;

  @Column("file_size")
  private long _size;

  public Id getCourseMessageId()
  {
    return _courseMessageId;
  }

  public void setCourseMessageId(Id courseMessageId)
  {
    _courseMessageId = courseMessageId;
  }

  public String getLinkName()
  {
    return _linkName;
  }

  public void setLinkName(String linkName)
  {
    _linkName = linkName;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }

  /**
   * @return the attachment of the message that this file row describes
   */
  public MessageAttachment toMessageAttachment(Message message)
  {
    MessageAttachment attachment = new MessageAttachment(message);
    // The attachment's id is this row's key in external form, so getId() must be set, that is, the
    // row must be persisted or loaded first.
    attachment.setId(getId().toExternalString());
    attachment.setFileName(_name);
    // The display name goes to the file name and the link name to the attachment file name; the
    // size is not carried over.
    attachment.setAttachmentFileName(_linkName);
    return attachment;
  }
}
