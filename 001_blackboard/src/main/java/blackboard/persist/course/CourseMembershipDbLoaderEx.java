package blackboard.persist.course;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SelectQuery;

import java.util.List;
import java.util.Map;

/**
 * Bridge interface that provides methods to loader {@link blackboard.data.course.CourseMembership} objects
 *
 */
public interface CourseMembershipDbLoaderEx extends CourseMembershipDbLoader
{
  /**
   * The factory is keyed by CourseMembershipDbLoader.TYPE, not a name of its own. The object
   * registered under that shared name must therefore also implement this Ex interface for the
   * factory to hand back a usable instance.
   */
  public final static  DbLoaderFactory<CourseMembershipDbLoaderEx> Default
  = DbLoaderFactory.newInstance(CourseMembershipDbLoaderEx.class, CourseMembershipDbLoader.TYPE);

  /**
   * Loads a CourseMembership object by ID without checking row status.
   * @param membershipId
   * @return CourseMembership
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public CourseMembership loadByIdIgnoreRowStatus(Id membershipId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a CourseMembership object based on course and user IDs, regardless of row status.
   * Should ONLY be used by course copy/backup/restore.
   *
   * @param courseId course ID
   * @param userId   course user ID
   * @return course membership without checking the row status
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public CourseMembership loadByCourseAndUserIdIgnoreRowStatus(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all non-Student and non-Guest user's memberships.
   *
   * @param courseId course ID
   * @return Returns the list of non-Student and non-Guest memberships.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public List<CourseMembership> loadNonStudentsAndGuests(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads all the unavailable students in a particular course.
   *
   * @param id primary course ID
   * @returns List of unavailable students in a course.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  BbList<CourseMembership> loadExplicitlyDisabledByCourseId(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads the unavailable students in a child course of a parent course.
   * @param parentId primary course ID
   * @param childId child course ID
   * @return A List of CourseMemberships for the unavailable users
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  List<CourseMembership> loadExplicitlyDisabledByCourseIdAndChildCourseId(Id parentId, Id childId) throws KeyNotFoundException, PersistenceException;


  /**
   * Returns a map containing the student membership for the given primary course and the student membership for the same student in the child course.
   *
   * The <code>CourseMemberships</code> of the students in the map do not have non-row data (i.e. User object) properly set, only the ID
   * If non-row data is needed on both child and parent memberships, then call loadByCourseAndUserId() on the returned memberships to get
   * the objects with all the data
   *
   * @param primaryCourseId
   * @return map containing the child course course membership as the key and the primary course course membership at the value.
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  Map<CourseMembership, CourseMembership> loadParentToChildStudentMembershipMap(Id primaryCourseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a membership directly from the db.
   * @param parentId
   * @param id
   * @return
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public CourseMembership loadByCourseAndUserIdFromDB(Id parentId, Id id) throws KeyNotFoundException, PersistenceException;
  /**
   * The argument order follows the method name and matches loadByCourseAndUserIdFromDB: course ID
   * first, then user ID.
   */
  public CourseMembership loadByCourseAndUserIdWithContext(Id parentId, Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Loads a list of course membership IDs for a specific course and role.
   *
   * @param courseId Primary course ID.
   * @param role     User role in the course.
   */
  List<Id> loadIdsByCourseIdAndRole(Id courseId, CourseMembership.Role role);

  /**
   * This overload returns a BbList, while the overload with findIdentifier returns a plain List.
   * Callers switching between them may need to change the declared type of the result.
   */
  BbList<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role) throws KeyNotFoundException, PersistenceException;

  /**
   * Same course and role filter as the overload above, with the extra findIdentifier flag and a
   * List result instead of a BbList.
   */
  List<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role, boolean findIdentifier)
      throws KeyNotFoundException, PersistenceException;

    /**
     * The entitlement is passed in its string form, not as a typed object, so the caller must
     * supply the exact identifier string.
     */
    List<CourseMembership> loadByCourseIdAndEntitlement(Id courseId, String entitlementAsString)
            throws KeyNotFoundException, PersistenceException;

    /**
     * Combines a user ID, a course service level and several roles in a single call. The roles are
     * passed as a list, not one role per call.
     */
    List<CourseMembership> loadByUserIdAndRolesValidCourse(Id userId, Course.ServiceLevel serviceLevel, List<CourseMembership.Role> roles)
        throws KeyNotFoundException, PersistenceException;

    /**
     * This method counts all Enrollments with Valid Users by the Course ID
     * @param courseId
     * @return
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    Long loadCountForValidUserByCourse(Id courseId) throws KeyNotFoundException, PersistenceException;

    /**
     * This method counts all Memberships with Valid Users by the Group ID
     * @param groupId
     * @return
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    Long loadCountForValidUserByGroup(Id groupId) throws KeyNotFoundException, PersistenceException;

    /**
     *  The query must the query that returns CourseMembership. It's usually the one from SelectQueryFactory,
     *  e.g. SelectQueryFactory.getCourseMembershipQuery()
     * @param query
     *
     * @return
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    List<CourseMembership> loadBySelectQuery(SelectQuery query) throws KeyNotFoundException, PersistenceException;
}
