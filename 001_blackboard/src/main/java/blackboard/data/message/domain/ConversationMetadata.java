package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A conversation of course messages in the relational store: its course and whether it goes to all
 * course members (broadcast) and takes replies. Its key's external form is the conversation id of
 * its messages.
 */
@Table("course_msg_conversation")
public class ConversationMetadata extends AbstractIdentifiable
{
  /**
   * This is the data type that folder queries and generated keys use for this class.
   */
  public static final DataType DATA_TYPE = new DataType(ConversationMetadata.class);

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * Broadcast defaults to false.
   */
  @Column("broadcast_ind")
  private boolean _broadcast;

  /**
   * A new conversation takes replies unless this is cleared; the migrator keeps this default when
   * the flat file gives no value.
   */
  @Column("reply_ind")
  private boolean _reply = true;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public boolean isBroadcast()
  {
    return _broadcast;
  }

  public void setBroadcast(boolean broadcast)
  {
    _broadcast = broadcast;
  }

  /**
   * @return whether participants may reply
   */
  public boolean isReply()
  {
    return _reply;
  }

  public void setReply(boolean reply)
  {
    _reply = reply;
  }
}
