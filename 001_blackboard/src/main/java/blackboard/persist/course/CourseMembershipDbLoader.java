package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads {@link CourseMembership} objects (enrollments of users in courses). Only memberships
 * whose row status is enabled are returned; a heavy load also attaches the member's User.
 */
@PublicAPI
public interface CourseMembershipDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "CourseMembershipDbLoader";

  /**
   * Same as the three-argument form with no connection and a light load.
   */
  CourseMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Runs on the given connection instead of the loader's own.
   */
  CourseMembership loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * bHeavy attaches the member's User to the membership.
   */
  CourseMembership loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns only an enabled membership and throws KeyNotFoundException when the user has none in
   * the course.
   */
  CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException;

  /**
   * @param bHeavy attach the User
   * @param bIgnoreRowStatus return the membership whatever its row status
   */
  CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean bHeavy,
                                         boolean bIgnoreRowStatus) throws KeyNotFoundException, PersistenceException;

  /**
   * Without bHeavy the members' User objects are not attached.
   */
  BbList<CourseMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  BbList<CourseMembership> loadByCourseId(Id courseId, Connection con, boolean bHeavy) throws KeyNotFoundException,
      PersistenceException;

  BbList<CourseMembership> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByUserId(Id userId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByUserId(Id userId, Connection con, boolean bHeavy) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Returns the enabled memberships of the course that hold this one role.
   */
  BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role)
      throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection con)
      throws KeyNotFoundException, PersistenceException;

  BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection con,
                                                 boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  /**
   * A membership matches when it holds any role of the list.
   */
  List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<CourseMembership.Role> roles)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the user's memberships in one of the roles, in courses of the service level (null for
   * every level).
   */
  List<CourseMembership> loadByUserIdAndRoles(Id userId, Course.ServiceLevel serviceLevel,
                                              List<CourseMembership.Role> roles)
      throws KeyNotFoundException, PersistenceException;

  /** Loads the memberships whose course role acts as instructor. */
  BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) throws KeyNotFoundException,
      PersistenceException;

  /** Loads the child-course membership that belongs to the given parent-course membership. */
  CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentMembershipId)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the memberships that match all given lists; a null list does not filter.
   *
   * @param courseUserIds membership ids
   * @param courseIds course ids
   * @param userIds user ids
   * @param roles course roles
   */
  List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(List<Id> courseUserIds, List<Id> courseIds,
      List<Id> userIds, List<CourseMembership.Role> roles) throws PersistenceException;

  /** @return true when the user has an enabled, available membership in the course */
  boolean isCourseUserEnrollmentAvailable(Id courseId, Id userId) throws PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Returns the loader registered under {@link CourseMembershipDbLoader#TYPE}.
     */
    public static CourseMembershipDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // If a loader of another class is registered under TYPE, this cast throws
      // ClassCastException.
      return (CourseMembershipDbLoader) pm.getLoader(CourseMembershipDbLoader.TYPE);
    }
  }
}
