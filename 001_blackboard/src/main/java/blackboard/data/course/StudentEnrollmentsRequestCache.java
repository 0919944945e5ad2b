package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The enrollments of one user, loaded once (for one request) and looked up by course id.
 */
public class StudentEnrollmentsRequestCache
{
  private final Id _userId;
  /**
   * This map holds one membership per course. If two memberships share a course id, the later one
   * replaces the earlier.
   */
  private final Map<Id, CourseMembership> _byCourseId = new HashMap<Id, CourseMembership>();

  /**
   * Loads the enrollments of the user.
   */
  public StudentEnrollmentsRequestCache( Id userId ) throws PersistenceException
  {
    _userId = userId;
    // Memberships are loaded only here, so enrollment changes made afterwards are not seen. Any
    // persistence failure other than a missing key reaches the caller.
    try
    {
      for ( CourseMembership membership : CourseMembershipDbLoader.Default.getInstance().loadByUserId( userId ) )
      {
        _byCourseId.put( membership.getCourseId(), membership );
      }
    }
    catch ( KeyNotFoundException e )
    {
      // The user has no enrollments.
    }
  }

  public Id getUserId()
  {
    return _userId;
  }

  /**
   * Returns whether the user is enrolled in the course.
   */
  public boolean isEnrolled( Id courseId )
  {
    return _byCourseId.containsKey( courseId );
  }

  /**
   * Returns the user's membership in the course, or null.
   */
  public CourseMembership getMembership( Id courseId )
  {
    return _byCourseId.get( courseId );
  }

  /**
   * Returns the user's role in the course, or null when he is not enrolled.
   */
  public CourseMembership.Role getRole( Id courseId )
  {
    CourseMembership membership = _byCourseId.get( courseId );
    return membership == null ? null : membership.getRole();
  }

  public Collection<CourseMembership> getMemberships()
  {
    // The map is filled only in the constructor, so this view never changes.
    return Collections.unmodifiableCollection( _byCourseId.values() );
  }
}
