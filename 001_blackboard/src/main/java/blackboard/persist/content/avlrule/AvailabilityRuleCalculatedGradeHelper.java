package blackboard.persist.content.avlrule;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.GradebookManagerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Availability rules with grade criteria on calculated gradebook columns (calculated_ind other than
 * 'N') are only right when the calculated grades are current. Loaders that evaluate rules call this
 * helper first: it recomputes the stale calculated grades of the member (or of every member) through
 * the gradebook, and only in courses that have such criteria.
 */
public class AvailabilityRuleCalculatedGradeHelper
{
  /**
   * The helper holds no state, so one shared instance serves every caller.
   */
  private static final AvailabilityRuleCalculatedGradeHelper INSTANCE = new AvailabilityRuleCalculatedGradeHelper();

  /**
   * Any count above zero means the course needs a refresh. A column whose calculated_ind is null
   * fails the <> test and counts as not calculated.
   */
  private static final String COURSE_HAS_CRITERIA_SQL =
      "select count(*) from avl_crit c join gradebook_main gm on gm.pk1 = c.gradebook_main_pk1"
      + " where gm.crsmain_pk1 = ? and gm.calculated_ind <> 'N'";

  public static AvailabilityRuleCalculatedGradeHelper get()
  {
    return INSTANCE;
  }

  /** The course of the content item. */
  public Id getCourseId( Id contentId ) throws PersistenceException
  {
    // A one-element array lets the lambda assign the result, since a lambda may only capture
    // effectively final locals.
    Id[] courseId = new Id[1];
    JdbcQueryHelper helper = new JdbcQueryHelper( "select crsmain_pk1 from course_contents where pk1 = ?" );
    helper.setId( 1, contentId );
    try
    {
      // When no row matches, the slot stays null and the check below throws.
      helper.forEach( row -> courseId[0] = row.getId( 1, Course.DATA_TYPE ) );
    }
    catch ( PersistenceRuntimeException e )
    {
      // forEach reports failures unchecked; rewrapping keeps the declared checked
      // PersistenceException.
      throw new PersistenceException( e.getMessage(), e );
    }
    if ( courseId[0] == null )
    {
      throw new KeyNotFoundException( "No content item " + contentId.toExternalString() );
    }
    return courseId[0];
  }

  /**
   * For each course: whether one of its availability criteria names a calculated column.
   *
   * @throws PersistenceRuntimeException when the criteria cannot be read
   */
  public Map<Id, Boolean> doesCourseContainCalculatedGradeCriteria( List<Id> courseIds )
  {
    Map<Id, Boolean> result = new HashMap<>();
    try
    {
      for ( Id courseId : courseIds )
      {
        // Invalid ids are left out of the map, so get() on them returns null, not false.
        if ( Id.isValid( courseId ) )
        {
          result.put( courseId, hasCalculatedGradeCriteria( courseId ) );
        }
      }
    }
    catch ( PersistenceException e )
    {
      // The first failing course aborts the loop, and the results gathered so far are dropped.
      throw new PersistenceRuntimeException( e );
    }
    return result;
  }

  /** Refreshes the member's calculated grades when the course has criteria that need them. */
  public void refreshGradesIfNeeded( Id courseMembershipId, Id courseId ) throws PersistenceException
  {
    if ( hasCalculatedGradeCriteria( courseId ) )
    {
      GradebookManagerFactory.getInstanceWithoutSecurityCheck().refreshCalculatedGrades( courseId, courseMembershipId );
    }
  }

  public void refreshGradesIfNeededByUserId( Id userId, Id courseId ) throws PersistenceException
  {
    refreshGradesIfNeededByUserId( userId, courseId, false );
  }

  /**
   * Refreshes the grades of the user's membership in the course; a user who is not enrolled has no
   * grades. With criteriaKnown the caller has already found that the course has such criteria.
   */
  public void refreshGradesIfNeededByUserId( Id userId, Id courseId, boolean criteriaKnown )
    throws PersistenceException
  {
    // Invalid ids return before any query runs.
    if ( !Id.isValid( userId ) || !Id.isValid( courseId ) )
    {
      return;
    }
    // With criteriaKnown set, the count query is skipped.
    if ( !criteriaKnown && !hasCalculatedGradeCriteria( courseId ) )
    {
      return;
    }
    CourseMembership membership;
    try
    {
      membership = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId( courseId, userId );
    }
    catch ( KeyNotFoundException e )
    {
      // A user who is not enrolled has nothing to refresh; this is not an error.
      return;
    }
    GradebookManagerFactory.getInstanceWithoutSecurityCheck().refreshCalculatedGrades( courseId, membership.getId() );
  }

  public void refreshGradesIfNeededByUserAndContentId( Id userId, Id contentId ) throws PersistenceException
  {
    // An unknown content id throws KeyNotFoundException before any refresh.
    refreshGradesIfNeededByUserId( userId, getCourseId( contentId ) );
  }

  public void refreshGradesIfNeededByContentId( Id courseMembershipId, Id contentId ) throws PersistenceException
  {
    refreshGradesIfNeeded( courseMembershipId, getCourseId( contentId ) );
  }

  /** Refreshes the stale calculated grades of every member of the content item's course. */
  public void refreshGradesForAllMembersByContentId( Id contentId ) throws PersistenceException
  {
    // Throws KeyNotFoundException for an unknown content item, before the count query.
    Id courseId = getCourseId( contentId );
    if ( hasCalculatedGradeCriteria( courseId ) )
    {
      GradebookManagerFactory.getInstanceWithoutSecurityCheck().refreshCalculatedGrades( courseId );
    }
  }

  private boolean hasCalculatedGradeCriteria( Id courseId ) throws PersistenceException
  {
    int[] count = new int[1];
    JdbcQueryHelper helper = new JdbcQueryHelper( COURSE_HAS_CRITERIA_SQL );
    helper.setId( 1, courseId );
    try
    {
      // count(*) always yields exactly one row, so the slot is always set.
      helper.forEach( row -> count[0] = row.getInt( 1 ) );
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new PersistenceException( e.getMessage(), e );
    }
    // For example, two criteria on calculated columns give a count of 2 and true; none gives 0 and
    // false.
    return count[0] > 0;
  }
}
