/*
 * Records a course deletion through the lifecycle event manager and loads the stored event by the
 * course Id. The event is then handed to a dispatcher whose only listener collects what it
 * receives.
 */
package blackboard.platform.course.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;
import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A deleted course is recorded as a DELETE lifecycle event, which the course dispatcher hands to
 * its listeners as a course event.
 */
class CourseLifecycleEventManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void courseDeletedIsRecordedAndDispatched() throws Exception
  {
    // The course is never inserted; only its Id is used. A nanoTime of 1000050 gives 1000050 %
    // 99999 = 60, so the key is 900060.
    Id courseId = Id.generateId(Course.DATA_TYPE, 900000 + (int) (System.nanoTime() % 99999));
    CourseLifecycleEventManager.Factory.getInstance().handleCourseDeleted(courseId);

    List<ObjectLifecycleEvent> stored = new ObjectLifecycleEventDAO().loadByObjectId(courseId);
    assertEquals(1, stored.size());
    assertEquals(BaseLifecycleEvent.EventType.DELETE, stored.get(0).getEventType());

    List<CourseLifecycleEvent> received = new ArrayList<>();
    CourseLifecycleEventListener listener = event -> received.add(event);
    // Overriding getListeners makes the local collecting listener the one the dispatcher hands the
    // event to.
    CourseLifecycleEventDispatcher dispatcher = new CourseLifecycleEventDispatcher()
    {
      @Override
      public Collection<CourseLifecycleEventListener> getListeners()
      {
        return Collections.singletonList(listener);
      }
    };
    // With one listener, dispatch is expected to return 1, and the list then holds the converted
    // course event.
    assertEquals(1, dispatcher.dispatch(stored.get(0)));
    assertEquals(courseId, received.get(0).getCourseId());
    assertEquals(BaseLifecycleEvent.EventType.DELETE, received.get(0).getEventType());
  }
}
