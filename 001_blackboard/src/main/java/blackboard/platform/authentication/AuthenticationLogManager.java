package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.platform.authentication.impl.AuthenticationLogManagerImpl;

import java.util.Calendar;
import java.util.List;

/**
 * Reads, writes and purges the authentication log (table auth_provider_log) and keeps the per
 * provider event counts. A null provider id stands for the entries without a provider.
 */
public interface AuthenticationLogManager
{
  /**
   * One shared AuthenticationLogManagerImpl instance serves every caller.
   */
  IFactory<AuthenticationLogManager> Factory = SingletonFactory.getFactory( AuthenticationLogManagerImpl.class );

  List<AuthenticationLogEntry> loadByAuthenticationProviderId( Id authProviderId );

  /**
   * Stores a new entry.
   */
  void save( AuthenticationLogEntry entry );

  /**
   * Brings the provider's counts up to date and returns them.
   */
  AuthenticationProviderLogCounts getLogCountsByAuthProviderId( Id authProviderId ) throws Exception;

  /**
   * Restarts the provider's counts from now.
   */
  void clearAuthenticationProviderLogCounts( Id authProviderId );

  /**
   * Searches the entries, newest first, one page at a time: pass the smallest id of a page as
   * lastPk to get the next one (null for the first).
   */
  List<AuthenticationLogEntry> search( Id authProviderId, SearchOperator operator, String username, String ipAddress,
                                       EventType eventType, Calendar from, Calendar to, Id lastPk );

  /**
   * Like {@link #search}, where a failed login or logout event type also matches its sub-types.
   */
  List<AuthenticationLogEntry> searchWithSubTypes( Id authProviderId, SearchOperator operator, String username,
                                                   String ipAddress, EventType eventType, Calendar from, Calendar to,
                                                   Id lastPk );

  /**
   * Takes the filters of search but no lastPk: it counts every match, not one page, so a caller
   * can show a total beside the pages.
   */
  int searchCount( Id authProviderId, SearchOperator operator, String username, String ipAddress, EventType eventType,
                   Calendar from, Calendar to );

  /**
   * Counts what searchWithSubTypes matches, so a failed login or logout type also counts its
   * sub-types; pair it with that search, not with search, or the totals disagree.
   */
  int searchCountWithSubTypes( Id authProviderId, SearchOperator operator, String username, String ipAddress,
                               EventType eventType, Calendar from, Calendar to );

  /**
   * Clears the provider's counts and deletes its entries.
   */
  void clearAndPurge( Id authProviderId );

  /**
   * Deletes the provider's entries.
   */
  void deleteByAuthProvider( Id authProviderId );

  /**
   * Deletes the entries older than purgeLength days, for every provider, then recounts.
   */
  void cleanLogEntries( int purgeLength );
}
