/*
 * Records a course deletion as a stored object lifecycle event. handleCourseDeleted builds an
 * ObjectLifecycleEvent from the course id, the DELETE type and the current time, then persists it
 * through a DAO created once per manager instance. The write runs inside
 * AccessController.doPrivileged, so it is checked against this code's own permissions rather than
 * those of its callers.
 */
package blackboard.platform.course.event.impl;

import blackboard.persist.Id;
import blackboard.platform.course.event.CourseLifecycleEventManager;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Calendar;

/**
 * This is the base implementation of the course lifecycle event manager.
 */
public class CourseLifecycleEventManagerImpl implements CourseLifecycleEventManager
{
  /**
   * Default constructor.
   */
  public CourseLifecycleEventManagerImpl()
  {
    _eventDao = new ObjectLifecycleEventDAO();
  }

  @Override
  public void handleCourseDeleted(Id courseId)
  {
    AccessController.doPrivileged(new PrivilegedAction<Void>()
    {
      /**
       * {@inheritDoc}
       */
      @Override
      public Void run()
      {
        ObjectLifecycleEvent evt = new ObjectLifecycleEvent();
        evt.setObjectId(courseId);
        evt.setEventType(BaseLifecycleEvent.EventType.DELETE);
        // The timestamp is taken when the event is built, in the default time zone.
        evt.setDateCreated(Calendar.getInstance());
        _eventDao.persist(evt);
        return null;
      }
    });
  }

  /**
   * Persist manager used to store lifecycle events.
   */
  private ObjectLifecycleEventDAO _eventDao;
}
