package blackboard.platform.course;

import blackboard.data.ReceiptOptions;
import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.StudentEnrollmentsRequestCache;
import blackboard.data.user.User;
import blackboard.data.user.ValidateAddEnrollmentResults;
import blackboard.db.Transaction;
import blackboard.persist.GroupByQueryParamsSupport;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.user.UserSearch;
import blackboard.platform.gradebook2.CourseUserInformation;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Loads and manages course enrollments.
 */
public interface CourseEnrollmentManager
{
  /**
   * Load a course membership for a particular membership Id.
   *
   * @param membId course membership id
   * @return the course membership
   * @throws KeyNotFoundException if the membership does not exist
   * @throws PersistenceException if there is a problem loading the membership
   */
  CourseMembership loadById(Id membId) throws KeyNotFoundException, PersistenceException;

  /**
   * Load a course membership for a particular membership Id, optionally including the course and
   * user in the internal object graph of the returned course membership.
   *
   * @param membId course membership id
   * @param loadUser whether to load the user during hydration
   * @param loadCourse whether to load the course during hydration
   * @return the course membership
   * @throws KeyNotFoundException if the membership does not exist
   * @throws PersistenceException if there is a problem loading the membership
   */
  CourseMembership loadById(Id membId, boolean loadUser, boolean loadCourse)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Load a course membership for a particular batch uid.
   *
   * @param batchUid batch uid
   * @return the course membership
   * @throws KeyNotFoundException if the membership does not exist
   * @throws PersistenceException if there is a problem loading the membership
   */
  CourseMembership loadByBatchUID(String batchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Load all CourseMemberships for given course Id
   *
   * @param courseId id of the course
   * @return memberships for that course
   * @throws PersistenceException if there is a problem loading the membership
   */
  List<CourseMembership> loadByCourseId(Id courseId) throws PersistenceException;

  /**
   * Load all course memberships for given course Id, optionally including the course and user in
   * the internal object graph of each of the returned course membership.
   *
   * @param courseId course Id
   * @param loadUser whether to load the user during hydration
   * @param loadCourse whether to load the course during hydration
   * @return list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  List<CourseMembership> loadByCourseId(Id courseId, boolean loadUser, boolean loadCourse)
      throws PersistenceException;

  /**
   * Load all CourseMemberships for given course Id together with the instructor flag.
   *
   * @param courseId id of the course
   * @return memberships for that course with the instructor flag
   * @throws PersistenceException if there is a problem loading the membership
   */
  List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) throws PersistenceException;

  /**
   * Load all CourseMemberships for given course Id together with the instructor flag, optionally
   * including the course and user in the internal object graph of each of the returned course membership.
   *
   * @param courseId course Id
   * @param loadUser whether to load the user during hydration
   * @param loadCourse whether to load the course during hydration
   * @return list of CourseMemberships with the instructor flag
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  List<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId, boolean loadUser, boolean loadCourse)
      throws PersistenceException;

  /**
   * Load course memberships for given course Id, with given user enrollment prerequisites, with search by user filter,
   * optionally including the user in the internal object graph of each of the returned course membership.
   *
   * @param courseId a course id
   * @param enabledOnly whether to exclude disabled memberships
   * @param availableOnly whether to exclude unavailable memberships
   * @param notExpiredOnly whether to exclude expired memberships
   * @param loadUser whether to load the user during hydration
   * @param sortAscending whether the result should be sorted ascending or descending
   * @param crtFilterColumn the filter column to apply the search operator to
   * @param crtFilterOperator the search operator to use
   * @param crtFilterValue the filter value to use for the search
   * @return list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  List<CourseMembership> loadByCourseIdWithUserSearch(Id courseId,
                                                      boolean enabledOnly,
                                                      boolean availableOnly,
                                                      boolean notExpiredOnly,
                                                      boolean loadUser,
                                                      Boolean sortAscending,
                                                      UserSearch.SearchKey crtFilterColumn,
                                                      SearchOperator crtFilterOperator,
                                                      String crtFilterValue)
      throws PersistenceException;

  /**
   * Load course memberships for given course Id, with given user enrollment prerequisites, with search by user filter
   * and role bucket, optionally including the user in the internal object graph of each of the returned course
   * membership.
   *
   * @param courseId a course id
   * @param enabledOnly
   *          whether to exclude disabled memberships
   * @param availableOnly
   *          whether to exclude unavailable memberships
   * @param notExpiredOnly
   *          whether to exclude expired memberships
   * @param loadUser
   *          whether to load the user during hydration
   * @param crtFilterColumn
   *          the filter column to apply the search operator to
   * @param crtFilterOperator
   *          the search operator to use
   * @param crtFilterValue
   *          the filter value to use for the search
   * @param roleBucket
   *          the role bucket to search in
   * @return list of CourseMemberships
   * @throws PersistenceException
   *           if there is a problem loading the CourseMemberships
   */
  List<CourseMembership> loadByCourseIdWithUserAndRoleBucketSearch(Id courseId, boolean enabledOnly, boolean availableOnly, boolean notExpiredOnly,
      boolean loadUser, UserSearch.SearchKey crtFilterColumn, SearchOperator crtFilterOperator, String crtFilterValue, CourseMembership.RoleBucket roleBucket)
      throws PersistenceException;

  /**
   * Load course memberships for given course Id, with given user enrollment prerequisites, with search by user filter
   * and a list of roles, optionally including the user in the internal object graph of each of the returned course
   * membership.
   *
   * @param courseId      a course id
   * @param enabledOnly   whether to exclude disabled memberships
   * @param availableOnly whether to exclude unavailable memberships
   * @param notExpiredOnly    whether to exclude expired memberships
   * @param loadUser          whether to load the user during hydration
   * @param sortAscending     whether the result should be sorted ascending or descending
   * @param crtFilterColumn   the filter column to apply the search operator to
   * @param crtFilterOperator the search operator to use
   * @param crtFilterValue    the filter value to use for the search
   * @param roles             the list of roles the user must exist with
   * @param loadRoleTitles    whether to load role titles
   * @return list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  List<CourseMembership> loadByCourseIdWithUserAndRoleListSearch(Id courseId, boolean enabledOnly, boolean availableOnly, boolean notExpiredOnly,
                                                                 boolean loadUser, Boolean sortAscending, UserSearch.SearchKey crtFilterColumn,
                                                                 SearchOperator crtFilterOperator, String crtFilterValue, List<CourseMembership.Role> roles, boolean loadRoleTitles)
      throws PersistenceException;

  /**
   * Load course memberships for given course Id and role, without role titles.
   *
   * @param courseId a course id
   * @param role the role for which the memberships should be returned
   * @param excludeInactiveStudents whether to exclude inactive student memberships
   * @return list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  default List<CourseMembership> loadCourseMembershipsByCourseIdAndRole(final Id courseId, final CourseMembership.Role role, final Boolean excludeInactiveStudents)
      throws PersistenceException {
    // The three-argument form loads no role titles; it passes false for loadRoleTitles.
    return loadCourseMembershipsByCourseIdAndRole(courseId, role, excludeInactiveStudents, false);
  }

  /**
   * Load course memberships for given course Id and role.
   *
   * @param courseId a course id
   * @param role the role for which the memberships should be returned
   * @param excludeInactiveStudents whether to exclude inactive student memberships
   * @param loadRoleTitles whether to load role titles
   * @return list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  List<CourseMembership> loadCourseMembershipsByCourseIdAndRole(final Id courseId,
                                                                final CourseMembership.Role role,
                                                                final Boolean excludeInactiveStudents,
                                                                final boolean loadRoleTitles)
      throws PersistenceException;

  /**
   * Load course memberships for given course Id and role.
   *
   * @param courseId a course id
   * @param role the role for which the memberships should be returned
   * @return list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  List<CourseMembership> loadCourseMembershipsByCourseIdAndRole(final Id courseId, final CourseMembership.Role role) throws PersistenceException;

  /**
   * Load user ids of course memberships for given course Id and role.
   *
   * @param courseId a course id
   * @param role the role for which the memberships should be returned
   * @return set of User Ids
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  Set<Id> loadUserIdsByCourseIdAndRole(final Id courseId, final CourseMembership.Role role) throws PersistenceException;
  
  /**
   * Load user ids of course memberships of active users for given course id and role.
   * @param courseId a course id
   * @param role the role for which the memberships should be returned
   * @return set of User Ids
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  Set<Id> loadUserIdsByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role) throws PersistenceException;

  /**
   * Load user ids of course memberships for given course Id and list of roles.
   *
   * @param courseId a course id
   * @param roles user's roles
   * @return set of User Ids
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  Set<Id> loadUserIdsByCourseIdAndRolesList(final Id courseId, final List<CourseMembership.Role> roles) throws PersistenceException;

  /**
   * Load user ids of all course memberships for given course Id
   *
   * @param courseId a course id
   * @return set of User Ids
   * @throws PersistenceException if there is a problem loading the CourseMemberships
   */
  Set<Id> loadAllUserIdsByCourseId(Id courseId) throws PersistenceException;

  /**
   * Given a course id and a user id, returns the course membership.
   *
   * @param courseId A course id
   * @param userId A user id
   *
   * @return CourseMembership object.
   *
   * @throws PersistenceException if there is a problem loading the membership
   */
  CourseMembership getUserCourseMembership(Id courseId, Id userId)
      throws PersistenceException;

  /**
   * Given a course id and a user id, returns the course membership.
   *
   * @param courseId A course id
   * @param userId A user id
   *
   * @return CourseMembership object.
   *
   * @throws PersistenceException if there is a problem loading the membership
   */
  CourseMembership getUserCourseMembership(String courseId, String userId)
      throws PersistenceException;

  /**
   * Determines whether the user's enrollment in the course is available.
   *
   * @param courseId String course id
   * @param userId String user id
   * @return true when the enrollment is available
   */
  boolean isCourseUserEnrollmentAvailable(String courseId, String userId);

  /**
   * Determines whether the user's enrollment in the course is available.
   *
   * @param courseId Id course id
   * @param userId Id user id
   * @return true when the enrollment is available
   */
  boolean isCourseUserEnrollmentAvailable(Id courseId, Id userId);

  /**
   * Determine if a user has been explicitly disabled in a course.
   *
   * @param crsId String
   * @param userId String
   * @return true if they're explicitly disabled.
   */
  boolean isCourseUserExplicitlyDisabled(String crsId, String userId);

  /**
   * Counts memberships in a course.
   * @param courseId the course id
   * @param enabledOnly
   * exclude unenrolled (disabled by instructor) users from the count
   * @param availableOnly
   * exclude unavailable (disabled) users
   * @param notExpiredOnly
   * exclude users whose access has expired
   * @param loadUser whether to load the user
   * @param crtFilterColumn the filter column to apply the search operator to
   * @param crtFilterOperator the search operator to use
   * @param crtFilterValue the filter value to use for the search
   * @return the counts
   * @throws PersistenceException if there is a problem loading the counts
   */
  CourseMembership.CourseAccommodationCount loadCountByCourseIdWithUserSearch(Id courseId,
      boolean enabledOnly, boolean availableOnly, boolean notExpiredOnly,
      boolean loadUser, UserSearch.SearchKey crtFilterColumn,
      SearchOperator crtFilterOperator, String crtFilterValue) throws PersistenceException;

  /**
   * Counts memberships in a course, grouped.
   *
   * @param courseId the course id
   * @param isInstructorRole whether to include Instructor role counts
   * @param isTACourseRole whether to include TA course role counts
   * @param isStudentRole whether to include Student course role counts
   * @param isAvailable whether to include Available course role counts
   * @param isNotEnrolled whether to include NotEnrolled course role counts
   * @param isExpired whether to include Date Expired course role counts
   * @param searchColumn the column to filter results on
   * @param searchOperator the search method
   * @param searchValue the search value
   * @param groupByParams group by conditions
   * @return the counts for the various groups
   */
  List<CourseMembership.CourseMembershipCount> loadCountsByCourseIdWithUserSearchGroupBy(Id courseId,
      boolean isInstructorRole, boolean isTACourseRole,
      boolean isStudentRole, boolean isAvailable,
      boolean isNotEnrolled, boolean isExpired,
      UserSearch.SearchKey searchColumn, SearchOperator searchOperator,
      String searchValue, GroupByQueryParamsSupport groupByParams) throws PersistenceException;

  /**
   * Persists a course membership object.
   *
   * @param courseMembership the course membership object to persist
   * @throws PersistenceException if persistence fails
   */
  void persist( CourseMembership courseMembership)
      throws PersistenceException;

  /**
   * Update an enrollment's enabled state.
   *
   * @param courseId the course id
   * @param userId the user id
   * @param isEnabled whether the enrollment is enabled
   * @param roles what roles they have
   * @throws PersistenceException
   *           if persistence fails
   */
  void modifyCourseEnrollment( String courseId, String userId, boolean isEnabled, String roles )
      throws PersistenceException;

  /**
   * Update an enrollment's enabled state and end date.
   *
   * @param courseId the course id
   * @param userId the user id
   * @param isEnabled whether the enrollment is enabled
   * @param roleOrigin the origin of the role assigned
   * @param endDate The end date to set on the course membership.
   * @throws PersistenceException
   *           if persistence fails
   */
  void modifyCourseEnrollment( String courseId, String userId, boolean isEnabled, String roleOrigin, Calendar endDate )
      throws PersistenceException;

  /**
   * Removes a user from a course.
   *
   * @param courseId the course Id
   * @param userId the user Id
   * @param currentUserId the current user Id
   * @throws PersistenceException if persistence fails
   */
  void deleteUserEnrollment( Id courseId, Id userId, Id currentUserId )
      throws PersistenceException;

  /**
   * Removes the given users from the course.
   *
   * @param courseId the course Id
   * @param userIds the ids of the users to remove
   * @throws PersistenceException if persistence fails
   * @throws ValidationException if validation fails
   */
  void deleteCourseEnrollments( String courseId, String userIds[]) throws PersistenceException, ValidationException;

  /**
   * This method adds a user to a specified course.
   *
   * @param courseId the course id for the course adding the user to
   * @param userId the user id for the user being added
   * @param isEnabled true if the user is enabled, false otherwise
   * @param roleOrigin A code given for the role origin
   * @return the new course membership id
   * @throws PersistenceException if insertion fails
   */
  Id addCourseEnrollment( Id courseId, Id userId, boolean isEnabled, String roleOrigin )
      throws PersistenceException;

  /**
   * This method adds a user to a specified course.
   *
   * @param courseId the course id for the course adding the user to
   * @param userId the user id for the user being added
   * @param enabled true if the user is enabled, false otherwise
   * @param role The role the user has been assigned
   * @return the new course membership id
   * @throws PersistenceException if insertion fails
   */
  Id addCourseEnrollment(Id courseId, Id userId, boolean enabled, CourseMembership.Role role)
      throws PersistenceException;

  /**
   * This method adds a user to a specified course with an end date.
   *
   * @param courseId the course id for the course adding the user to
   * @param userId the user id for the user being added
   * @param isEnabled true if the user is enabled, false otherwise
   * @param roleOrigin A code given for the role origin
   * @param dtEndExplicit The date the course membership ends.
   * @return the new course membership id
   * @throws PersistenceException if insertion fails
   */
  Id addCourseEnrollment( Id courseId, Id userId, boolean isEnabled, String roleOrigin, Calendar dtEndExplicit )
      throws PersistenceException;

  /**
   * This method adds a user to a specified course with an end date.
   *
   * @param courseId the course id for the course adding the user to
   * @param userId the user id for the user being added
   * @param enabled true if the user is enabled, false otherwise
   * @param role The role the user has been assigned
   * @param endDate The date the course membership ends.
   * @return the new course membership id
   * @throws PersistenceException if insertion fails
   */
  Id addCourseEnrollment(Id courseId, Id userId, boolean enabled, CourseMembership.Role role, Calendar endDate)
      throws PersistenceException;

  /**
   * This method adds the specified list of users with specified role to a course.
   *
   * @param courseId The Id of the course
   * @param userIds String list of user Ids to add
   * @param enabled Whether the enrollments are enabled
   * @param roleOrigin the course role that the newly enrolled users have
   * @param endDate The date the course memberships end.
   * @param bulkList whether the users are added as a bulk list
   * @return the receipt of the operation
   * @throws PersistenceException on insert failure
   */
  ReceiptOptions addCourseEnrollment(String courseId,
                                     String[] userIds,
                                     boolean enabled,
                                     String roleOrigin,
                                     Calendar endDate,
                                     boolean bulkList)
      throws PersistenceException;

  /**
   * Loads the enrollments of the specified user, including their roles for each course.
   *
   * @param userId the pk1 of the user
   * @return the enrollments lookup for the user
   * @throws PersistenceException if there is a problem loading the enrollments
   */
  StudentEnrollmentsRequestCache getEnrollmentsLookupByUserId(Id userId)
      throws PersistenceException;

  /**
   * Validate a set of enrollments to be added.
   *
   * @param user a user
   * @param courseId the course id
   * @param userIds the list of user pk1's to check
   * @param educateUserForInstructorRole whether to validate users for instructor role as well
   * @return the validation results
   * @throws PersistenceException if there is a problem loading the data
   */
  ValidateAddEnrollmentResults validateAddEnrollments(User user, Id courseId, String[] userIds, boolean educateUserForInstructorRole)
      throws PersistenceException;

  /**
   * Returns list of CourseUserInformation, with students enrolled in specific course and grader information.
   *
   * @param courseId the course pk1
   * @param student
   *          a student whose information is to be retrieved
   * @return list with entries corresponding to enrolled students.
   */
  List<CourseUserInformation> getStudentByCourseAndGrader(Id courseId, CourseMembership student);

  /**
   * Check if Users are classmates of each other in any course
   * @param userPk1 a user id
   * @param otherUserPk1 the other user id
   * @return true if the users have at least one common course, else false.
   */
  boolean isUsersAreClassmateInAnyCourse(final Id userPk1, final Id otherUserPk1);

  /**
   * Reposition the membership in the course.
   *
   * @param courseMembershipId the course membership id
   * @param position the new position
   * @throws KeyNotFoundException if the membership does not exist
   * @throws PersistenceException if persistence fails
   */
  @Transaction
  void reposition(Id courseMembershipId, int position) throws KeyNotFoundException, PersistenceException;

  /**
   * Updates the last access date of the course membership.
   *
   * @param membership the course membership
   */
  void updateLastAccessDate(CourseMembership membership);

  /**
   * Load all {@link CourseMembership} in the given course for the provided given users.
   *
   * @param courseId the course id
   * @param userIds the user ids
   * @return A list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the memberships
   */
  List<CourseMembership> loadByCourseIdAndUserId(Id courseId, List<Id> userIds) throws PersistenceException;

  /**
   * Load available course memberships, with their users, in the given course for the given users.
   *
   * @param courseId the course id
   * @param userIds the user ids
   * @return A list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the memberships
   */
  List<CourseMembership> loadAvailableCourseMembershipsWithUserByCourseIdAndUserIds(Id courseId,
                                                                                    List<Id> userIds) throws PersistenceException;

  /**
   * Load available course memberships, with their users, in the given course.
   *
   * @param courseId the course id
   * @return A list of CourseMemberships
   * @throws PersistenceException if there is a problem loading the memberships
   */
  List<CourseMembership> loadAvailableCourseMembershipsWithUserByCourseId(Id courseId) throws PersistenceException;

  /**
   * Checks whether the given course role may be used.
   *
   * @param targetRole the course role to check
   */
  void checkCourseRoleAsRequired(CourseMembership.Role targetRole) throws PersistenceException;

  /**
   * Checks for each of the given users whether they are enrolled in the course.
   *
   * @param courseId The course Id.
   * @param userIds The user Id's.
   *
   * @return List of ValidateEnrollmentInCourse, one for each of the user Id's provided.
   *
   * @throws PersistenceException if there is a problem loading the enrollments
   */
  List<ValidateEnrollmentInCourse> validateEnrollmentsExist(Id courseId, String... userIds)
      throws PersistenceException;
}
