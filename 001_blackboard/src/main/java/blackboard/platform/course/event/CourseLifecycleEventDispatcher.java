/*
 * Routes object lifecycle events whose source is a course to the course listeners registered as
 * extensions. canHandle accepts only the course data type, getListeners looks up extensions under
 * the listener's extension point, and transformEvent copies the object id, creation date and event
 * type into a CourseLifecycleEvent.
 */
package blackboard.platform.course.event;

import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.impl.BaseObjectLifecycleEventDispatcherAdapterImpl;

import java.util.Collection;

/**
 * This is the base adapter that handles dispatching the lifecycle events to
 * its associated CourseLifecycleEventListener listeners.
 */
public class CourseLifecycleEventDispatcher extends BaseObjectLifecycleEventDispatcherAdapterImpl<CourseLifecycleEvent, CourseLifecycleEventListener>
{
  @Override
  public boolean canHandle(DataType eventSourceType)
  {
    // Calling equals on the argument means a null source type throws instead of returning false.
    return eventSourceType.equals(Course.DATA_TYPE);
  }

  @Override
  public Collection<CourseLifecycleEventListener> getListeners()
  {
    return ExtensionRegistryFactory.getInstance().getExtensions(CourseLifecycleEventListener.EXTENSION_POINT);
  }

  @Override
  public CourseLifecycleEvent transformEvent(ObjectLifecycleEvent event)
  {
      return new CourseLifecycleEvent(event.getObjectId(), event.getDateCreated(), event.getEventType());
  }
}
