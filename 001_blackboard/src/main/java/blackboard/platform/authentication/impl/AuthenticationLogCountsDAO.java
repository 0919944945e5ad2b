package blackboard.platform.authentication.impl;

import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.authentication.AuthenticationProviderLogCounts;
import blackboard.platform.authentication.EventType;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CollectionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * DAO of the authentication provider log counts
 *
 */
public class AuthenticationLogCountsDAO extends SimpleDAO<AuthenticationProviderLogCounts>
{
   /**
    * Creates a DAO for {@code AuthenticationProviderLogCounts}
    */
  public AuthenticationLogCountsDAO()
  {
    super(AuthenticationProviderLogCounts.class);
  }

  /**
   * Updates the counts of all auth providers and returns a new Auth Provider Log Counts object. 
   * Accepts a nullable authProviderId value to retrieve values specific to the given auth provider, or all providers when null
   * If the caller expects an id of an existing auth provider but without log entries, method will attempt to return the log counts
   * with the valid authProviderId and 0 for logInCount, LogOutCount, etc.
   * There may not be a matching auth provider, in which case null is returned
   * 
   * @param authProviderId null value, or valid ID associated with existing auth provider
   * @return counts of auth provider logs, or null on failure
   */
  public AuthenticationProviderLogCounts updateAndReturnAuthProviderCounts(Id authProviderId)
  {
    // Counts are recomputed before reading so the returned numbers include entries up to this
    // call.
    try
    {
      updateAuthenticationProviderLogCounts();
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError("Unable to Update Authentication Provider Log Counts. Exception details: ", pe);
      // A failed recount returns null instead of stale counts.
      return null;
    }
    try
    {
      return returnAuthenticationProviderLogCounts(authProviderId);
    }
    catch(KeyNotFoundException | PersistenceRuntimeException e)
    {
      String errorMessage = "Could not find counts for given auth provider - ";
      if (authProviderId != null)
      {
        errorMessage += authProviderId.getExternalString();
      }
      LogServiceFactory.getInstance().logError(errorMessage, e);
      return null;
    }
  }
  
  /**
   * Recounts the log entries since the last clear for every stored auth provider count entry
   * and saves the updated counts.
   * 
   * @throws PersistenceException
   */
  public synchronized void updateAuthenticationProviderLogCounts() throws PersistenceException
  {
    // Only providers that already have a counts row are recounted; rows are never created here.
    List<AuthenticationProviderLogCounts> currentAuthenticationProviderLogCountsList = this.getDAOSupport().loadAll();
    
    if (CollectionUtils.notEmpty(currentAuthenticationProviderLogCountsList))
    {
      for (AuthenticationProviderLogCounts currentAuthProviderLogCounts : currentAuthenticationProviderLogCountsList)
      {
        GroupAuthenticationProviderLogsByAuthProviderAndEventType query = new GroupAuthenticationProviderLogsByAuthProviderAndEventType(currentAuthProviderLogCounts);
        query.run();

        AuthenticationProviderLogCounts updatedAuthProviderLogCounts = query.getUpdatedAuthProviderLogCounts();
        // Last entry is overwritten with the current time, replacing the newest log date found by
        // the query.
        updatedAuthProviderLogCounts.setLastEntry(Calendar.getInstance());

        this.getDAOSupport().update(updatedAuthProviderLogCounts);
      }
    }    
  }

  /**
   * Returns the auth provider log counts for given auth provider ID. This IS private because the given
   * authProviderID may not exist, in which case a KeyNotFoundException is thrown
   * 
   * @param authProviderId Auth provider ID for which the counts should be returned. Null will return the counts for all providers
   * @return log counts
   * @throws KeyNotFoundException 
   * @throws PersistenceRuntimeException 
   */
  private synchronized AuthenticationProviderLogCounts returnAuthenticationProviderLogCounts(Id authProviderId) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // Null means the sum over all providers, not a lookup of a missing provider.
    if (authProviderId == null)
    {
      return getSummedCountsOfAllAuthProviders();
    }
    SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap(), "alc");

    // UNSET_ID selects the row of entries without a provider, matching the null foreign key.
    if (authProviderId.equals(Id.UNSET_ID))
    {
      query.addNullWhere("authProviderId");
    }
    else
    {
      query.addWhere("authProviderId", authProviderId);
    }

    return this.getDAOSupport().load(query);
  }
  
  /**
   * This query will allow us to group all of the logs for an auth provider based on the event type in the logs.
   * We will use this query to update our log counts for all auth providers.
   * 
   *
   */
  private static class GroupAuthenticationProviderLogsByAuthProviderAndEventType extends SelectQuery
  {

    /**
     * Auth Provider Log Counts object which should be updated
     */
    private AuthenticationProviderLogCounts _authenticationProviderLogCounts = new AuthenticationProviderLogCounts();

    /**
     * Running totals for event types that are counted together with their legacy counterparts
     */
    private int loginCount = 0;
    /**
     * Kept across rows because Logout and LegacyLogout arrive as separate grouped rows that must
     * add up; for example 3 plus 2 gives a logout count of 5.
     */
    private int sessionExpireCount = 0;
    private int logoutCount = 0;

    /**
     * Constructor which requires an AuthenticationProviderLogCounts as argument
     * 
     * @param currentAuthenticationProviderLogCounts authentication provider log counts
     */
    public GroupAuthenticationProviderLogsByAuthProviderAndEventType(AuthenticationProviderLogCounts currentAuthenticationProviderLogCounts)
    {
      // Only identity and last clear are copied; all counts start at zero, so event types with no
      // rows report 0.
      _authenticationProviderLogCounts.setId(currentAuthenticationProviderLogCounts.getId());
      _authenticationProviderLogCounts.setAuthProviderId(currentAuthenticationProviderLogCounts.getAuthProviderId());
      _authenticationProviderLogCounts.setLastClear(currentAuthenticationProviderLogCounts.getLastClear());
    }

    /**
     * Overrides abstract prepareStatement method in {@code SelectQuery} in order to setup SQL used to generate the
     * 'GroupAuthenticationProviderLogsByAuthProviderAndEventType' query.
     * 
     * Counts the log entries of the auth provider (or of entries without a provider) per event type, limited to
     * entries after the last clear when one is set, along with the most recent log date.
     */

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      boolean setAuthProviderIdStatementParameter = false;
      boolean setLogDateTimeStatementParameter = false;
      int statementPosition = 1;

      StringBuilder sql = new StringBuilder("SELECT COUNT(1) as event_count, auth_provider_pk1, event_type, max(log_date) as log_date FROM auth_provider_log ");

      // Rows without a valid provider id count entries whose provider column is null.
      if (Id.isValid(_authenticationProviderLogCounts.getAuthProviderId()))
      {
        sql.append(" where auth_provider_pk1 = ? ");
        setAuthProviderIdStatementParameter = true;
      }
      else
      {
        sql.append(" where auth_provider_pk1 is null ");
      }

      // Strictly later than the last clear, so an entry logged at the exact clear time is not
      // counted.
      if (_authenticationProviderLogCounts.getLastClear() != null)
      {
        sql.append(" and log_date > ? ");
        setLogDateTimeStatementParameter = true;
      }

      sql.append(" group by auth_provider_pk1, event_type ");
      sql.append(" order by auth_provider_pk1, event_type ");

      PreparedStatement stmt = con.prepareStatement(sql.toString());

      // The position counter makes the date bind to 1 when no provider parameter was added, and to
      // 2 otherwise.
      if (setAuthProviderIdStatementParameter == true)
      {
        Bb5Util.setId(stmt, statementPosition, _authenticationProviderLogCounts.getAuthProviderId());
        statementPosition++;
      }

      if (setLogDateTimeStatementParameter == true)
      {
        DbUtil.setCalendar(stmt, statementPosition, _authenticationProviderLogCounts.getLastClear());
      }

      return stmt;
    }

    /**
     * Overrides processRow method in {@code SelectQuery} in order to process the Result Set returned by the 'GroupAuthenticationProviderLogsByAuthProviderAndEventType' query.
     * Each row holds the count of one event type for the auth provider.
     */
    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      int dbReturnedEventTypeValue = DbUtil.getInteger(rst, "event_type");

      EventType eventType = EventType.getEventTypeFromOrdinal(dbReturnedEventTypeValue);
      processResultSetEventTypeCountResults(rst, eventType);

      // Rows come ordered by event type, not date, so this keeps the last row's maximum rather
      // than the overall newest date; updateAuthenticationProviderLogCounts then overwrites it
      // anyway.
      _authenticationProviderLogCounts.setLastEntry(DbUtil.getCalendar(rst, "log_date"));
    }

    /**
     * Return an updated Auth Provider Log Counts object
     * 
     * @return updated auth provider log counts
     */
    public AuthenticationProviderLogCounts getUpdatedAuthProviderLogCounts()
    {
      return _authenticationProviderLogCounts;
    }

    /**
     * Private method leveraged by 'GroupAuthenticationProviderLogsByAuthProviderAndEventType' query to process all auth provider logs by event that have occurred
     * 
     * In the case of review of only entries with timestamp greater than last clear:
     * login attempt vs login counting - both are greater than last clear
     * event at last clear time may be missed (since WHERE timestamp > last clear)
     * 
     * @param rst
     * @param eventType
     * @throws SQLException
     */
    private void processResultSetEventTypeCountResults(ResultSet rst, EventType eventType) throws SQLException
    {
      // Non-legacy types are set, not added, because the grouping yields exactly one row per event
      // type.
      switch (eventType)
      {
        case Login:
        case LegacyLogin:
          /*
           * LegacyLogin is considered the same as Login
           */
          loginCount = loginCount + DbUtil.getInteger(rst, "event_count", 0);
          _authenticationProviderLogCounts.setLoginCount(loginCount);
          break;

        case FailedLogin_Username:
          _authenticationProviderLogCounts.setFailedLoginCountUsername(DbUtil.getInteger(rst, "event_count", 0));
          break;

        case FailedLogin_Password:
          _authenticationProviderLogCounts.setFailedLoginCountPassword(DbUtil.getInteger(rst, "event_count", 0));
          break;

        case Logout:
        case LegacyLogout:
          /*
           * LegacyLogout is considered the same as Logout
           */
          logoutCount = logoutCount + DbUtil.getInteger(rst, "event_count", 0);
          _authenticationProviderLogCounts.setLogoutCount(logoutCount);
          break;

        case LegacySessionExpire:
        case SessionExpire:
          /*
           * LegacySessionExpire and SessionExpire are treated as the same event type here. 
           */
          sessionExpireCount = sessionExpireCount + DbUtil.getInteger(rst, "event_count", 0);
          _authenticationProviderLogCounts.setExpireCount(sessionExpireCount);
          break;

        case Error:
          _authenticationProviderLogCounts.setErrorCount(DbUtil.getInteger(rst, "event_count", 0));
          break;

        case Info:
          _authenticationProviderLogCounts.setInfoCount(DbUtil.getInteger(rst, "event_count", 0));
          break;

        case LoginCreated:
          _authenticationProviderLogCounts.setLoginCreatedCount(DbUtil.getInteger(rst, "event_count", 0));
          break;

        default:
          LogServiceFactory.getInstance().logError(String.format("Unknown event type encountered. Event type value was %s", eventType));
          break;
      }
    }
  }

  /**
   * Sums the counts of all authentication providers given via the db.
   * 
   * @return Counts of all auth providers as a single object
   */
  private AuthenticationProviderLogCounts getSummedCountsOfAllAuthProviders()
  {
    // The sum comes from one external query; missing columns read as 0 and missing dates as null.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("auth_provider/sumAuthLogCounts/sumAuthLogCounts.allProviders");
    
    query.setRowHandler((rowQuery, rst) -> {
      AuthenticationProviderLogCounts counts = new AuthenticationProviderLogCounts();
      counts.setLoginCount(DbUtil.getInteger(rst,"LoginCount", 0));
      counts.setFailedLoginCountPassword(DbUtil.getInteger(rst,"FailedPasswordCount", 0));
      counts.setFailedLoginCountUsername(DbUtil.getInteger(rst,"FailedUsernameCount", 0));
      counts.setLogoutCount(DbUtil.getInteger(rst,"LogoutCount", 0));
      counts.setExpireCount(DbUtil.getInteger(rst,"ExpireCount", 0));
      counts.setErrorCount(DbUtil.getInteger(rst,"ErrorCount", 0));
      counts.setInfoCount(DbUtil.getInteger(rst,"InfoCount", 0));
      counts.setLoginCreatedCount(DbUtil.getInteger(rst,"LoginCreatedCount", 0));
      counts.setLastEntry(DbUtil.getCalendar(rst,"LastEntry", null));
      counts.setLastClear(DbUtil.getCalendar(rst,"LastClear", null));
      return counts;
    });
    
    try
    {
      return this.getDAOSupport().load(query);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Unexpected failure", e);
    }
    // Any failure yields an all-zero object, unlike the per-provider path, which returns null.
    return new AuthenticationProviderLogCounts();
  }
  
  /**
   * Clear log counts for given auth provider id-- 
   * This will set the last_clear field to the current time which is used to ignore entries earlier than
   * that time
   * 
   * @param authProviderId can be null, for all auth providers
   */
  public void clearLogCounts(Id authProviderId)
  {
    ExternalModificationQuery clearCounts = ExternalQueryFactory.getInstance().loadModify("auth_provider/update_log_counts/clear_all");
    // Null clears every provider; UNSET_ID clears only the row for entries without a provider.
    if(authProviderId != null)
    {
      clearCounts.setVariable("hasProvider", true);
      
      if(authProviderId.equals(Id.UNSET_ID))
      {
        clearCounts.setVariable("hasSetProvider", false);
      }
      else
      {
        clearCounts.setVariable("hasSetProvider", true);
        clearCounts.setValue("id", authProviderId);
      }
    }
    else
    {
      clearCounts.setVariable("hasProvider", false);
    }
    // Current time as last_clear ignores any entries for given provider up to the current time
    clearCounts.setValue("lastClear", Calendar.getInstance());
    
    // Counts are not reset here; the next recount only includes entries later than the new last
    // clear.
    this.getDAOSupport().execute(clearCounts);
  }
  
}
