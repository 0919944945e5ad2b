/*
 * Declares the user service contract: loading, counting and searching users, changing their
 * availability, removing them, and saving them with their system and institution roles. A nested
 * enum maps user row statuses to integer codes. Most search families come in three forms: a plain
 * list, a paged and sorted list that adds startIndex, endIndex, sortColumn and sortDirection, and
 * a count that takes the same filters without the paging arguments. Only the two saveUser
 * overloads carry @Transaction. UserRowStatus.getStatus turns a stored integer back into its
 * constant.
 */
package blackboard.platform.user;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.user.UserSearch;

import java.util.Calendar;
import java.util.List;

public interface UserManager
{
  /**
   * Declares KeyNotFoundException alongside PersistenceException, so an implementation can report
   * a missing user separately from a storage failure.
   */
  User getUser(Id userId) throws KeyNotFoundException, PersistenceException;

  List<User> getUsersInCourse(Id courseId) throws KeyNotFoundException, PersistenceException;

  boolean isUserEnabled(User user);

  boolean isUserDisabled(User user);

  boolean isUserDeleted(User user);

  boolean isUserRemovable(User user);

  int getUsersCount();

  int getAvailableUsersCount();

  /**
   * Applies one availability flag to every listed id and returns User objects rather than a count.
   * Besides persistence errors, it may raise KeyNotFoundException or ValidationException.
   */
  List<User> changeAvailability(List<Id> userIds, boolean isAvailable) throws PersistenceException, KeyNotFoundException,
      ValidationException;

  List<User> removeUsers(List<Id> userIds) throws PersistenceException;

  List<User> loadByUserInfoSearch(UserSearch userSearch) throws PersistenceException;

  int loadUserCountByUserInfoSearch(UserSearch userSearch) throws PersistenceException;

  List<User> loadByEnrollUserInfoSearch(UserSearch.SearchKey key, SearchOperator operator, String searchValue,
      boolean isEnrolled, boolean isAvailable) throws PersistenceException;

  /**
   * Paged and sorted form of the overload above. startIndex and endIndex bound the slice of
   * results. sortColumn and sortDirection are free strings, so the values they accept are set by
   * the implementation.
   */
  List<User> loadByEnrollUserInfoSearch(UserSearch.SearchKey key, SearchOperator operator, String searchValue,
      boolean isEnrolled, boolean isAvailable, int startIndex, int endIndex, String sortColumn, String sortDirection)
      throws PersistenceException;

  int loadUserCountByEnrollSearch(UserSearch.SearchKey key, SearchOperator operator, String searchValue,
      boolean isEnrolled, boolean isAvailable) throws PersistenceException;

  List<User> loadByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator operator, String searchValue1,
      String searchValue2, boolean loadSubSetOnly, boolean avaiableUsersOnly) throws PersistenceException;

  List<User> loadByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator operator, String searchValue1,
      String searchValue2, boolean loadSubSetOnly, boolean avaiableUsersOnly, int startIndex, int endIndex,
      String sortColumn, String sortDirection) throws PersistenceException;

  int loadUserCountByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator operator, String searchValue1,
      String searchValue2, boolean loadSubSetOnly, boolean avaiableUsersOnly) throws PersistenceException;

  List<User> loadBySystemRoleSearch(String[] roles, boolean loadSubSetOnly, boolean avaiableUsersOnly)
      throws PersistenceException;

  List<User> loadBySystemRoleSearch(String[] roles, boolean loadSubSetOnly, boolean avaiableUsersOnly, int startIndex,
      int endIndex, String sortColumn, String sortDirection) throws PersistenceException;

  int loadUserCountBySystemRoleSearch(String[] roles, boolean loadSubSetOnly, boolean availableUsersOnly)
      throws PersistenceException;

  /**
   * checkIsAvailable is a boxed Boolean, so null is a legal argument distinct from true and false;
   * its effect is up to the implementation.
   */
  List<User> loadByEnrollmentSearch(SearchOperator operator, String searchValue, Boolean checkIsAvailable) throws PersistenceException;

  List<User> loadByEnrollmentSearch(SearchOperator operator, String searchValue, Boolean checkAvailable, int startIndex,
      int endIndex, String sortColumn, String sortDirection) throws PersistenceException;

  /**
   * Adds includeDisabled and includeDeleted to the filters. The count method below takes this
   * longer filter set, so callers pairing a list with a count should use this overload.
   */
  List<User> loadByEnrollmentSearch(SearchOperator operator, String searchValue, Boolean checkIsAvailable,
      boolean includeDisabled, boolean includeDeleted) throws PersistenceException;

  List<User> loadByEnrollmentSearch(SearchOperator operator, String searchValue, Boolean checkIsAvailable,
      boolean includeDisabled, boolean includeDeleted, int startIndex, int endIndex, String sortColumn,
      String sortDirection) throws PersistenceException;

  int loadUserCountByEnrollmentSearch(SearchOperator operator, String searchValue, Boolean checkIsAvailable,
      boolean includeDisabled, boolean includeDeleted) throws PersistenceException;

  List<User> loadByLoginDateSearch(SearchOperator operator, Calendar lastLoginDate, boolean includeDisabled,
      boolean includeDeleted) throws PersistenceException;

  List<User> loadByLoginDateSearch(SearchOperator operator, Calendar lastLoginDate, boolean includeDisabled,
      boolean includeDeleted, int startIndex, int endIndex, String sortColumn, String sortDirection)
      throws PersistenceException;

  int loadUserCountByLoginDateSearch(SearchOperator operator, Calendar lastLoginDate, boolean includeDisabled,
      boolean includeDeleted) throws PersistenceException;

  List<User> loadByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator operator, String searchValue1)
      throws PersistenceException;

  int loadUserCountByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator operator,
      String searchValue1) throws PersistenceException;

  List<User> loadByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator operator, String value1,
      int startIndex, int endIndex, String sortColumn, String sortDirection) throws PersistenceException;

  List<User> loadUsersByPortalRole(Id id) throws PersistenceException;

  User loadUserByUserId(Id id) throws PersistenceException;

  User loadUserByUserRole(Id id) throws PersistenceException;

  @Transaction
  Id saveUser(User user, String[] systemRoles, String[] institutionRoles, boolean audit) throws PersistenceException,
      ValidationException;

  @Transaction
  Id saveUser(User user, String[] systemRoles, String[] institutionRoles, boolean audit, boolean sendNewUserEmail)
      throws PersistenceException, ValidationException;

  List<User> executeSearch(UserSearch search) throws PersistenceException;

  int executeSearchCount(UserSearch search) throws PersistenceException;

  public enum UserRowStatus
  {
    /**
     * Each constant carries its stored integer code. The codes must stay distinct, because
     * getStatus returns the first constant whose code matches.
     */
    enabled(0), softDelete(1), disabled(2), deletePending(3), copyPending(4);

    /**
     * Assigned only in the constructor and read through getInt.
     */
    private int _rowStatusValue;

    private UserRowStatus(int rowStatusValue)
    {
      _rowStatusValue = rowStatusValue;
    }

    public int getInt()
    {
      return _rowStatusValue;
    }

    /**
     * Scans values() in declaration order. For example, getStatus(2) returns disabled, while any
     * value outside 0 to 4, such as 5 or -1, falls through the loop to the throw below.
     */
    public static UserRowStatus getStatus(int rowStatusValue) throws IllegalArgumentException
    {
      for (UserRowStatus status : UserRowStatus.values())
      {
        if (status.getInt() == rowStatusValue)
        {
          return status;
        }
      }

      // For getStatus(7) the message reads: User row status enum with value of 7 does not exist.
      throw new IllegalArgumentException(
          String.format("User row status enum with value of %s does not exist.", rowStatusValue));
    }
  }
}
