/*
 * Course lookups and checks behind one shared instance. It loads a course with or without its row
 * status taken into account, tells whether a course is the system course and builds the alert
 * messages shown for a course. It also starts the Ultra conversion of a new course when that
 * course already holds content.
 */
package blackboard.data.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerEx;
import blackboard.data.course.convert.UltraConversionManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.course.CourseDbLoaderEx;
import blackboard.persist.impl.JdbcQueryHelper;

/**
 * Course reads through the course loaders.
 */
public class CourseManagerImpl implements CourseManagerEx
{
  /**
   * The single shared instance returned by getInstance; the class holds no state.
   */
  private static final CourseManagerImpl INSTANCE = new CourseManagerImpl();

  public static CourseManagerImpl getInstance()
  {
    return INSTANCE;
  }

  @Override
  public Course getCourse( Id courseId ) throws KeyNotFoundException, PersistenceException
  {
    return CourseDbLoader.Default.getInstance().loadById( courseId );
  }

  @Override
  public Course getCourseIgnoreRowStatus( Id courseId ) throws KeyNotFoundException, PersistenceException
  {
    return CourseDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus( courseId );
  }

  @Override
  public boolean isSystemCourse( Course course )
  {
    try
    {
      Course systemCourse = CourseDbLoader.Default.getInstance().loadSystemCourse();
      // Compared by id, so a separately loaded copy of the system course also matches.
      return systemCourse.getId().equals( course.getId() );
    }
    catch ( KeyNotFoundException e )
    {
      // When no system course can be found, no course counts as the system course.
      return false;
    }
    catch ( PersistenceException e )
    {
      throw new blackboard.persist.PersistenceRuntimeException( e );
    }
  }

  @Override
  public java.util.List<String> getCourseAlerts( Id courseId, Id userId ) throws PersistenceException
  {
    java.util.List<String> alerts = new java.util.ArrayList<>();
    // A null user gets no alerts, and the course is not loaded at all.
    if ( userId == null )
    {
      return alerts;
    }
    // An unknown course throws KeyNotFoundException rather than returning an empty list.
    Course course = getCourse( courseId );
    if ( !course.getIsAvailable() )
    {
      alerts.add( blackboard.util.BundleUtil.getMessage( "course", "course.alert.unavailable" ) );
    }
    java.util.Calendar end = course.getEndDate();
    // An end date strictly before now adds the ended alert, formatted with the default locale's
    // date format; a course with no end date gets no such alert.
    if ( end != null && end.before( java.util.Calendar.getInstance() ) )
    {
      alerts.add( blackboard.util.BundleUtil.getFormattedMessage( "course", "course.alert.ended",
                                                                  java.text.DateFormat.getDateInstance().format( end.getTime() ) ) );
    }
    return alerts;
  }

  @Override
  public void conditionallyConvertNewCourseToUltra( Course course ) throws PersistenceException
  {
    // Organizations, and courses whose Ultra status is anything but ULTRA_DECIDED, are left as
    // they are.
    if ( course.isOrganization() || course.getUltraStatus() != Course.UltraStatus.ULTRA_DECIDED )
    {
      return;
    }
    // A one-element array, so the row callback lambda can write the count back.
    int[] contentCount = new int[1];
    JdbcQueryHelper helper = new JdbcQueryHelper( "select count(*) from course_contents where crsmain_pk1 = ?" );
    helper.setId( 1, course.getId() );
    helper.forEach( row -> contentCount[0] = row.getInt( 1 ) );
    // A course with no content rows is not converted; any count above zero triggers the
    // conversion.
    if ( contentCount[0] > 0 )
    {
      UltraConversionManager.Factory.getInstance().convertCourse( course );
    }
  }
}
