package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.singleton.SingletonOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * A task that deletes signal rows which have expired.
 */

@BackendProcess
public class CacheTokenCleanupTask
  implements SingletonOperation {

  /**
   * The lock id names this operation to SingletonManager.
   */
  private static final String LOCK_ID = "bb.cache.token.cleanup";
  private Map<String, CacheTokenUtil.CacheToken> _cacheTokens = new HashMap<String, CacheTokenUtil.CacheToken>();

  /**
   * 
   * @param cacheTokens
   */
  public CacheTokenCleanupTask(Map<String, CacheTokenUtil.CacheToken> cacheTokens) {
    _cacheTokens = cacheTokens;
  }

  /**
   * Runs the task. Unhandled exceptions are logged and ignored.
   */
  public void execute()
    throws Exception
  {
    // Throwables are logged and swallowed so a failed cleanup does not propagate to the caller;
    // checkForThreadDeath is called after logging.
    try {
      cleanup();
    }
    catch (Throwable t) {
      LogServiceFactory.getInstance().logError(getClass().getName(), t);
      ExceptionUtil.checkForThreadDeath(t);
    }
  }

  /**
   * Returns the lock ID
   */
  public String getLockId(){
    return LOCK_ID;
  }
  
  /**
   * Returns the recurrence interval.
   */
  public int getInterval()
  {
    // The interval is 0.
    return 0;
  }

  /**
   * Executes the delete
   * 
   */
  private void cleanup()
    throws Exception
  {
    
    for (Map.Entry<String,  CacheTokenUtil.CacheToken> cacheToken : _cacheTokens.entrySet()){
      String cacheKey = cacheToken.getKey();
      CacheTokenUtil.CacheToken tokenMetaData = cacheToken.getValue();


      // A count of one means only the newest row exists for this key, so there is nothing to
      // delete.
      if(tokenMetaData.getCount() > 1){ //If the rowcount for this cache key is greater than one then we have stale rows in the database to clean up

        /**
         * We subtract 1 second off the max timestamp recorded here, so rows written
         * within the last second before the most recent token are kept.
         */
        long epochMilliSecs = tokenMetaData.getTimeStamp() - 1000L; 
        // Example: a newest token at 10000 ms deletes rows with last_modified before 9000 ms.
        CacheTokenCleanupQuery query = new CacheTokenCleanupQuery(cacheKey, epochMilliSecs);
        query.run();    
      }
    }
    
  }

  /**
   * 
   * Provides the logic for cleaning up a group of rows from the cache tokens table
   * for a given cache key, which are older than the supplied last modified timestamp.
   * 
   */
  private static class CacheTokenCleanupQuery
    extends ModificationQuery
  {
    private String _cacheKey;
    private long _lastModified;
    /**
     * The strict less-than keeps rows exactly at the cutoff.
     */
    private static final String QUERY_SQL = "DELETE FROM cache_tokens WHERE cache_key = ? AND last_modified < ?";

    CacheTokenCleanupQuery(String cacheKey, long lastModified)
    {
      _cacheKey = cacheKey;
      _lastModified = lastModified;
    }


    protected Statement prepareStatement(Connection con) 
      throws SQLException, PersistenceException
    {
      PreparedStatement stmt = con.prepareStatement(QUERY_SQL);
      stmt.setString(1, _cacheKey);
      stmt.setTimestamp(2, new Timestamp(_lastModified));
      return stmt;
    }
  }
}
