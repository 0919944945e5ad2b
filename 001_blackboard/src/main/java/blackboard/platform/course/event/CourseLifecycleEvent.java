package blackboard.platform.course.event;

import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;

import java.util.Calendar;

/**
 * This is the base implementation of the course lifecycle event.
 */
public class CourseLifecycleEvent extends BaseLifecycleEvent
{
  /**
   * Default constructor.
   *
   * @param courseId id of the course the event happened on.
   * @param created  Date the event was created.
   * @param eventType Type of the event.
   */
  public CourseLifecycleEvent(Id courseId, Calendar created, EventType eventType)
  {
    // Fields are inherited from BaseLifecycleEvent; the constructor stores the arguments as given,
    // so a null course id or date passes through unchecked.
    _courseId = courseId;
    _dateCreated = created;
    _eventType = eventType;
  }

  /**
   * Returns the course id that the course lifecycle event happened on.
   * @return id of the course.
   */
  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * The id of the course the event happened on.
   */
  private Id _courseId;
}
