/*
 * Manages cross-listing links between a master (parent) course and its child courses, stored as
 * course_course rows, and the master enrollments copied from child enrollments. addChildToMaster
 * checks that the courses stay one level deep: the child has no master and is no master, and the
 * master is no child. It then writes the link and copies each child enrollment into the master,
 * unless the user is already enrolled there. removeCrossListCourseMembership undoes one copied
 * enrollment by deleting the child enrollment first and the master one after. loadParent and
 * isParentCourse back both these checks and the cross-listing queries.
 */
package blackboard.data.course.impl;

import blackboard.data.course.CourseCourse;
import blackboard.data.course.CourseCourseManager;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.FailedCrossListEnrollments;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.persist.impl.JdbcQueryHelper;

/**
 * Parent/child course links through the CourseCourse loader.
 */
public class CourseCourseManagerImpl implements CourseCourseManager
{
  @Override
  public CourseCourse loadParent( Id childCourseId ) throws PersistenceException
  {
    try
    {
      // For a course without a master the loader throws KeyNotFoundException; that becomes a null
      // result, which the checks in addChildToMaster rely on.
      return CourseCourseDbLoader.Default.getInstance().loadParent( childCourseId );
    }
    catch ( KeyNotFoundException e )
    {
      return null;
    }
  }

  @Override
  public boolean isParentCourse( Id courseId )
  {
    try
    {
      // A course is a parent when at least one link row names it as parent; the checked
      // PersistenceException is rethrown unchecked because this method declares none.
      return !CourseCourseDbLoader.Default.getInstance().loadByParentId( courseId ).isEmpty();
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  @Override
  public boolean isCourseCrossListed( Id courseId ) throws PersistenceException
  {
    // Cross-listed here means having children, so a child course answers false.
    return isParentCourse( courseId );
  }

  @Override
  public boolean removeCrossListCourseMembership( Id courseMembershipId ) throws PersistenceException
  {
    CourseMembership membership;
    try
    {
      // Loaded ignoring row status, so a membership already marked for removal is still found; an
      // unknown id returns false and nothing is deleted.
      membership = CourseMembershipDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus( courseMembershipId );
    }
    catch ( KeyNotFoundException e )
    {
      return false;
    }
    Id childCourseId = membership.getChildCourseId();
    // Only master enrollments copied from a child carry a valid child course id; for any other
    // membership nothing is deleted and false is returned.
    if ( !Id.isValid( childCourseId ) )
    {
      return false;
    }

    CourseMembership childMembership;
    try
    {
      // The matching child enrollment is the one for the child course and the same user.
      childMembership = CourseMembershipDbLoader.Default.getInstance()
          .loadByCourseAndUserId( childCourseId, membership.getUserId() );
    }
    catch ( KeyNotFoundException e )
    {
      // The child enrollment is already gone: the parent record is an ordinary one now.
      return false;
    }

    CourseMembershipDbPersister persister = CourseMembershipDbPersister.Default.getInstance();
    // The child row is deleted before the master row, so the second delete finds no child
    // enrollment.
    persister.deleteById( childMembership.getId() );
    // The child enrollment no longer exists, so this delete takes the ordinary path.
    persister.deleteById( courseMembershipId );
    return true;
  }

  /**
   * Parameter 1 is the master course id, parameter 2 the pk1 of the child's course_users row; the
   * copy keeps user, data source, role and the availability, email and roster flags, with
   * row_status 0 and the current time as enrollment date.
   */
  private static final String ENROLL_IN_MASTER_SQL =
      "insert into course_users (users_pk1, crsmain_pk1, child_crsmain_pk1, data_src_pk1, role, available_ind,"
      + " receive_email_ind, roster_ind, row_status, enrollment_date)"
      + " select users_pk1, ?, crsmain_pk1, data_src_pk1, role, available_ind, receive_email_ind, roster_ind, 0, now()"
      + " from course_users where pk1 = ?";

  @Override
  public FailedCrossListEnrollments addChildToMaster( Id childCourseId, Id masterCourseId ) throws PersistenceException
  {
    // Rejects invalid ids and merging a course into itself before any lookup is made.
    if ( !Id.isValid( childCourseId ) || !Id.isValid( masterCourseId ) || childCourseId.equals( masterCourseId ) )
    {
      throw new IllegalArgumentException( "A course can only be merged into another course" );
    }
    // These three checks keep the hierarchy one level deep. Example: after A is merged into B,
    // merging B into C fails at the second check because B is a master, and merging D into A fails
    // at the third because A is a child.
    if ( loadParent( childCourseId ) != null )
    {
      throw new IllegalArgumentException( "The course " + childCourseId.toExternalString() + " already has a master course" );
    }
    if ( isParentCourse( childCourseId ) )
    {
      throw new IllegalArgumentException( "The course " + childCourseId.toExternalString() + " is a master course" );
    }
    if ( loadParent( masterCourseId ) != null )
    {
      throw new IllegalArgumentException( "The course " + masterCourseId.toExternalString() + " is a child course" );
    }

    JdbcQueryHelper link = new JdbcQueryHelper( "insert into course_course (crsmain_parent_pk1, crsmain_pk1) values (?, ?)" );
    link.setId( 1, masterCourseId );
    link.setId( 2, childCourseId );
    // The link row is written before any enrollment is copied and stays in place when copies fail;
    // failures only show up in the result.
    link.executeUpdate();

    FailedCrossListEnrollments result = new FailedCrossListEnrollments();
    CourseMembershipDbLoader loader = CourseMembershipDbLoader.Default.getInstance();
    for ( CourseMembership childMembership : loader.loadByCourseId( childCourseId ) )
    {
      try
      {
        // If this load succeeds the user already has a master enrollment, so a message is recorded
        // and no copy is made; only KeyNotFoundException falls through to the insert.
        loader.loadByCourseAndUserId( masterCourseId, childMembership.getUserId() );
        result.addFailedEnrollmentMessage( "User " + childMembership.getUserId().toExternalString()
                                           + " is already enrolled in the master course" );
        continue;
      }
      catch ( KeyNotFoundException e )
      {
        // not enrolled in the master yet: enrolled below
      }
      try
      {
        // The master membership copies the child one and names the child course it comes from.
        JdbcQueryHelper enroll = new JdbcQueryHelper( ENROLL_IN_MASTER_SQL );
        enroll.setId( 1, masterCourseId );
        enroll.setId( 2, childMembership.getId() );
        enroll.executeUpdate();
      }
      catch ( PersistenceRuntimeException e )
      {
        // An insert that fails with PersistenceRuntimeException is recorded and the loop moves on
        // to the next enrollment; any other exception ends the method.
        result.addFailedEnrollmentMessage( "User " + childMembership.getUserId().toExternalString()
                                           + " could not be enrolled in the master course: " + e.getMessage() );
      }
    }
    // The result is empty when every child enrollment was copied or the child course has none.
    return result;
  }
}
