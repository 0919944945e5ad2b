package blackboard.persist.impl;

import blackboard.persist.PersistenceException;
import blackboard.util.singleton.SingletonManager;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CacheTokenUtil
{



  /**
   * A simple data structure to hold information relating to a cache key and if they have a timestamp and count for that cache key
   *
   */
  public static class CacheToken
  {
    private String _cacheKey;
    private Long _timestamp;
    private int _count;

    /**
     * The long timestamp is boxed into a Long, so getTimeStamp() never returns null for tokens
     * built here.
     */
    public CacheToken(String cacheKey, long timestamp, int count)
    {
      _cacheKey = cacheKey;
      _timestamp = timestamp;
      _count = count;
    }

    public String getCacheKey()
    {
      return _cacheKey;
    }

    public Long getTimeStamp()
    {
      return _timestamp;
    }

    public int getCount()
    {
      return _count;
    }
  }

  /**
   * Executes the query which returns the latest signal times for each of
   * the keys.
   * */
  public static LoadSignalTimesQuery runSignalTimesQuery() throws PersistenceException
  {
    LoadSignalTimesQuery query = new LoadSignalTimesQuery();
    query.run();
    return query;
  }

  /**
   * Returns a list of the latest cache keys consisting of a token, 
   * the timestamp associated with this token and it's count. Using this
   * information we can now also do periodic clean up of older cache tokens.
   */
  public static Map<String, CacheToken> getCacheTokens() throws PersistenceException
  {
    LoadSignalTimesQuery query = runSignalTimesQuery();

    Map<String, CacheToken> cacheTokens = new HashMap<String, CacheToken>();

    for (String cacheToken : query.getCacheKeys())
    {
      // The map holds only keys present in the table when the query ran.
      cacheTokens.put(cacheToken, query.getMetaData(cacheToken));
    }

    return cacheTokens;
  }

  /**
   * Retrieves the latest signals times (last modified) for each of keys in the
   * cache_tokens table.
   */
  public static class LoadSignalTimesQuery
    extends SelectQuery
  {
    protected final Map<String, CacheToken> _mapTimes = new HashMap<String, CacheToken>();

    /**
     * Maps a row from the result set to a simple data structure which can hold both the
     * timestamp and count for each cache key
     */
    @Override
    protected void processRow(ResultSet rst)
      throws SQLException
    {
      // read the data
      String cacheKey = rst.getString("cache_key");
      Timestamp tstamp = rst.getTimestamp("last_modified");
      int count = rst.getInt("count");

      // put the data into the map
      Long lastModified = tstamp.getTime();

      // The query groups by cache_key, so each key appears once and put never overwrites.
      _mapTimes.put(cacheKey, new CacheToken(cacheKey, lastModified, count));
    }

    /**
     * Retrieve the list of the cache keys
     */
    protected Set<String> getCacheKeys()
    {
      return _mapTimes.keySet();
    }

    /**
     * Retrieve the cache token (last modified timestamp) for the given signal key.
     */
    public Long getLastModified(String signalKey)
    {
      // Throws NullPointerException for a key not returned by the query.
      return _mapTimes.get(signalKey).getTimeStamp();
    }

    /**
     * Retrieve the cache token meta data, i.e. last modified timestamp and the number of rows matching the current cache token
     */
    public CacheToken getMetaData(String signalKey)
    {
      return _mapTimes.get(signalKey);
    }

    /**
     * Prepares a statement which queries for the latest signal time for each key in the
     * cache_tokens table.
     */
    @Override
    protected Statement prepareStatement(Connection con)
      throws SQLException
    {
      // The local sql string is not used; the literal passed below is what executes.
      String sql = "SELECT cache_key, MAX( last_modified ) AS last_modified, count(*) AS count FROM cache_tokens GROUP BY cache_key";
      return con
        .prepareStatement("SELECT cache_key, MAX( last_modified ) AS last_modified, count(*) AS count FROM cache_tokens GROUP BY cache_key");
    }

  }

  /**
   * Launches the CacheToken clean up task that takes a map
   * relating each cache key to it's timestamp and count value.
   * 
  */
  public static void removeTokens(final Map<String, CacheTokenUtil.CacheToken> cacheTokenKeys) throws Exception
  {
    // Runs with this class's own permissions, and any failure is rethrown as an unchecked
    // exception without the original cause.
    AccessController.doPrivileged(new PrivilegedAction<Object>(){
      public Object run(){
        try{
          /**
           * We'll run the token clean up tasks synchronously, performing at most
           * one clean up per key.
           */
          SingletonManager.executeChecked(new CacheTokenCleanupTask(cacheTokenKeys));
          return null;
        }catch(Exception e){
          throw new RuntimeException("Failed to execute token removal task");
        }
      }
    });
  }
 
}
