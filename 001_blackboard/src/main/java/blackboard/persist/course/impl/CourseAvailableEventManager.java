package blackboard.persist.course.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEvent;
import blackboard.platform.lifecycle.event.ObjectLifecycleEventPropertyImpl;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventDAO;
import blackboard.platform.lifecycle.event.service.impl.ObjectLifecycleEventPropertyImplDAO;

import java.util.Calendar;

/**
 * Records when a saved course becomes available to its students: it was disabled or unavailable
 * before the save and is enabled and available after it. The record is an update lifecycle event of
 * the course with the property {@link #PROPERTY} going from false to true.
 */
public class CourseAvailableEventManager
{
  /** The property of the recorded event. */
  public static final String PROPERTY = "CourseAvailable";

  public static final IFactory<CourseAvailableEventManager> Factory =
      SingletonFactory.getFactory( CourseAvailableEventManager.class );

  private final ObjectLifecycleEventDAO _eventDao = new ObjectLifecycleEventDAO();
  private final ObjectLifecycleEventPropertyImplDAO _propertyDao = new ObjectLifecycleEventPropertyImplDAO();

  /**
   * @param newCourse the course as saved
   * @param oldCourse the course as it was stored before the save
   * @return true when the course became available and the event was recorded
   */
  public boolean registerCourseAvailable( Course newCourse, Course oldCourse )
  {
    // Records only the transition: a course that was already available before the save, or is not
    // available after it, yields no event.
    if ( !isAvailable( newCourse ) || isAvailable( oldCourse ) )
    {
      return false;
    }
    ObjectLifecycleEvent event = new ObjectLifecycleEvent();
    event.setObjectId( newCourse.getId() );
    event.setEventType( BaseLifecycleEvent.EventType.UPDATE );
    event.setDateCreated( Calendar.getInstance() );
    // The property refers to the event by its id, so the event is persisted first.
    _eventDao.persist( event );

    ObjectLifecycleEventPropertyImpl property = new ObjectLifecycleEventPropertyImpl();
    property.setParentEventId( event.getId() );
    property.setProperty( PROPERTY );
    // The old and new values are stored as the strings "false" and "true".
    property.setOldValue( Boolean.FALSE.toString() );
    property.setNewValue( Boolean.TRUE.toString() );
    _propertyDao.persist( property );
    return true;
  }

  private static boolean isAvailable( Course course )
  {
    // A missing RowStatus attribute counts as enabled; any value other than 0 makes the course
    // unavailable even when its available flag is set.
    Integer rowStatus = course.getBbAttributes().getInteger( "RowStatus" );
    return course.getIsAvailable() && ( rowStatus == null || rowStatus.intValue() == 0 );
  }
}
