package blackboard.test;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManagerFactory;

import java.math.BigDecimal;

/**
 * Rows that grade center tests start from: a course, its students, and score columns.
 */
public final class GradebookTestData
{
  private GradebookTestData()
  {
  }

  /** Runs an insert with string and id values and returns the new row's key. */
  public static Id insert( DataType type, String sql, Object... values ) throws Exception
  {
    try ( JdbcQueryHelper h = new JdbcQueryHelper( sql, true ) )
    {
      // Values are bound in order to parameters 1, 2, ...; each must be an Id or a String, and
      // anything else fails the cast.
      for ( int i = 0; i < values.length; i++ )
      {
        if ( values[ i ] instanceof Id )
        {
          h.setId( i + 1, (Id) values[ i ] );
        }
        else
        {
          h.setString( i + 1, (String) values[ i ] );
        }
      }
      h.executeUpdate();
      // The new row's key is returned as an Id of the given data type.
      return h.getGeneratedKey( type );
    }
  }

  /** A course stored through the course persister, which gives it its grade center; ultra_status may be null. */
  public static Id course( String courseId, String ultraStatus ) throws Exception
  {
    Course course = new Course();
    course.setCourseId( courseId );
    course.setTitle( "Course " + courseId );
    CourseDbPersister.Default.getInstance().persist( course );
    // The course id only exists after persisting, so ultra_status is written afterwards by plain
    // SQL on that pk1.
    new JdbcQueryHelper( "UPDATE course_main SET ultra_status = ? WHERE pk1 = ?" ).setString( 1, ultraStatus ).setId( 2, course.getId() )
        .executeUpdate();
    return course.getId();
  }

  /** A new user; returns its id. */
  public static Id user( String userName, String lastName ) throws Exception
  {
    // The first name is always "Test"; only the user name and last name vary.
    return insert( User.DATA_TYPE, "INSERT INTO users (user_id, firstname, lastname) VALUES (?, 'Test', ?)", userName, lastName );
  }

  /** Enrols the user in the course as a student; returns the membership id. */
  public static Id student( Id courseId, Id userId ) throws Exception
  {
    // Role 'S' is what makes the membership a student one.
    return insert( CourseMembership.DATA_TYPE, "INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'S')",
                   courseId, userId );
  }

  /** A score column saved through the column manager. */
  public static GradableItem column( Id courseId, String title, String points ) throws Exception
  {
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( title );
    // Points are parsed from a string, so "10.5" stays exact; a non-numeric string throws
    // NumberFormatException.
    item.setPointsBigDecimal( new BigDecimal( points ) );
    // Saved without a security check, so no user permissions are needed.
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    return item;
  }
}
