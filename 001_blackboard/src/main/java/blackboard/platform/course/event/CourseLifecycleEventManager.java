package blackboard.platform.course.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.platform.course.event.impl.CourseLifecycleEventManagerImpl;

/**
 * This is the base interface class to interact with all of the lifecycle events. Its mostly an internal use
 * interface, and it is suggested to use the event listeners instead
 *
 * <pre>
 * <u>Supported Events</u>
 * <ul>
 *   <li>Deleted - Someone deleted a course</li>
 * </ul>
 *</pre>
 */
public interface CourseLifecycleEventManager
{
  /**
   * A single shared instance, wrapped so each call runs inside a transaction; the recorded delete
   * event is persisted within that transaction.
   */
  public static final IFactory<CourseLifecycleEventManager> Factory = SingletonFactory.getTransactionWrappedFactory(
      CourseLifecycleEventManager.class, new CourseLifecycleEventManagerImpl());

  /**
   * Called when a course is deleted and the course id is known.
   * @param courseId Id of the course that was deleted.
   */
  public void handleCourseDeleted(Id courseId);
}
