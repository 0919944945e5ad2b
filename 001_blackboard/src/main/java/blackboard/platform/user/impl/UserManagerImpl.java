/*
 * Manages users on top of the persistence loaders and persisters: it loads users, reads their row
 * status, counts rows with raw SQL, changes availability and deletes users in bulk after
 * entitlement checks, and builds UserSearch objects for the many search and count methods. Each
 * search method gets a base search from SearchHelper, sets its enroll, entitlement and
 * enabled-only flags, and hands it to UserDbLoader.loadByUserSearch. The saveUser path must run in
 * order: set the primary portal and system roles on the user, persist the user, rewrite the
 * secondary portal-role rows, flush the user's portal-role cache entry, then save the secondary
 * system roles in the default domain. The only shared state is the static public-field map;
 * instances hold nothing.
 */
package blackboard.platform.user.impl;

import blackboard.data.RowStatus;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.data.user.UserRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.SearchHelper;
import blackboard.persist.SearchOperator;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.impl.UserPortalRoleCache;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.user.UserRoleDbLoader;
import blackboard.persist.user.UserRoleDbPersister;
import blackboard.persist.user.UserSearch;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.security.DomainManager;
import blackboard.platform.security.DomainManagerFactory;
import blackboard.platform.security.Entitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.user.UserManager;
import blackboard.platform.user.UserManagerEx;
import blackboard.platform.user.UserManagerFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the UserManager.
 * 
 */
public class UserManagerImpl implements UserManager, UserManagerEx
{
  /**
   * Restricted view of UserDbMap holding only these attribute names; getPublicUserInfoSearch
   * installs it so public searches load just these fields. RowStatus is in the list, and
   * isUserEnabled throws when that attribute is missing from a loaded user.
   */
  private static final FilteredDbObjectMap PublicUserFieldsMap = new FilteredDbObjectMap(UserDbMap.MAP, new String[] {
      "id",
      "IsInfoPublic",
      "IsAvailable",
      "RowStatus",
      "FamilyName",
      "GivenName",
      "Title",
      "MiddleName",
      "OtherName",
      "Suffix",
      "UserName",
      "ShowEmailInfo",
      "Email",
      "ShowAddressInfo",
      "Street1",
      "Street2",
      "City",
      "State",
      "ZipCode",
      "Country",
      "ShowWorkInfo",
      "Company",
      "JobTitle",
      "BusinessPhone1",
      "BusinessFax",
      "ShowAddContactInfo",
      "HomePhone1",
      "MobilePhone",
      "WebPage",
      "CloudAvatarURL",
      "CloudId" });

  /**
   * Holds no state, so every method works only from its arguments, the loader and persister
   * singletons, and the current context.
   */
  public UserManagerImpl()
  {
  }

  /**
   * Uses UserDbLoader, while loadUserByUserId below goes through UserDbLoaderEx.
   */
  public User getUser(Id id) throws KeyNotFoundException, PersistenceException
  {
    return UserDbLoader.Default.getInstance().loadById(id);
  }

  /**
   * Loads the specified user, ignoring its row status, and persists it again.
   * 
   * @param userId
   *          The id of the user.
   * @throws PersistenceException
   */
  public void touchUser(Id userId) throws PersistenceException
  {
    // Loads through the ignore-row-status loader so disabled or deleted users can be touched too,
    // then persists the unchanged object through the User overload.
    touchUser(UserDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(userId));
  }

  /**
   * Persists the specified user again.
   * 
   * @param user
   *          The user.
   * @throws PersistenceException
   */
  public void touchUser(User user) throws PersistenceException
  {
    try
    {
      // Persists the object as given; no fields are changed first.
      UserDbPersister.Default.getInstance().persist(user);
    }
    catch (ValidationException e)
    {
      // Wraps the validation failure so callers of both touchUser overloads handle only
      // PersistenceException.
      throw new PersistenceException(e);
    }
  }

  /**
   * @see blackboard.platform.user.UserManager#getUsersInCourse(blackboard.persist.Id)
   */
  public List<User> getUsersInCourse(Id courseId) throws KeyNotFoundException, PersistenceException
  {
    return UserDbLoader.Default.getInstance().loadByCourseId(courseId);
  }

  /**
   * Is this user enabled
   */
  public boolean isUserEnabled(User user)
  {
    // RowStatus comes from the attribute bag, which has no entry when the user was loaded with a
    // map that lacks that field.
    Integer rowStatus = user.getBbAttributes().getInteger("RowStatus");

    // Fails loudly instead of treating a missing status as not enabled, because a false answer
    // would then look like a real status.
    if (rowStatus == null)
      throw new IllegalArgumentException(
          "RowStatus: not set, perhaps not included in the map that was used to load this object.");

    // Reads the attribute again and compares it with the ordinal of RowStatus.Enabled.
    return ((user.getBbAttributes().getInteger("RowStatus")).intValue() == RowStatus.Enabled.ordinal());
  }

  /**
   * Is this user disabled
   */
  public boolean isUserDisabled(User user)
  {
    // Unlike isUserEnabled there is no null guard here; a missing attribute passes null to
    // UserRowStatus.getStatus.
    Integer rowStatus = user.getBbAttributes().getInteger("RowStatus");
    return UserManager.UserRowStatus.getStatus(rowStatus) == UserManager.UserRowStatus.disabled;
  }

  /**
   * Is this user deleted
   */
  public boolean isUserDeleted(User user)
  {
    Integer rowStatus = user.getBbAttributes().getInteger("RowStatus");
    UserManager.UserRowStatus status = UserManager.UserRowStatus.getStatus(rowStatus);
    // Both deletePending and softDelete count as deleted, so a user partway through deletion
    // already reports true.
    return (status == UserManager.UserRowStatus.deletePending || status == UserManager.UserRowStatus.softDelete);
  }

  /**
   * @see blackboard.platform.user.UserManager#isUserRemovable(User)
   */
  public boolean isUserRemovable(User user)
  {
    // The current context supplies the acting user, who is compared with the target below.
    ContextManager cm = ContextManagerFactory.getInstance();
    Context context = cm.getContext();

    // The administrator and guest accounts are not removable
    if (user.getUserName().equals("administrator") || (user.isGuest()))
      return false;

    // Cannot remove yourself
    if ((context.getUser().getUserName()).equals(user.getUserName()))
      return false;

    // Reached only when the target is neither "administrator" nor a guest and has a different
    // username from the context user; the comparison is case-sensitive and by username, not by id.
    return true;
  }

  /**
   * Returns the number of rows with row_status 0; it declares no checked exception, so persistence
   * failures come out as PersistenceRuntimeException.
   */
  public int getUsersCount()
  {
    try
    {
      SelectQuery query = new SelectQuery()
      {
        @Override
        protected void processRow(ResultSet rst) throws SQLException
        {
          // COUNT(1) yields a single row with a single column, so each run adds exactly one
          // result.
          addResult(rst.getInt(1));
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
          return con.prepareStatement("SELECT COUNT(1) FROM users WHERE row_status = 0");
        }
      };

      query.run();

      List<Integer> list = query.getResults();
      // The single COUNT value is the only element, so index 0 is always present after a
      // successful run.
      return list.get(0);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Same pattern as getUsersCount, with the extra condition available_ind = 'Y'.
   */
  public int getAvailableUsersCount()
  {
    try
    {
      SelectQuery query = new SelectQuery()
      {
        @Override
        protected void processRow(ResultSet rst) throws SQLException
        {
          addResult(rst.getInt(1));
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
          // Counts only rows that are both marked available and have row_status 0.
          return con.prepareStatement("SELECT COUNT(1) FROM users WHERE available_ind = 'Y' AND row_status = 0");
        }
      };

      query.run();

      List<Integer> list = query.getResults();
      return list.get(0);
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Change the availability of the users in the given list.
   * 
   * @param userlist
   *          The list of user IDs to modify.
   * @param isAvailable
   *          Availability, true for available to be used
   * @return A list of users that lack the entitlement to have their availability modified.
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public List<User> changeAvailability(List<Id> userlist, boolean isAvailable) throws PersistenceException,
      KeyNotFoundException, ValidationException
  {
    // Collects the users that were skipped; users that were changed are not returned.
    List<User> unmodifiedUsers = new ArrayList<User>();
    UserDbLoader userLoader = UserDbLoader.Default.getInstance();
    UserDbPersister userPersister = UserDbPersister.Default.getInstance();

    // Built once and reused for every user in the loop.
    Entitlement entitlement = new Entitlement("system.user.availability.MODIFY");
    for (Id userIdToChange : userlist)
    {
      // An unknown id throws KeyNotFoundException and ends the loop, and the users already
      // persisted stay changed.
      User user = userLoader.loadById(userIdToChange);
      // The entitlement is checked with the loaded user as the argument; if it fails, the user is
      // left unchanged and reported back.
      if (SecurityUtil.userHasEntitlement(entitlement, user))
      {
        user.setIsAvailable(isAvailable);
        // A ValidationException here also stops the loop part way, leaving earlier changes in
        // place.
        userPersister.persist(user);
      }
      else
      {
        unmodifiedUsers.add(user);
      }
    }
    return unmodifiedUsers;
  }

  /**
   * @see blackboard.platform.user.UserManager#removeUsers(List)
   */
  public List<User> removeUsers(List<Id> listToRemove) throws PersistenceException
  {
    // Passes false, so only users whose RowStatus is 0 can be deleted through this overload.
    return removeUsers(listToRemove, false);
  }

  public List<User> removeUsers(List<Id> listToRemove, boolean ignoreRowStatus) throws PersistenceException
  {
    // Every user that is not deleted ends up here, whether it was refused by canDeleteUser or its
    // delete failed.
    List<User> unremovedUsers = new ArrayList<User>();
    UserDbLoaderEx userLoader = UserDbLoaderEx.Default.getInstance();
    UserDbPersister userPersister = UserDbPersister.Default.getInstance();

    for (Id userIdToDelete : listToRemove)
    {
      // Loads regardless of row status so that users which are not enabled are still found and can
      // be reported as unremoved.
      User user = userLoader.loadByIdIgnoreRowStatus(userIdToDelete);
      if (!canDeleteUser(ignoreRowStatus, user))
      {
        unremovedUsers.add(user);
        continue;
      }
      try
      {
        // Any exception is caught per user, so one failed delete does not stop the remaining ids.
        userPersister.delete(user, null);
      }
      catch (Exception exc)
      {
        // A violation of this named constraint gets a localized message stored on the user under
        // "exception.attribute" for the caller to show; other failures are only logged.
        if (ExceptionUtil.isSqlConstraintViolation(exc, "er_eval_session_rater_pk1"))
        {
          user.getBbAttributes().setString(
              "exception.attribute",
              LocalizationUtil.getBundleString("clp_evidence_set", "user.manager.delete.eval.failure.msg"));
        }
        else
        {
          LogServiceFactory.getInstance().logError("could not delete user: " + userIdToDelete, exc);
        }

        // Both failure branches fall through to here, so every failed delete is reported back.
        unremovedUsers.add(user);
      }
    }
    return unremovedUsers;
  }

  private boolean canDeleteUser(boolean ignoreRowStatus, User user)
  {
    // Checks short-circuit in order: row status (skipped when ignoreRowStatus is true), the delete
    // entitlement, then isUserRemovable. For example, ignoreRowStatus false with RowStatus 1
    // returns false without checking the entitlement or the context user.
    return (ignoreRowStatus || user.getBbAttributes().getSafeInteger("RowStatus") == 0)
        && SecurityUtil.userHasEntitlement(new Entitlement("system.user.DELETE"), user) && isUserRemovable(user);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByUserInfoSearch(UserSearch)
   */
  public List<User> loadByUserInfoSearch(UserSearch userSearch) throws PersistenceException
  {
    // Runs the caller's search unchanged; executeSearch reaches this method through the factory.
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Returns user count based on the specified search criteria.
   * 
   * @param userSearch
   * @see blackboard.platform.user.UserManager#loadUserCountByUserInfoSearch(UserSearch)
   */
  public int loadUserCountByUserInfoSearch(UserSearch userSearch)
  {
    // Returns the total held by the search object itself; no query is run in this method.
    return userSearch.getTotalCount();
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByEnrollUserInfoSearch(blackboard.persist.user.UserSearch.SearchKey,
   *      SearchOperator, String, boolean, boolean)
   */
  public List<User> loadByEnrollUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
      String searchText, boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException
  {
    // Enroll searches are the only ones here that set the enroll flag to true; entitlement and
    // enabled-only filtering come from the caller.
    UserSearch userSearch = SearchHelper.getNameSearch(searchKey, searchOp, searchText);
    userSearch.setEnrollSearch(true);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByEnrollUserInfoSearch(blackboard.persist.user.UserSearch.SearchKey,
   *      SearchOperator, String, boolean, boolean, int, int, java.lang.String, java.lang.String)
   */
  public List<User> loadByEnrollUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
      String searchText, boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage, int pageSize,
      String sortCol, String sortDir) throws PersistenceException
  {
    // Same as the unpaged version except that the page, page size and sort arguments go into the
    // base search.
    UserSearch userSearch = SearchHelper.getNameSearch(searchKey, searchOp, searchText, currentPage, pageSize, sortCol,
        sortDir);
    userSearch.setEnrollSearch(true);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * Returns user count based on the specified search criteria.
   * 
   * @see blackboard.platform.user.UserManager#loadUserCountByEnrollSearch(blackboard.persist.user.UserSearch.SearchKey,
   *      SearchOperator, String, boolean, boolean)
   */
  public int loadUserCountByEnrollSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText,
      boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
  {
    // Builds the same search as the unpaged enroll load but reads its total instead of loading
    // users.
    UserSearch userSearch = SearchHelper.getNameSearch(searchKey, searchOp, searchText);
    userSearch.setEnrollSearch(true);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);

    return userSearch.getTotalCount();
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByPublicUserInfoSearch(blackboard.persist.user.UserSearch.SearchKey,SearchOperator,
   *      String)
   */
  public List<User> loadByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
      String searchText) throws PersistenceException
  {
    // Paging is off, so the zero and null paging arguments are never passed to SearchHelper.
    UserSearch userSearch = getPublicUserInfoSearch(searchKey, searchOp, searchText, false, 0, 0, null, null);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByPublicUserInfoSearch(blackboard.persist.user.UserSearch.SearchKey,SearchOperator,
   *      String, int, int, java.lang.String, java.lang.String)
   */
  public List<User> loadByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
      String searchText, int currentPage, int pageSize, String sortCol, String sortDir) throws PersistenceException
  {
    // Same public restrictions as the unpaged form, with the caller's page and sort settings.
    UserSearch userSearch = getPublicUserInfoSearch(searchKey, searchOp, searchText, true, currentPage, pageSize,
        sortCol, sortDir);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @return The number of users matching the public user info search.
   * @see blackboard.platform.user.UserManager#loadUserCountByPublicUserInfoSearch(blackboard.persist.user.UserSearch.SearchKey,
   *      SearchOperator, String)
   */
  public int loadUserCountByPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
      String searchText)
  {
    // Builds the same unpaged public search and returns the total held by the search object.
    UserSearch userSearch = getPublicUserInfoSearch(searchKey, searchOp, searchText, false, 0, 0, null, null);
    return userSearch.getTotalCount();
  }

  /**
   * Builds a name search restricted to enabled users and their public fields.
   * 
   * @return The {@link blackboard.persist.user.UserSearch}
   */
  private UserSearch getPublicUserInfoSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
      String searchText, boolean usePaging, int currentPage, int pageSize, String sortCol, String sortDir)
  {
    UserSearch userSearch;
    // Chooses the paged or unpaged SearchHelper overload; the filtering set afterwards is the same
    // either way.
    if (usePaging)
    {
      userSearch = SearchHelper.getNameSearch(searchKey, searchOp, searchText, currentPage, pageSize, sortCol, sortDir);
    }
    else
    {
      userSearch = SearchHelper.getNameSearch(searchKey, searchOp, searchText);
    }

    // Limits loaded attributes to PublicUserFieldsMap, so results carry no fields outside that
    // list.
    userSearch.overrideFieldsMap(PublicUserFieldsMap);
    // These four flags are fixed regardless of the caller: no enroll mode, no system-role
    // entitlement check, only enabled users, and only users whose info is public.
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(false);
    userSearch.setOnlyShowEnabled(true);
    userSearch.setPublicInfoOnly(true);
    // Hidden-email users are excluded only when the search key is Email, so a search by email
    // cannot return users who hide their address; with any other key they remain included.
    userSearch.setExcludeUsersWithHiddenEmail(UserSearch.SearchKey.Email.equals(searchKey));

    return userSearch;
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByLastAccessSearch(UserSearch.SearchKey,
   *      SearchOperator, String, java.lang.String, boolean, boolean)
   */
  public List<User> loadByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText,
      String activityCount, boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException
  {
    // Last-access searches take an activity count string that is passed through to SearchHelper
    // unparsed.
    UserSearch userSearch = SearchHelper.getLastAccessSearch(searchKey, searchOp, searchText, activityCount);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByLastAccessSearch(UserSearch.SearchKey,
   *      SearchOperator, String, java.lang.String, boolean, boolean, int, int,
   *      java.lang.String, java.lang.String)
   */
  public List<User> loadByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp, String searchText,
      String activityCount, boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage, int pageSize,
      String sortCol, String sortDir) throws PersistenceException
  {
    // Paged form of the last-access search; the flags are set the same way as in the unpaged form.
    UserSearch userSearch = SearchHelper.getLastAccessSearch(searchKey, searchOp, searchText, activityCount,
        currentPage, pageSize, sortCol, sortDir);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadUserCountByLastAccessSearch(UserSearch.SearchKey,
   *      SearchOperator, String, java.lang.String, boolean, boolean)
   */
  public int loadUserCountByLastAccessSearch(UserSearch.SearchKey searchKey, SearchOperator searchOp,
      String searchText, String activityCount, boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
  {
    // Builds the same search as the unpaged last-access load and returns its total.
    UserSearch userSearch = SearchHelper.getLastAccessSearch(searchKey, searchOp, searchText, activityCount);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return userSearch.getTotalCount();
  }

  /**
   * @see blackboard.platform.user.UserManager#loadBySystemRoleSearch(String[],
   *      boolean, boolean)
   */
  public List<User> loadBySystemRoleSearch(String[] idArray, boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
      throws PersistenceException
  {
    // Copies the array into a list in order for SearchHelper; a null array throws
    // NullPointerException in the loop.
    List<String> idList = new ArrayList<String>();
    for (String id : idArray)
    {
      idList.add(id);
    }
    // Role searches leave the enroll flag off and take the entitlement and enabled-only flags from
    // the caller.
    UserSearch userSearch = SearchHelper.getRoleSearch(idList);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadBySystemRoleSearch(String[],
   *      boolean, boolean, int, int, java.lang.String, java.lang.String)
   */
  public List<User> loadBySystemRoleSearch(String[] idArray, boolean checkSysRoleEntitlement, boolean onlyShowEnabled,
      int currentPage, int pageSize, String sortCol, String sortDir) throws PersistenceException
  {
    // Same copy as above, then the paged overload of getRoleSearch.
    List<String> idList = new ArrayList<String>();
    for (String id : idArray)
    {
      idList.add(id);
    }
    UserSearch userSearch = SearchHelper.getRoleSearch(idList, currentPage, pageSize, sortCol, sortDir);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadUserCountBySystemRoleSearch(String[],
   *      boolean, boolean)
   */
  public int loadUserCountBySystemRoleSearch(String[] idArray, boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
  {
    // Builds the same role search as the unpaged load and returns its total.
    List<String> idList = new ArrayList<String>();
    for (String id : idArray)
    {
      idList.add(id);
    }
    UserSearch userSearch = SearchHelper.getRoleSearch(idList);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return userSearch.getTotalCount();
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByEnrollmentSearch(SearchOperator, String, Boolean)
   */
  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse)
      throws PersistenceException
  {
    // Defaults are checkSysRoleEntitlement true and onlyShowEnabled false.
    return loadByEnrollmentSearch(searchOp, count, isCourse, true, false);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByEnrollmentSearch(SearchOperator, String, Boolean, boolean, boolean)
   */
  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse,
      boolean checkSysRoleEntitlement, boolean onlyShowEnabled) throws PersistenceException
  {
    // An empty count leaves 0; otherwise the string is parsed, so "5" becomes 5 and a non-numeric
    // value makes Integer.parseInt throw NumberFormatException.
    int iCount = 0;
    if (StringUtil.notEmpty(count))
    {
      iCount = Integer.parseInt(count);
    }

    // isCourse is passed through as a Boolean object, so null reaches SearchHelper as is.
    UserSearch userSearch = SearchHelper.getEnrollmentSearch(iCount, searchOp, isCourse);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByEnrollmentSearch(SearchOperator, String, Boolean, int, int,
   *      String, String)
   */
  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse, int currentPage,
      int pageSize, String sortCol, String sortDir) throws PersistenceException
  {
    // Same defaults as the unpaged overload: entitlement check on, enabled-only off.
    return loadByEnrollmentSearch(searchOp, count, isCourse, true, false, currentPage, pageSize, sortCol, sortDir);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByEnrollmentSearch(SearchOperator, String, Boolean, boolean, boolean,
   *      int, int, String, String)
   */
  public List<User> loadByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse,
      boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage, int pageSize, String sortCol,
      String sortDir) throws PersistenceException
  {
    // Same count parsing as the unpaged overload: empty gives 0, and a non-numeric value throws.
    int iCount = 0;
    if (StringUtil.notEmpty(count))
    {
      iCount = Integer.parseInt(count);
    }

    // Paged version of the enrollment search built from the parsed count.
    UserSearch userSearch = SearchHelper.getEnrollmentSearch(iCount, searchOp, isCourse, currentPage, pageSize,
        sortCol, sortDir);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadUserCountByEnrollmentSearch(SearchOperator,
   *      String, java.lang.Boolean, boolean, boolean)
   */
  public int loadUserCountByEnrollmentSearch(SearchOperator searchOp, String count, Boolean isCourse,
      boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
  {
    // Same parsing rules as the load methods, so a count and its load agree for the same input.
    int iCount = 0;

    if (StringUtil.notEmpty(count))
    {
      iCount = Integer.parseInt(count);
    }

    // Builds the same search as the unpaged enrollment load and returns its total.
    UserSearch userSearch = SearchHelper.getEnrollmentSearch(iCount, searchOp, isCourse);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return userSearch.getTotalCount();
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByLoginDateSearch(SearchOperator, Calendar, boolean, boolean)
   */
  public List<User> loadByLoginDateSearch(SearchOperator searchOp, Calendar loginDate, boolean checkSysRoleEntitlement,
      boolean onlyShowEnabled) throws PersistenceException
  {
    // The Calendar is passed to SearchHelper unchanged together with the operator.
    UserSearch userSearch = SearchHelper.getLoginDateSearch(searchOp, loginDate);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadByLoginDateSearch(SearchOperator,
   *      Calendar, boolean, boolean, int, int, java.lang.String,
   *      java.lang.String)
   */
  public List<User> loadByLoginDateSearch(SearchOperator searchOp, Calendar loginDate,
      boolean checkSysRoleEntitlement, boolean onlyShowEnabled, int currentPage, int pageSize, String sortCol,
      String sortDir) throws PersistenceException
  {
    // Paged form of the login-date search.
    UserSearch userSearch = SearchHelper.getLoginDateSearch(searchOp, loginDate, currentPage, pageSize, sortCol,
        sortDir);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return UserDbLoader.Default.getInstance().loadByUserSearch(userSearch);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadUserCountByLoginDateSearch(SearchOperator,
   *      Calendar, boolean, boolean)
   */
  public int loadUserCountByLoginDateSearch(SearchOperator searchOp, Calendar loginDate,
      boolean checkSysRoleEntitlement, boolean onlyShowEnabled)
  {
    // Builds the same search as the unpaged login-date load and returns its total.
    UserSearch userSearch = SearchHelper.getLoginDateSearch(searchOp, loginDate);
    userSearch.setEnrollSearch(false);
    userSearch.setCheckSysRoleEntitlement(checkSysRoleEntitlement);
    userSearch.setOnlyShowEnabled(onlyShowEnabled);
    return userSearch.getTotalCount();
  }

  /**
   * @see blackboard.platform.user.UserManager#loadUsersByPortalRole(blackboard.persist.Id)
   */
  public List<User> loadUsersByPortalRole(Id portalRoleId) throws PersistenceException
  {
    // Delegates to UserDbLoader with the portal role id.
    return UserDbLoader.Default.getInstance().loadByPortalRoleId(portalRoleId);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadUserByUserId(Id)
   */
  public User loadUserByUserId(Id userId) throws PersistenceException
  {
    // Uses UserDbLoaderEx, whose loadByIdIgnoreRowStatus below skips the row-status filter that
    // this call does not name.
    return UserDbLoaderEx.Default.getInstance().loadById(userId);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadUserByUserIdIgnoreRowStatus(Id)
   */
  public User loadUserByUserIdIgnoreRowStatus(Id userId) throws PersistenceException
  {
    // Used by touchUser and removeUsers so they can reach users whose status is not enabled.
    return UserDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(userId);
  }

  /**
   * @see blackboard.platform.user.UserManager#loadUserByUserRole(Id)
   */
  public User loadUserByUserRole(Id userPortalRoleId) throws PersistenceException
  {
    // Looks up the user that owns the given user portal role record.
    return UserDbLoader.Default.getInstance().loadUserByUserRole(userPortalRoleId);
  }

  /**
   * This <i>inserts</i> or <i>updates</i> a user together with its portal and
   * system roles. This method should be used instead of calling
   * {@link UserDbPersister#persist(User)} directly so that the roles get set
   * as well.
   * 
   * @param user
   *          the <code>User</code> information
   * @param portalRoles
   *          an array of primary and secondary portal role ids. The first
   *          portal role id is the primary role; during a <i>user add</i> it
   *          defaults to "STUDENT" when missing. The remaining elements (if
   *          present) are saved as {@link blackboard.data.user.UserRole}
   *          objects. This field is optional during a <i>user modify</i>.
   * @param systemRoles
   *          an array of system role ids. The first element is used as the
   *          {@link blackboard.data.user.User#getSystemRole() primary system
   *          role}; the remaining elements (if present) are saved as secondary
   *          system roles in the default domain.
   * @param isUserAdd
   *          indicates whether this method is performing a user add
   *          (<code>true</code>) or user modify (<code>false</code>).
   * @return the new (or existing) <code>Id</code> of the user that was persisted
   * @throws PersistenceException
   *           in the case of a persistence error
   * @throws ValidationException
   *           if the specified roles cannot be combined
   */
  public Id saveUser(User user, String[] portalRoles, String[] systemRoles, boolean isUserAdd)
      throws PersistenceException, ValidationException
  {
    // Passes validateRoleIds false, so unknown portal role ids fall back to the default role
    // instead of failing.
    return saveUser(user, portalRoles, systemRoles, isUserAdd, false);
  }

  /**
   * Overloaded version of the saveUser() method that can validate the given role ids.
   * 
   * @param user
   * @param portalRoles
   * @param systemRoles
   * @param isUserAdd
   * @param validateRoleIds
   *          when true, unknown role ids cause a ValidationException instead of
   *          falling back to defaults
   * @return the new (or existing) <code>Id</code> of the user that was persisted
   * @throws PersistenceException
   * @throws ValidationException
   */
  public Id saveUser(User user, String[] portalRoles, String[] systemRoles, boolean isUserAdd, boolean validateRoleIds)
      throws PersistenceException, ValidationException
  {
    // Determine the primary portal role using the first element in the array of
    // portal roles, if portalRoles is not null
    String portalPrimaryRole = (isUserAdd) ? (portalRoles == null || portalRoles[0] == null ? "STUDENT" : portalRoles[0])
        : (portalRoles == null ? null : portalRoles[0]);

    // On add, a missing array or missing first element gives "STUDENT"; on modify, a null array
    // gives null and the primary portal role is left alone. An empty array on either path throws
    // ArrayIndexOutOfBoundsException when the first element is read.
    if (portalPrimaryRole != null)
    {
      try
      {
        // Sets both the role object and its id so the two stay consistent on the user.
        PortalRole primary = PortalRoleDbLoader.Default.getInstance().loadByRoleId(portalPrimaryRole);
        user.setPortalRole(primary);
        user.setPortalRoleId(primary.getId());
      }
      catch (KeyNotFoundException ke)
      {
        // With validation on, an unknown primary role is an error; otherwise the user silently
        // gets the loader's default portal role.
        if (validateRoleIds)
          throw new ValidationException("Invalid institution role id: " + portalPrimaryRole, ke);

        // Fall back to the default portal role
        PortalRole sprimary = PortalRoleDbLoader.Default.getInstance().loadDefault();

        user.setPortalRole(sprimary);
        user.setPortalRoleId(sprimary.getId());
      }
    }

    // Lookup tables are built only when validating; the containsKey checks keep the first role
    // seen for each field name and each identifier.
    Map<String, User.SystemRole> validRolesByFieldName = null;
    Map<String, User.SystemRole> validRolesById = null;
    if (validateRoleIds)
    {
      validRolesByFieldName = new HashMap<String, User.SystemRole>();
      validRolesById = new HashMap<String, User.SystemRole>();
      for (User.SystemRole sr : User.SystemRole.getValues())
      {
        String fieldName = sr.getFieldName();
        String ident = sr.getIdentifier();
        if (!validRolesByFieldName.containsKey(fieldName))
          validRolesByFieldName.put(fieldName, sr);
        if (!validRolesById.containsKey(ident))
          validRolesById.put(ident, sr);
      }
    }

    // Resolved roles are kept in input order, so the first non-blank entry becomes the primary
    // system role.
    List<User.SystemRole> systemRoleValues = new ArrayList<User.SystemRole>();
    if (systemRoles != null)
    {
      for (String fieldName : systemRoles)
      {
        // Null or empty entries are skipped, so an array of blanks behaves like no roles at all.
        if (StringUtil.notEmpty(fieldName))
        {
          User.SystemRole systemRole = null;
          if (validateRoleIds)
          {
            // Identifiers are tried first and field names second, so an entry matching both kinds
            // resolves through its identifier.
            systemRole = validRolesById.get(fieldName);
            if (systemRole == null)
            {
              // fall back to looking the role up by field name
              systemRole = validRolesByFieldName.get(fieldName);
              if (systemRole == null)
                throw new ValidationException("Invalid system role id: " + fieldName);
            }
          }
          else
          {
            // Without validation the lookup is left entirely to fromFieldName, with no identifier
            // match.
            systemRole = User.SystemRole.fromFieldName(fieldName);
          }
          systemRoleValues.add(systemRole);
        }
      }
    }

    // If no system roles were supplied for a new user, use the default system role
    if (systemRoleValues.isEmpty() && isUserAdd)
    {
      // Only a new user gets the default; on modify an empty list leaves the existing system role
      // unchanged.
      systemRoleValues.add(User.SystemRole.DEFAULT);
    }
    else if (systemRoleValues.size() > 1)
    {
      // observer and guest cannot be combined with any other role
      if (systemRoleValues.contains(User.SystemRole.OBSERVER) || systemRoleValues.contains(User.SystemRole.GUEST))
      {
        // Runs only when more than one role is given: [OBSERVER] alone passes, but [OBSERVER, any
        // other role] fails before anything is persisted.
        throw new ValidationException("observer and guest roles cannot be combined with other system roles");
      }
    }

    // The first system role becomes the primary one
    if (!systemRoleValues.isEmpty())
    {
      // Removing the primary role leaves only the secondary roles in the list for the domain save
      // below.
      User.SystemRole primarySyRole = systemRoleValues.remove(0);
      user.setSystemRole(primarySyRole);
    }

    // The primary roles are set before this persist so they are written with the user row; the
    // secondary rows below use user.getId() after it.
    UserDbPersister.Default.getInstance().persist(user);

    ////////////////////////////////////
    // Save the portal roles
    //
    UserRoleDbPersister urPersister = UserRoleDbPersister.Default.getInstance();
    // A null portalRoles array leaves existing secondary portal roles untouched, on add and on
    // modify.
    if (portalRoles != null)
    {
      // delete the secondary roles if updating
      if (!isUserAdd)
      {
        // On modify all existing secondary roles are deleted and then rewritten from the array, so
        // the array replaces them rather than adding to them.
        List<UserRole> secondaryRoles = UserRoleDbLoader.Default.getInstance().loadByUserId(user.getId());

        for (UserRole sRole : secondaryRoles)
        {
          urPersister.deleteById(sRole.getId(), true);
        }
      }
      // Every portal role after the first becomes a secondary portal role
      for (int k = 1; k < portalRoles.length; k++)
      {
        // Index 0 is the primary role handled above; for ["STUDENT", "FACULTY"] only FACULTY
        // becomes a UserRole row, and null entries are skipped.
        String roleName = portalRoles[k];
        if (roleName != null)
        {
          try
          {
            PortalRole pr = PortalRoleDbLoader.Default.getInstance().loadByRoleId(roleName);
            UserRole ur = new UserRole();
            ur.setUserId(user.getId());
            ur.setPortalRoleId(pr.getId());
            urPersister.persist(ur);
          }
          catch (KeyNotFoundException knfe)
          {
            // Either branch aborts after the user row is already persisted and, on modify, after
            // the old secondary roles are already deleted.
            if (validateRoleIds)
            {
              throw new ValidationException("Invalid institution role id: " + roleName, knfe);
            }
            else
            {
              throw knfe;
            }
          }
        }
      }
    }
    /////////////////////////////////////

    // flush the cached portal roles of this user
    UserPortalRoleCache.getInstance().flushEntry(user.getId());
    // Runs when system roles were supplied or secondaries remain; for ["A", "B"], A was made
    // primary and only B's identifier is saved here, and a non-null array of blanks saves an empty
    // array.
    if (systemRoles != null || !systemRoleValues.isEmpty())
    {
      List<String> szSecondarySysRoleValues = new ArrayList<String>();
      for (User.SystemRole systemRole : systemRoleValues)
      {
        szSecondarySysRoleValues.add(systemRole.getIdentifier());
      }

      DomainManager domMgr = DomainManagerFactory.getInstance();
      // Secondary system roles are always stored against the default domain, identified by its
      // external id string.
      domMgr.saveDomainAdminView(domMgr.getDefaultDomain().getId().toExternalString(), user,
          szSecondarySysRoleValues.toArray(new String[szSecondarySysRoleValues.size()]));
    }

    // On add this is the id the persister set; on modify it is the existing id.
    return user.getId();
  }

  public List<User> executeSearch(UserSearch userSearch) throws PersistenceException
  {
    List<User> users;

    // Goes through the factory rather than this object, so the search runs on whatever UserManager
    // the factory returns.
    UserManager userMgr = UserManagerFactory.getInstance();
    users = userMgr.loadByUserInfoSearch(userSearch);

    return users;
  }

  public int executeSearchCount(UserSearch userSearch) throws PersistenceException
  {
    int count;
    UserManager userMgr = UserManagerFactory.getInstance();
    // Also goes through the factory and returns the total held by the search object.
    count = userMgr.loadUserCountByUserInfoSearch(userSearch);
    return count;
  }
}
