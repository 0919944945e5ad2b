package blackboard.data.course.impl;

import blackboard.data.course.CourseCourse;
import blackboard.data.course.CourseCourseManager;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseCourseDbLoader;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.course.CourseMembershipDbPersister;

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
    return isParentCourse( courseId );
  }

  @Override
  public boolean removeCrossListCourseMembership( Id courseMembershipId ) throws PersistenceException
  {
    CourseMembership membership;
    try
    {
      membership = CourseMembershipDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus( courseMembershipId );
    }
    catch ( KeyNotFoundException e )
    {
      return false;
    }
    Id childCourseId = membership.getChildCourseId();
    if ( !Id.isValid( childCourseId ) )
    {
      return false;
    }

    CourseMembership childMembership;
    try
    {
      childMembership = CourseMembershipDbLoader.Default.getInstance()
          .loadByCourseAndUserId( childCourseId, membership.getUserId() );
    }
    catch ( KeyNotFoundException e )
    {
      // The child enrollment is already gone: the parent record is an ordinary one now.
      return false;
    }

    CourseMembershipDbPersister persister = CourseMembershipDbPersister.Default.getInstance();
    persister.deleteById( childMembership.getId() );
    // The child enrollment no longer exists, so this delete takes the ordinary path.
    persister.deleteById( courseMembershipId );
    return true;
  }
}
