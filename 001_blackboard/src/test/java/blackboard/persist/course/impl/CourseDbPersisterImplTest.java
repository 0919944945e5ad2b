/*
 * Integration tests that save and delete courses through the bound CourseDbPersister. Results are
 * checked by reloading with CourseDbLoader and by reading what saving leaves behind: the lifecycle
 * events recorded for an update, and the grade center settings and score schema that a new course
 * gets. Each test creates its own course with a nanoTime-based id, so the tests share only the
 * started platform.
 */
package blackboard.persist.course.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbPersister;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CourseDbPersisterImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    // Runs once for the class, before any test uses the persister or loaders.
    PlatformTestSupport.start();
  }

  @Test
  void courseIsCreatedThenMadeAvailable() throws Exception
  {
    String courseId = "PERSIST-" + System.nanoTime();
    Course course = new Course();
    course.setCourseId( courseId );
    course.setTitle( "Persisted course" );
    // The course starts unavailable so that the later update makes a change the loader can see.
    course.setIsAvailable( false );
    CourseDbPersister persister = CourseDbPersister.Default.getInstance();
    persister.persist( course );

    Course stored = CourseDbLoader.Default.getInstance().loadById( course.getId() );
    assertEquals( courseId, stored.getCourseId() );
    // The batch uid is never set, yet after persist the test expects it on the same object to
    // equal the course id.
    assertEquals( courseId, course.getBatchUid() );

    // The loader may hand out a cached course, so the state before the change is the saved object.
    Course available = CourseDbLoader.Default.getInstance().loadById( course.getId() );
    available.setIsAvailable( true );
    // The first argument carries the change and the second is the state before it.
    persister.persist( available, course );

    assertTrue( CourseDbLoader.Default.getInstance().loadById( course.getId() ).getIsAvailable() );
    List<ObjectLifecycleEvent> events = new ObjectLifecycleEventDAO().loadByObjectId( course.getId() );
    // Exactly one event, and it is an UPDATE, so creating the course records no event for this
    // object under loadByObjectId.
    assertEquals( 1, events.size() );
    assertEquals( BaseLifecycleEvent.EventType.UPDATE, events.get( 0 ).getEventType() );
  }

  @Test
  void deletedCourseIsGone() throws Exception
  {
    Course course = new Course();
    course.setCourseId( "DELETE-" + System.nanoTime() );
    course.setTitle( "Deleted course" );
    CourseDbPersister.Default.getInstance().persist( course );

    CourseDbPersister.Default.getInstance().deleteById( course.getId() );

    // After deletion, the loader throws KeyNotFoundException rather than returning null.
    assertThrows( KeyNotFoundException.class, () -> CourseDbLoader.Default.getInstance().loadById( course.getId() ) );
  }

  @Test
  void newCourseHasAGradeCenter() throws Exception
  {
    Course course = new Course();
    course.setCourseId( "GRADES-" + System.nanoTime() );
    course.setTitle( "Course with a grade center" );
    CourseDbPersister.Default.getInstance().persist( course );

    // A course created through the persister gets grade center settings with two frozen columns.
    assertEquals( 2, GradebookManagerFactory.getInstanceWithoutSecurityCheck().getGradebookSettings( course.getId() ).getNumFrozenColumns() );
    // Creation also leaves exactly one grading schema whose title is the SCORE type's title.
    assertEquals( 1, GradingSchemaDAO.get().loadByCourseIdAndTitle( course.getId(), BaseGradingSchema.Type.SCORE.getTitle(), true ).size() );
  }
}
