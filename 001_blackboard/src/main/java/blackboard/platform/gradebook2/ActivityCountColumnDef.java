package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Defines an activity count column of a course: the gradebook column whose grade is the number of
 * times a student performed one kind of activity (type and name, for example a tool and an action).
 */
@Table("gradebook_activity_count_def")
public class ActivityCountColumnDef extends AbstractIdentifiable
{
  /**
   * The type given to the ids of these definitions.
   */
  public static final DataType DATA_TYPE = new DataType(ActivityCountColumnDef.class);

  /**
   * The course the count column belongs to.
   */
  @Column("crsmain_pk1")
  @RefersTo(Course.class)
  private Id _courseId;

  /**
   * Links the definition to the gradebook column that shows the count.
   */
  @Column("gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _gradableItemId;

  /**
   * Together with the name, this says which activity is counted for each student.
   */
  @Column("activity_type")
  private String _activityType;

  /**
   * Mapped as multi-byte, so the name may hold non-ASCII text.
   */
  @Column(value = "activity_name", multiByte = true)
  private String _activityName;

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  /**
   * @return the gradebook column showing the count, or null before the column is made
   */
  public Id getGradableItemId()
  {
    return _gradableItemId;
  }

  public void setGradableItemId(Id gradableItemId)
  {
    _gradableItemId = gradableItemId;
  }

  public String getActivityType()
  {
    return _activityType;
  }

  public void setActivityType(String activityType)
  {
    _activityType = activityType;
  }

  public String getActivityName()
  {
    return _activityName;
  }

  public void setActivityName(String activityName)
  {
    _activityName = activityName;
  }
}
