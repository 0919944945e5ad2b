/*
 * Declares the read side for users. It covers lookups by id, user name, batch uid, uuid, course,
 * group, observer and institution role, and also search entry points. Most lookups come as
 * overload chains that add a JDBC Connection and then a heavy flag. Single results come back as
 * User, multi-row results as BbList or List, and the e-mail variants as UserEmailView. Callers get
 * the registered implementation through Default.getInstance; UserDbLoaderEx.Default reads the same
 * TYPE, so both accessors cast the same object.
 */
package blackboard.persist.user;

import blackboard.base.BbList;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Loader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads {@link User} objects. Every load that does not say IgnoreRowStatus returns only users whose
 * row status is enabled; a missing user raises KeyNotFoundException. A heavy load also fills in the
 * user's registry and portal role.
 */
@PublicAPI
public interface UserDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "UserDbLoader";

  /**
   * The id overloads grow by a Connection, then the heavy flag, then a DbObjectMap that chooses
   * the mapping the row is read through.
   */
  User loadById(Id id) throws KeyNotFoundException, PersistenceException;

  User loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  User loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  /**
   * Lets a caller read the user through a narrower mapping, as UserSearch.overrideFieldsMap does
   * for searches.
   */
  User loadById(Id id, Connection con, boolean bHeavy, DbObjectMap map) throws KeyNotFoundException, PersistenceException;

  /**
   * These lookups match on three fields together and can return several users, hence the list
   * return type.
   */
  BbList<User> loadByEmailAddressFamilyNameGivenName(String emailAddress, String familyName, String givenName) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByEmailAddressFamilyNameGivenName(String emailAddress, String familyName, String givenName, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByStudentIdFamilyNameGivenName(String emailAddress, String familyName, String givenName, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByCardNumberFamilyNameGivenName(String cardNumber, String familyName, String givenName, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Unlike loadByUserName, this returns a list, so one name string can yield several users.
   */
  BbList<User> searchByUserName(String userName) throws KeyNotFoundException, PersistenceException;

  User loadByUserName(String userName) throws KeyNotFoundException, PersistenceException;

  User loadByUserName(String userName, Connection con) throws KeyNotFoundException, PersistenceException;

  User loadByUserName(String userName, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByCourseId(Id courseId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  /**
   * Results are UserEmailView objects, whose equals and hashCode use the user id only, so views of
   * the same user collapse when placed in a Set.
   */
  List<UserEmailView> loadAvailableByCourseId(Id courseId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException;

  UserEmailView loadAvailableByIdAndCourseId(Id id, Id courseId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException;

  List<UserEmailView> loadAvailableObserversByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * The membership role narrows the course's recipients to users enrolled in that role.
   */
  List<UserEmailView> loadAvailableByCourseIdAndRole(Id courseId, CourseMembership.Role role, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByGroupId(Id groupId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByGroupId(Id groupId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  List<UserEmailView> loadAvailableForEmailByGroupId(Id groupId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException;

  User loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;

  User loadByBatchUid(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException;

  User loadByBatchUid(String batchUid, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadObservedByObserverId(Id observerId) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadObservedByObserverId(Id observerId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadObservedByObserverId(Id observerId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  /**
   * The primary role is the one stored in users.institution_roles_pk1; loadByPortalRoleId below
   * returns a plain List rather than a BbList.
   */
  BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId, Connection con) throws KeyNotFoundException, PersistenceException;

  BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException;

  List<User> loadByPortalRoleId(Id portalRoleId) throws KeyNotFoundException, PersistenceException;

  /**
   * Takes the id of a user role record, not the id of a user.
   */
  User loadUserByUserRole(Id userPortalRoleId) throws KeyNotFoundException, PersistenceException;

  User loadUserByCourseMembership(Id courseMembershipId) throws KeyNotFoundException, PersistenceException;

  /**
   * Both directory loads take a DbObjectMap choosing the columns read and a single
   * UserSearch.SearchParameter; they declare only PersistenceException.
   */
  List<User> loadUsersForUserDirectory(DbObjectMap map, UserSearch.SearchParameter searchParam) throws PersistenceException;

  List<User> loadUsersForUserDirectory(DbObjectMap map, UserSearch.SearchParameter searchParam, Connection con) throws PersistenceException;

  /**
   * The caller must set all parameters and flags of the UserSearch before this call, because its
   * query turns them into SQL only when it runs.
   */
  List<User> loadByUserSearch(UserSearch us) throws PersistenceException;

  User loadGuestUser() throws PersistenceException;

  User loadByUuid(String uuid) throws KeyNotFoundException, PersistenceException;

  User loadByUuid(String uuid, Connection connection) throws KeyNotFoundException, PersistenceException;

  /**
   * This overload declares only PersistenceException, unlike the two shorter uuid loads.
   */
  User loadByUuid(String uuid, Connection connection, boolean bHeavy) throws PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    /**
     * Returns the loader registered under {@link UserDbLoader#TYPE}.
     */
    public static UserDbLoader getInstance() throws PersistenceException
    {
      // The manager is looked up again on each call; the cast throws ClassCastException if the
      // registered loader does not implement this interface.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (UserDbLoader) pm.getLoader(UserDbLoader.TYPE);
    }
  }
}
