package blackboard.data.message.domain;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A folder of the relational message boxes. The two system folders (inbox and sent) are shared
 * rows with a system label ("message.inbox", "message.sent") and no user; a personal folder
 * belongs to one user in one course and has the label the user gave it.
 */
@Table("course_msg_folder")
public class CourseMessageFolder extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(CourseMessageFolder.class);

  /**
   * This holds the user's own text for a personal folder.
   */
  @Column(value = "label", multiByte = true)
  private String _label;

  /**
   * For system folders this is set to "message.inbox" or "message.sent". Folder queries pick a
   * system folder by this label, not by its key.
   */
  @Column("system_label")
  private String _systemLabel;

  /**
   * This is null for the shared system folders; it is set only on personal folders.
   */
  @Column("users_pk1")
  @RefersTo(User.class)
  private Id _userId;

  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  public String getLabel()
  {
    return _label;
  }

  public void setLabel(String label)
  {
    _label = label;
  }

  public String getSystemLabel()
  {
    return _systemLabel;
  }

  public void setSystemLabel(String systemLabel)
  {
    _systemLabel = systemLabel;
  }

  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }
}
