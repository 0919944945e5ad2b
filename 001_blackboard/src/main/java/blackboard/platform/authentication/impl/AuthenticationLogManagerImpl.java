/*
 * Routes authentication log operations to two DAOs: one stores, loads, searches, counts and
 * deletes log entries, and the other keeps per-provider log counts. Each search and count method
 * differs from its WithSubTypes twin only in the combineSubTypes flag it passes to the entry DAO.
 * clearAndPurge resets counts and then deletes entries. cleanLogEntries purges old entries for
 * each loaded provider, then for entries with no provider, and refreshes the counts last.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.AuthenticationLogManager;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderLogCounts;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.log.LogServiceFactory;

import java.util.Calendar;
import java.util.List;

/**
 * Implementation of {@link AuthenticationLogManager}
 * 
 */
public class AuthenticationLogManagerImpl implements AuthenticationLogManager
{
  /** Data access objects for authentication log entries and log counts. */
  private AuthenticationLogEntryDAO _logDAO;
  /**
   * Per-provider count store; read in getLogCountsByAuthProviderId, reset in the clear methods and
   * recomputed after a purge.
   */
  private AuthenticationLogCountsDAO _countsDAO;


  public AuthenticationLogManagerImpl()
  {
    _logDAO = new AuthenticationLogEntryDAO();
    _countsDAO = new AuthenticationLogCountsDAO();
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationLogEntry> loadByAuthenticationProviderId(Id authProviderId)
  {
    return _logDAO.loadByAuthenticationProvider(authProviderId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void save(final AuthenticationLogEntry entry)
  {
    _logDAO.persist(entry);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AuthenticationProviderLogCounts getLogCountsByAuthProviderId(Id authProviderId) throws Exception
  {
    return _countsDAO.updateAndReturnAuthProviderCounts(authProviderId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearAuthenticationProviderLogCounts(Id authProviderId)
  {
    _countsDAO.clearLogCounts(authProviderId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationLogEntry> search(Id authProviderId, SearchOperator operator, String username, String ipAddress,
    EventType eventType, Calendar from, Calendar to, Id lastPk)
  {
    // With false, eventType is matched exactly. With true, FailedLogin_Password and
    // FailedLogin_Username match each other, as do SessionExpire and Logout. The result is one
    // page in descending id order, below lastPk when it is given.
    return _logDAO.search(authProviderId, operator, username, ipAddress, eventType, from, to, lastPk, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AuthenticationLogEntry> searchWithSubTypes(Id authProviderId, SearchOperator operator, String username, String ipAddress,
                                                 EventType eventType, Calendar from, Calendar to, Id lastPk)
  {
    return _logDAO.search(authProviderId, operator, username, ipAddress, eventType, from, to, lastPk, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int searchCount(Id authProviderId, SearchOperator operator, String username, String ipAddress,
    EventType eventType, Calendar from, Calendar to)
  {
    // Builds the same filters as search but without lastPk or the page-size limit, so the total
    // covers every page.
    return _logDAO.searchCount(authProviderId, operator, username, ipAddress, eventType, from, to, false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int searchCountWithSubTypes(Id authProviderId, SearchOperator operator, String username, String ipAddress,
                                     EventType eventType, Calendar from, Calendar to)
  {
    return _logDAO.searchCount(authProviderId, operator, username, ipAddress, eventType, from, to, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearAndPurge(Id authProviderId)
  {
    // A null id adds no filter to the delete, so every entry is removed; Id.UNSET_ID instead
    // targets entries that have no provider.
    _countsDAO.clearLogCounts(authProviderId);
    _logDAO.deleteByAuthProviderId(authProviderId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteByAuthProvider(Id authProviderId)
  {
    _logDAO.deleteByAuthProviderId(authProviderId);
  }

  @Override
  public void cleanLogEntries(int purgeLength)
  {
    try
    {
      List<AuthenticationProvider> providers = AuthenticationProviderManagerEx.Factory.getInstance().loadAllAuthenticationProviders();
      for (AuthenticationProvider provider : providers)
      {
        cleanEntries(provider, purgeLength);
      }
      //clean null provider id entries.
      cleanEntries(null, purgeLength);
      // Runs only after every deletion has succeeded. If any step throws, the remaining providers
      // are skipped and the counts are not refreshed.
      _countsDAO.updateAuthenticationProviderLogCounts();
    }
    catch (Exception e)
    {
      // The error is logged and swallowed, so the caller gets no sign that the purge failed.
      LogServiceFactory.getInstance().logError("An error occurred while auto-purging the authentication logs.", e);
    }
  }

  private void cleanEntries(AuthenticationProvider authenticationProvider, int purgeLength)
  {
    Calendar entriesOlderThanDate = Calendar.getInstance();
    // Example: a purgeLength of 30 gives a cutoff of now minus 30 days, and entries dated strictly
    // before it are deleted. A purgeLength of 0 removes everything older than now.
    entriesOlderThanDate.add(Calendar.DATE, purgeLength * -1);
    // A null id is not valid, so the DAO matches rows whose authProviderId is null.
    Id authenticationProviderId = authenticationProvider == null ? null : authenticationProvider.getId();
    _logDAO.cleanAllEventTypeAuthenticationLogEntries(entriesOlderThanDate, authenticationProviderId);
  }
}
