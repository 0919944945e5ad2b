/*
 * Implements the membership loader almost entirely by delegation: each method chooses a
 * CourseMembershipDAO call and its flag arguments. The shorter overloads fill in a null connection
 * and false flags, then call the widest form. dao(con) binds the shared DAO to the caller's
 * connection, and methods without a Connection parameter always pass null. Three methods query
 * without the DAO: the entitlement filter and the valid-user count use JdbcQueryHelper, and the
 * caller-built select query goes through the base loader. Lists from the DAO are copied into a
 * BbList wherever the interface returns BbList.
 */
package blackboard.persist.course.impl;

import blackboard.base.BbList;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoaderEx;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The course membership loader. The loads go through {@link CourseMembershipDAO}, which owns the
 * queries and the membership cache; a given connection is handed on to the DAO.
 */
public class CourseMembershipDbLoaderImpl extends NewBaseDbLoader<CourseMembership> implements
    CourseMembershipDbLoaderEx
{
  /**
   * Called anew for every load, so each DAO call is paired with that load's connection, or with
   * null when the caller gave none.
   */
  private static CourseMembershipDAO dao(Connection con)
  {
    return CourseMembershipDAO.get().withConnection(con);
  }

  @Override
  public CourseMembership loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Defaults to a null connection and a light load, so no User is attached.
    return loadById(id, null, false);
  }

  @Override
  public CourseMembership loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, con, false);
  }

  /** A heavy load attaches the User. */
  @Override
  public CourseMembership loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException,
      PersistenceException
  {
    // Chooses between two different DAO methods rather than passing bHeavy through. For example,
    // loadById(id) reaches loadByIdWithValidRowStatus, while loadById(id, con, true) reaches
    // dao(con).loadById(id, true, false).
    return bHeavy ? dao(con).loadById(id, true, false) : dao(con).loadByIdWithValidRowStatus(id);
  }

  @Override
  public CourseMembership loadByIdIgnoreRowStatus(Id membershipId) throws KeyNotFoundException, PersistenceException
  {
    // Uses the DAO's one-argument loadById on a null connection, which is neither of the two calls
    // made by loadById above.
    return dao(null).loadById(membershipId);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    // Defaults to a null connection, a light load and the row-status filter.
    return loadByCourseAndUserId(courseId, userId, null, false, false);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseAndUserId(courseId, userId, con, false, false);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseAndUserId(courseId, userId, con, bHeavy, false);
  }

  @Override
  public CourseMembership loadByCourseAndUserId(Id courseId, Id userId, Connection con, boolean bHeavy,
                                                boolean bIgnoreRowStatus) throws KeyNotFoundException,
      PersistenceException
  {
    // Turns the flag into the DAO's row-status argument: 0 asks for row status 0, and
    // IGNORE_ROW_STATUS is passed when the status must not filter. For example,
    // loadByCourseAndUserIdIgnoreRowStatus arrives with true and passes IGNORE_ROW_STATUS.
    int rowStatus = bIgnoreRowStatus ? CourseMembershipDAO.IGNORE_ROW_STATUS : 0;
    if (bHeavy)
    {
      // Heavy and light loads go to different DAO methods. Both receive false as the third
      // argument, whereas isCourseUserEnrollmentAvailable calls the light method with true.
      return dao(con).loadByCourseAndUserIdWithUser(courseId, userId, false, rowStatus);
    }
    return dao(con).loadByCourseUserStatusAvailable(courseId, userId, false, rowStatus);
  }

  @Override
  public CourseMembership loadByCourseAndUserIdIgnoreRowStatus(Id courseId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    // Same path as the five-argument form with bIgnoreRowStatus true, so the load is light and
    // runs on a null connection.
    return loadByCourseAndUserId(courseId, userId, null, false, true);
  }

  @Override
  public CourseMembership loadByCourseAndUserIdFromDB(Id courseId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    return dao(null).loadByCourseAndUserIdFromDB(courseId, userId);
  }

  /**
   * Uses the membership already in the current context when it is the one asked for, and loads it
   * otherwise.
   */
  @Override
  public CourseMembership loadByCourseAndUserIdWithContext(Id courseId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    CourseMembership inContext = ctx.getCourseMembership();
    // Both ids must match. A context membership for the same user in another course, or for
    // another user in the same course, falls through to a normal load. courseId and userId must
    // not be null, since equals is called on them.
    if (inContext != null && courseId.equals(inContext.getCourseId()) && userId.equals(inContext.getUserId()))
    {
      return inContext;
    }
    // Falls back to the two-argument overload, so the loaded membership is light, filtered by row
    // status and not stored in the context.
    return loadByCourseAndUserId(courseId, userId);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(courseId, null, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseId(courseId, con, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseId(Id courseId, Connection con, boolean bHeavy)
      throws KeyNotFoundException, PersistenceException
  {
    // The DAO's list is copied into a new BbList to match the return type.
    return new BbList<CourseMembership>(dao(con).loadByCourseId(courseId, bHeavy, false));
  }

  @Override
  public BbList<CourseMembership> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    return loadByUserId(userId, null, false);
  }

  @Override
  public BbList<CourseMembership> loadByUserId(Id userId, Connection con) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByUserId(userId, con, false);
  }

  @Override
  public BbList<CourseMembership> loadByUserId(Id userId, Connection con, boolean bHeavy) throws KeyNotFoundException,
      PersistenceException
  {
    return new BbList<CourseMembership>(dao(con).loadByUserId(userId, bHeavy, false, false));
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndRole(courseId, role, null, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection con)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseIdAndRole(courseId, role, con, false);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRole(Id courseId, CourseMembership.Role role, Connection con,
                                                        boolean bHeavy) throws KeyNotFoundException,
      PersistenceException
  {
    return new BbList<CourseMembership>(dao(con).loadByCourseIdAndRole(courseId, role, bHeavy));
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndRoles(Id courseId, List<CourseMembership.Role> roles)
      throws KeyNotFoundException, PersistenceException
  {
    // This and the following list-returning methods take no connection and always read on null.
    return dao(null).loadByCourseIdAndRoles(courseId, roles);
  }

  @Override
  public List<CourseMembership> loadByUserIdAndRoles(Id userId, Course.ServiceLevel serviceLevel,
                                                     List<CourseMembership.Role> roles)
      throws KeyNotFoundException, PersistenceException
  {
    // Same DAO call as loadByUserIdAndRolesValidCourse; the two differ only in the last flag,
    // false here and true there.
    return dao(null).loadByUserIdAndRoles(userId, serviceLevel, roles, false);
  }

  @Override
  public List<CourseMembership> loadByUserIdAndRolesValidCourse(Id userId, Course.ServiceLevel serviceLevel,
                                                                List<CourseMembership.Role> roles)
      throws KeyNotFoundException, PersistenceException
  {
    return dao(null).loadByUserIdAndRoles(userId, serviceLevel, roles, true);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndInstructorFlag(Id courseId) throws KeyNotFoundException,
      PersistenceException
  {
    // Has no connection overload and passes false for both trailing DAO flags.
    return new BbList<CourseMembership>(dao(null).loadByCourseIdAndInstructorFlag(courseId, false, false));
  }

  @Override
  public CourseMembership loadByChildCourseIdAndParentCourseMembershipId(Id childCourseId, Id parentMembershipId)
      throws KeyNotFoundException, PersistenceException
  {
    return dao(null).loadByChildCourseIdAndParentCourseMembershipId(childCourseId, parentMembershipId);
  }

  @Override
  public List<CourseMembership> loadByIdsAndCourseIdsAndUserIdsAndRoleIds(List<Id> courseUserIds, List<Id> courseIds,
      List<Id> userIds, List<CourseMembership.Role> roles) throws PersistenceException
  {
    return dao(null).loadByIdsAndCourseIdsAndUserIdsAndRoleIds(courseUserIds, courseIds, userIds, roles);
  }

  @Override
  public boolean isCourseUserEnrollmentAvailable(Id courseId, Id userId) throws PersistenceException
  {
    try
    {
      // The DAO's not-found exception serves as the answer: a membership found means true, and
      // KeyNotFoundException means false. Row status 0 is the same value that the filtered
      // loadByCourseAndUserId passes.
      dao(null).loadByCourseUserStatusAvailable(courseId, userId, true, 0);
      return true;
    }
    catch (KeyNotFoundException e)
    {
      // Only KeyNotFoundException is caught; any other PersistenceException reaches the caller.
      return false;
    }
  }

  @Override
  public List<CourseMembership> loadNonStudentsAndGuests(Id courseId) throws KeyNotFoundException,
      PersistenceException
  {
    return dao(null).loadNonStudentsAndGuests(courseId);
  }

  @Override
  public BbList<CourseMembership> loadExplicitlyDisabledByCourseId(Id id) throws KeyNotFoundException,
      PersistenceException
  {
    return new BbList<CourseMembership>(dao(null).loadExplicitlyDisabledByCourseId(id));
  }

  @Override
  public List<CourseMembership> loadExplicitlyDisabledByCourseIdAndChildCourseId(Id parentId, Id childId)
      throws KeyNotFoundException, PersistenceException
  {
    return dao(null).loadExplicitlyDisabledByCourseIdAndChildCourseId(parentId, childId);
  }

  @Override
  public Map<CourseMembership, CourseMembership> loadParentToChildStudentMembershipMap(Id primaryCourseId)
      throws KeyNotFoundException, PersistenceException
  {
    return dao(null).loadParentToChildStudentMembershipMap(primaryCourseId);
  }

  @Override
  public List<Id> loadIdsByCourseIdAndRole(Id courseId, CourseMembership.Role role)
  {
    return dao(null).loadIdsByCourseIdAndRole(courseId, role);
  }

  @Override
  public BbList<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role)
      throws KeyNotFoundException, PersistenceException
  {
    return new BbList<CourseMembership>(dao(null).loadByCourseIdAndRoleOnlyActiveUsers(courseId, role));
  }

  @Override
  public List<CourseMembership> loadByCourseIdAndRoleOnlyActiveUsers(Id courseId, CourseMembership.Role role,
                                                                     boolean findIdentifier)
      throws KeyNotFoundException, PersistenceException
  {
    return dao(null).loadByCourseIdAndRoleOnlyActiveUsers(courseId, role, findIdentifier);
  }

  /**
   * Loads the enabled memberships of the course whose course role holds the entitlement.
   */
  @Override
  public List<CourseMembership> loadByCourseIdAndEntitlement(Id courseId, String entitlementAsString)
      throws KeyNotFoundException, PersistenceException
  {
    // Roles come from course_role_entitlement (course_role, entitlement_uid).
    final Set<String> roles = new HashSet<String>();
    // Collects the role strings that hold the entitlement. A role listed twice is kept once by the
    // set, and an entitlement with no rows leaves the set empty.
    JdbcQueryHelper helper = new JdbcQueryHelper(
        "select course_role from course_role_entitlement where entitlement_uid = ?");
    helper.setString(1, entitlementAsString);
    helper.forEach(row -> roles.add(row.getString(1)));
    List<CourseMembership> result = new BbList<CourseMembership>();
    // Filters in memory: every membership of the course is loaded light and kept only when its
    // role string is in the set. For example, with roles {A, C} and members in roles A, B and C,
    // two memberships are returned. An empty set still loads all of the course's memberships and
    // returns an empty list.
    for (CourseMembership membership : dao(null).loadByCourseId(courseId, false, false))
    {
      if (roles.contains(membership.getRoleAsString()))
      {
        result.add(membership);
      }
    }
    return result;
  }

  /** Counts the enabled memberships of the course whose users are enabled. */
  @Override
  public Long loadCountForValidUserByCourse(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    // Counts in one SQL statement, not through the DAO. The inner join drops memberships whose
    // user row is missing, and the two row_status conditions require status 0 on both sides, so
    // the membership of a disabled user is not counted.
    JdbcQueryHelper helper = new JdbcQueryHelper(
        "select count(1) from course_users cu inner join users u on u.pk1 = cu.users_pk1"
            + " where cu.crsmain_pk1 = ? and cu.row_status = 0 and u.row_status = 0");
    helper.setId(1, courseId);
    // count(1) without GROUP BY always returns exactly one row, whose value is zero when nothing
    // matches.
    return helper.getFirstLong(0L);
  }

  @Override
  public Long loadCountForValidUserByGroup(Id groupId) throws KeyNotFoundException, PersistenceException
  {
    // The group count is left to the DAO, unlike the course count above.
    return dao(null).loadCountByGroupId(groupId);
  }

  @Override
  public List<CourseMembership> loadBySelectQuery(SelectQuery query) throws KeyNotFoundException,
      PersistenceException
  {
    // Runs a query built by the caller on the loader's own connection. The query's own criteria
    // decide the rows, and no row-status filter is added here.
    return super.loadList(query, null);
  }
}
