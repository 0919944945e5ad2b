package blackboard.platform.course.event;

import blackboard.platform.lifecycle.event.ObjectLifecycleEventListener;

/**
 * This is the base Listener implementation that will notify all attached lifecycle events
 * when a course matching the event types specified.
 */
public interface CourseLifecycleEventListener extends ObjectLifecycleEventListener<CourseLifecycleEvent>
{
  /**
   * Listeners must be registered under this exact extension point name, because the dispatcher
   * queries the registry with it.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseLifecycleEventListener";
}
