/*
 * Maps one course_msg_participant row: one user's copy of one course message, placed in one folder
 * and carrying that user's own read flag. The DAO finds a row by message, user and folder
 * together.
 */
package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A course message in one user's box: the folder it sits in and whether the user has read it.
 */
@Table("course_msg_participant")
public class CourseMessageParticipant extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(CourseMessageParticipant.class);

  @Column("course_msg_pk1")
  @RefersTo(CourseMessage.class)
  private Id _courseMessageId;

  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  /**
   * Points either to a shared system folder row (inbox or sent, no user) or to a personal folder
   * of this user, so a sender's sent copy and a recipient's inbox copy are separate rows.
   */
  @Column("course_msg_folder_pk1")
  @RefersTo(CourseMessageFolder.class)
  private Id _courseMessageFolderId;

  /**
   * Read state belongs to this copy only; marking it read leaves other users' rows of the same
   * message unchanged.
   */
  @Column("read_ind")
  private boolean _read;

  public Id getCourseMessageId()
  {
    return _courseMessageId;
  }

  public void setCourseMessageId(Id courseMessageId)
  {
    _courseMessageId = courseMessageId;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Id getCourseMessageFolderId()
  {
    return _courseMessageFolderId;
  }

  public void setCourseMessageFolderId(Id courseMessageFolderId)
  {
    _courseMessageFolderId = courseMessageFolderId;
  }

  public boolean isRead()
  {
    return _read;
  }

  public void setRead(boolean read)
  {
    _read = read;
  }
}
