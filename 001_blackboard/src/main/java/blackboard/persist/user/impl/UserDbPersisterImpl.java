/*
 * Writes, deletes and links User rows by wrapping the generic mapped persist in permission checks,
 * lifecycle events, exception translation and cache upkeep. Every persist overload funnels into
 * persistInternal. It must learn whether the write is an insert, and load the prior user, before
 * writing, so the modified event gets both states. Its finally block flushes the shared user cache
 * and refreshes the portal role cache when notification is requested. Deletion loads or receives a
 * user, notifies registered listeners before the row goes, runs a delete procedure and flushes
 * caches. assignObserver calls a stored procedure through the nested query class.
 */
package blackboard.persist.user.impl;

import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.ValidationException;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.db.ConstraintViolationException;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.MaxUsersLicenseLimitException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.CourseMembershipDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.impl.UserPortalRoleCache;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserDbPersister;
import blackboard.persist.user.UserDbPersisterEx;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.user.UserManagerListener;
import blackboard.platform.user.event.UserLifecycleEventManager;
import blackboard.util.ExceptionUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Collection;

/**
 * Store User objects in the database.
 */
public class UserDbPersisterImpl extends NewBaseDbPersister<User> implements UserDbPersister, UserDbPersisterEx
{
  /**
   * Checked before every persist and assignObserver call; deletion uses the separate delete
   * permission below.
   */
  private final PersistPermission _persistPermission = new PersistPermission("User", "persist");
  private final PersistPermission _deletePermission = new PersistPermission("User", "delete");
  /**
   * Shared singleton cache, flushed after persists that request notification and after every
   * delete attempt.
   */
  private final UserCache _userCache = UserCache.getInstance();



  @Override
  public void persist(User target) throws ValidationException, PersistenceException, MaxUsersLicenseLimitException
  {
    persist(target, null);
  }

  @Override
  public void persist(User target, Connection con) throws ValidationException, PersistenceException, MaxUsersLicenseLimitException
  {
    // Always requests cache notification; only the boolean overload can turn it off.
    persistInternal(target, con, true);
  }

  @Override
  public void persist(User target, boolean notifyCacheReplicators) throws PersistenceException, ValidationException,
      MaxUsersLicenseLimitException
  {
    persistInternal(target, null, notifyCacheReplicators);
  }

  @Override
  public int updateLastLoginDate(final Id userId, final Calendar lastLoginDate) {
    // Writes one column by direct SQL, outside the mapped persist path, so no permission check,
    // lifecycle event or cache flush runs here. The result is the updated row count, which is 0
    // when no user has that pk1.
    final JdbcQueryHelper jdbcQueryHelper = new JdbcQueryHelper(
        "UPDATE users SET last_login_date = ? WHERE pk1 = ?");
    jdbcQueryHelper.setCalendar(1, lastLoginDate);
    jdbcQueryHelper.setId(2, userId);
    return jdbcQueryHelper.executeUpdate();
  }

  private void persistInternal(User target, Connection con, boolean notifyCacheReplicators) throws ValidationException,
      PersistenceException, MaxUsersLicenseLimitException
  {
    SecurityUtil.checkPermission(_persistPermission);

    UniversallyIdentifiableUtil.prePersist(target, User.UUID_PERSISTER);

    // Decided before writing: an id that still requires an insert marks a new user.
    boolean isUpdate = !PersistUtil.willRequireInsert(target.getId());
    User oldUser = null;
    if (isUpdate) 
    {

      UserDbLoaderEx userLoader = UserDbLoaderEx.Default.getInstance();
      // Loaded while ignoring row status, so the prior state is available for the modified event
      // and for the role comparison in finally.
      oldUser = userLoader.loadByIdIgnoreRowStatus(target.getId());

    }
    try
    {
      super.doPersist(UserDbMap.MAP, target, con);
      if (isUpdate) 
      {
        UserLifecycleEventManager.Factory.getInstance().handleUserModified(oldUser, target);
      }
      else
      {
        UserLifecycleEventManager.Factory.getInstance().handleUserCreated(target.getId());
      }

    }
    catch (PersistenceException pe)
    {
      // Only SQL causes are translated. The constraints users_ak1, users_ak2 and users_fk2 and the
      // license-limit message each become a typed exception, and anything else rethrows the
      // original.
      Throwable cause = pe.getCause();
      if (cause instanceof SQLException)
      {
        SQLException sqle = (SQLException)cause;
        String msg = sqle.getMessage();
        // A ConstraintViolationException already carries its constraint name, so it is checked
        // before the name matches below.
        if (sqle instanceof ConstraintViolationException)
        {
          ConstraintViolationException cve = (ConstraintViolationException)sqle;
          throw new PersistenceConstraintException(cve.getConstraintName(), msg, sqle);
        }
        else if (ExceptionUtil.isSqlConstraintViolation(sqle, "users_ak2"))
        {
          throw new PersistenceConstraintException("users_ak2", msg, sqle);
        }
        else if (ExceptionUtil.isSqlConstraintViolation(sqle, "users_ak1"))
        {
          throw new PersistenceConstraintException("users_ak1", msg, sqle);
        }
        else if (ExceptionUtil.isSqlConstraintViolation(sqle, "users_fk2"))
        {
          throw new PersistenceConstraintException("users_fk2", msg, sqle);
        }
        else if (null != msg && msg.contains("Number of users has reached the maximum limit"))
        {
          // The user-facing message comes from two resource bundles, with the localized plural
          // users label filled into the platform limit message.
          final String usersLabel =
              BundleManagerFactory.getInstance().getBundle("user").getString("users.label.lowercase.plural");
          final String userFriendlyErrorMsg = BundleManagerFactory.getInstance().getBundle("platform")
              .getString("db.persist.error.max.license.limit.reached", usersLabel);
          throw new MaxUsersLicenseLimitException(userFriendlyErrorMsg, sqle);
        }
      }
      throw pe;
    }
    finally
    {
      // Runs whether the write succeeded or failed, so a failed write still evicts the cached
      // user.
      if (notifyCacheReplicators)
      {
        _userCache.flush(target);
        if (isUpdate)
        {
          Id currentRoleId = target.getPortalRoleId();
          // Role ids are compared by external string. When they differ, the role cache entry is
          // dropped and primed with the newly loaded primary role, so later role lookups see the
          // change at once.
          if (!oldUser.getPortalRoleId().getExternalString().equals(currentRoleId.getExternalString()))
          {
            PortalRole currentUserRole = PortalRoleDbLoader.Default.getInstance().loadById(currentRoleId);
            UserPortalRoleCache userPortalRoleCache = UserPortalRoleCache.getInstance();
            Id userId = target.getId();
            userPortalRoleCache.flushEntry(userId);
            userPortalRoleCache.putPrimaryRoleByUserId(userId, currentUserRole);
          }
        }
      }
    }
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Loads with the same connection, so the lookup and the delete share the caller's connection.
    User user = UserDbLoader.Default.getInstance().loadById(id, con);
    delete(user, con);
  }

  @Override
  public void delete(User user) throws KeyNotFoundException, PersistenceException
  {
    delete(user, null);
  }

  @Override
  public void delete(User user, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // A null user raises KeyNotFoundException before any permission check.
    if (user == null) {
      throw new KeyNotFoundException("No user specified to delete");
    }
    Id id = user.getId();
    try
    {
      SecurityUtil.checkPermission(_deletePermission);
      // An invalid id skips the listeners, query and event, but the finally block still flushes
      // both caches.
      if (_pm.isValidId(id))
      {
        Collection<UserManagerListener> listeners =
            ExtensionRegistryFactory.getInstance().getExtensions("blackboard.platform.userManagerListener");

        for (UserManagerListener listener : listeners)
        {
          // Listeners run before the row is removed, while the user's data still exists.
          listener.processImmediatePreUserDeletion(user);
        }

        // Course membership caches are invalidated before the delete query runs.
        CourseMembershipDAO.get().invalidateCacheOnUserDeletion(id);

        DeleteProcedureQuery query = new DeleteProcedureQuery(UserDbMap.MAP);
        query.addParameter("id", id);
        super.runQuery(query, con);

        UserLifecycleEventManager.Factory.getInstance().handleUserDeleted(user);
      }
    }
    catch (PersistenceRuntimeException e)
    {
      // translate to a checked PE
      e.convertToCheckedPE();
      return;
    }
    finally {
      // Both caches are flushed on every path, including failures and invalid ids.
      _userCache.flushById(id);
	   UserPortalRoleCache.getInstance().flushEntry(id);
	 }
  }

  public void assignObserver(Id observerId, Id userId) throws PersistenceException
  {
    assignObserver(observerId, userId, null);
  }

  public void assignObserver(Id observerId, Id userId, Connection con) throws PersistenceException
  {
    // Uses the same persist permission as user saves.
    SecurityUtil.checkPermission(_persistPermission);

    AssignObserverQuery query = new AssignObserverQuery(observerId, userId);

    _pm.runDbQuery(query, con);
  }

  /**
   * Calls the observer_user_cr procedure with observer and user pk1 values; the created row's pk1
   * comes back as an output parameter.
   */
  private static class AssignObserverQuery extends StoredProcedureQuery
  {
    private Id _observerId = null;
    private Id _userId = null;

    public AssignObserverQuery(Id observerId, Id userId)
    {
      super("observer_user_cr");

      _observerId = observerId;
      _userId = userId;

      addInputParameter("observer_pk1");
      addInputParameter("users_pk1");
      addOutputParameter("pk1");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      Bb5Util.setId(stmt, getColumnPosition("observer_pk1"), _observerId);
      Bb5Util.setId(stmt, getColumnPosition("users_pk1"), _userId);

      // The BIGINT output is registered only when the query does not read a result set instead.
      if (!getUseResultSet())
      {
        stmt.registerOutParameter(getColumnPosition("pk1"), Types.BIGINT);
      }
    }
  }

}
