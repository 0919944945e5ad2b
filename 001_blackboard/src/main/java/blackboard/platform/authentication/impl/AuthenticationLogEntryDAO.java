package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.SearchOperator;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.authentication.AuthenticationLogEntry;
import blackboard.platform.authentication.EventType;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.util.StringUtil;

import java.util.Calendar;
import java.util.List;

/**
 * An implementation of the data access object used to access authentication log data.
 * 
 */
public class AuthenticationLogEntryDAO extends SimpleDAO<AuthenticationLogEntry>
{
  /**
   * Creates an instance of the DAO.
   */
  public AuthenticationLogEntryDAO()
  {
    super(AuthenticationLogEntry.class);
  }

  /**
   * Load authentication log entries associated with a particular authentication provider
   * @param authProviderId - the authentication provider id, or null for entries without a provider
   * @return List<AuthenticationLogEntry>
   */
  public List<AuthenticationLogEntry> loadByAuthenticationProvider(Id authProviderId)
  {
    // A null id selects entries whose provider column is null; every other id must match exactly.
    SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap(), "ale");
    Criteria c = query.getCriteria();
    if(authProviderId == null)
    {
      c.add(c.isNull("authProviderId"));
    }
    else
    {
      c.add(c.equal("authProviderId", authProviderId));
    }
    return getDAOSupport().loadList(query);
  }

  /**
   * Generic search method used to find authentication log entries
   * @param authProviderId - the authentication provider id
   * @param operator - the SearchOperator to use.
   * @param username - the username we want to search for
   * @param ipAddress - the IP address we want to search for
   * @param eventType - The eventType we want to search for
   * @param from - the starting date when searching
   * @param to - the end date when searching
   * @param lastPk - the lastId used for pagination
   * @return List<AuthenticationLogEntry>
   */
  public List<AuthenticationLogEntry> search(Id authProviderId, SearchOperator operator, String username,
      String ipAddress, EventType eventType, Calendar from, Calendar to, Id lastPk, boolean combineSubTypes)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(this.getDAOSupport().getMap(), "ale");
    Criteria criteria = query.getCriteria();
    assembleSearchCriteria(authProviderId, operator, username, ipAddress, eventType, from, to, query.getCriteria(), combineSubTypes);
    if (lastPk != null)
    {
      // Ids are walked in descending order, so the next page holds only ids below the last one
      // already seen.
      criteria.add(criteria.lessThan("id", lastPk));
    }
    // Descending id order is what lets lastPk act as a cursor; changing the order breaks paging.
    query.addOrderBy("id", false);
    // Each call returns at most one page; callers page on by passing the smallest id returned.
    query.setMaxRows(AuthenticationConfigProperties.getPageSize());
    return getDAOSupport().loadList(query);
  }

  public int searchCount(Id authProviderId, SearchOperator operator, String username,
      String ipAddress, EventType eventType, Calendar from, Calendar to, boolean combineSubTypes)
  {
    int total = 0;

    SimpleCountQuery query = null;
    // A StartsWith search on a non-empty username counts over ale.username instead of a plain row
    // count.
    if(operator == SearchOperator.StartsWith && StringUtil.notEmpty(username))
    {
      query = new SimpleCountQuery(this.getDAOSupport().getMap(), "ale", "ale.username");
    }
    else
    {
      query = new SimpleCountQuery(this.getDAOSupport().getMap(), "ale");
    }

    // The same criteria builder as search keeps the count and the listed rows in step, apart from
    // the lastPk cursor.
    assembleSearchCriteria(authProviderId, operator, username, ipAddress, eventType, from, to, query.getCriteria(), combineSubTypes);

    getDAOSupport().execute(query);
    // The count query result is unboxed as an Integer.
    total = (Integer)query.getResult();
    return total;
  }

  /**
   * Adds one criterion per supplied filter; null or empty filters add nothing, so all nulls match
   * every entry.
   */
  private void assembleSearchCriteria(Id authProviderId, SearchOperator operator, String username,
         String ipAddress, EventType eventType, Calendar from, Calendar to, Criteria criteria, boolean combineSubTypes)
  {
    if(authProviderId != null) //we want to search by auth provider id
    {
      // Here Id.UNSET_ID, not null, selects entries without a provider, because null means no
      // provider filter.
      if(authProviderId.equals(Id.UNSET_ID))
      {
        criteria.add(criteria.isNull("authProviderId"));
      }
      else
      {
        criteria.add(criteria.equal("authProviderId", authProviderId));
      }
    }
    if(StringUtil.notEmpty(username))
    {
      if(operator == SearchOperator.Equals)
      {
        // Usernames are lowercased before matching, so the stored value must be lowercase for a
        // match.
        criteria.add(criteria.equal("username", username.toLowerCase()));
      }
      else if(operator == SearchOperator.StartsWith)
      {
        // The operator formats the prefix into a pattern; any operator other than Equals or
        // StartsWith adds no username filter.
        criteria.add(criteria.like("username", operator.formatValue(username.toLowerCase()), false));
      }
    }
    if(StringUtil.notEmpty(ipAddress))
    {
      if(operator == SearchOperator.Equals)
      {
        // IP addresses are matched as given, without case folding.
        criteria.add(criteria.equal("ipAddress", ipAddress));
      }
      else if(operator == SearchOperator.StartsWith)
      {
        criteria.add(criteria.like("ipAddress", operator.formatValue(ipAddress), false));
      }
    }
    if(eventType != null)
    {
      // When combining, either failed-login subtype finds both, and session expiry and logout find
      // each other.
      if (combineSubTypes)
      {
        if(eventType == EventType.FailedLogin_Password || eventType == EventType.FailedLogin_Username)
        {
          Criterion c1 = criteria.equal("eventType", EventType.FailedLogin_Password);
          Criterion c2 = criteria.equal("eventType", EventType.FailedLogin_Username);

          criteria.add(criteria.or(c1, c2));
        }
        else if(eventType == EventType.SessionExpire || eventType == EventType.Logout)
        {
          Criterion c1 = criteria.equal("eventType", EventType.SessionExpire);
          Criterion c2 = criteria.equal("eventType", EventType.Logout);

          criteria.add(criteria.or(c1, c2));
        }
        else
        {
          criteria.add(criteria.equal("eventType", eventType));
        }
      }
      else
      {
        criteria.add(criteria.equal("eventType", eventType));
      }
    }
    if(from != null)
    {
      // Both date bounds are inclusive.
      criteria.add(criteria.greaterThanEqual("logDate", from));
    }
    if(to != null)
    {
      criteria.add(criteria.lessThanEqual("logDate", to));
    }
  }

  /**
   * Deletes the authentication logs for this auth provider.
   * @param authProviderId - the authentication provider id
   */
  public void deleteByAuthProviderId(Id authProviderId)
  {
    DeleteQuery query = new DeleteQuery(this.getDAOSupport().getMap());
    // A null id adds no criteria, so every log entry is deleted.
    if(authProviderId != null)
    {
      Criteria c = query.getCriteria();
      // Id.UNSET_ID deletes only the entries without a provider.
      if(authProviderId.equals(Id.UNSET_ID))
      {
        c.add(c.isNull("authProviderId"));
      }
      else
      {
        c.add(c.equal("authProviderId", authProviderId));
      }
    }
    getDAOSupport().delete(query);
  }

  /**
   * Deletes all authentication log entries older than the given date.
   *
   * @param entriesOlderThanDate - the cut off date used for the cleanup operation
   * @param authProviderId - the id of the auth provider for which we are cleaning
   *                         authentication log entries
   * @return the number of rows modified in the database
   */
  public int cleanAllEventTypeAuthenticationLogEntries(Calendar entriesOlderThanDate, Id authProviderId)
  {
    return cleanAuthenticationLogEntriesGivenType(entriesOlderThanDate, authProviderId, null);
  }

  /**
   * Deletes authentication log entries older than the given date for the given event type.
   * If eventType is null, all entries will be purged.
   *
   * @param entriesOlderThanDate - the cut off date used for the cleanup operation
   * @param authProviderId - the id of the auth provider for which we are cleaning
   *                         authentication log entries
   * @param eventType - The authentication event type to be cleaned
   * @return the number of rows modified in the database
   */
  public int cleanAuthenticationLogEntriesGivenType(Calendar entriesOlderThanDate, Id authProviderId,
                                                   EventType eventType)
  {
    DeleteQuery query = new DeleteQuery(this.getDAOSupport().getMap());
    Criteria c = query.getCriteria();
    if (eventType != null)
    {
      c.add(c.equal("eventType", eventType));
    }
    // An id that fails Id.isValid, including null, deletes only entries with no provider, never
    // all entries.
    if(!Id.isValid(authProviderId))
    {
      c.add(c.isNull("authProviderId"));
    }
    else
    {
      c.add(c.equal("authProviderId", authProviderId));
    }
    // The cutoff is strict: entries dated exactly at entriesOlderThanDate are kept.
    c.add(c.lessThan("logDate", entriesOlderThanDate));

    getDAOSupport().delete(query);
    // The number of rows the delete removed.
    return query.getRowsModified();
  }
}
