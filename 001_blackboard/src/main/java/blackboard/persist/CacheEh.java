package blackboard.persist;

import java.util.List;
import java.util.Set;

/**
 * Each operation names its target cache. Values are stored under string cache ids within that
 * cache.
 */
public interface CacheEh
{
  /**
   * Add a cache.
   */
  public void addCache(String cacheName);
  
  /**
   * Add a cache with the given properties.
   */
  public void addCache(String cacheName, CacheProperties props);
  
  /**
   * Remove a cache.
   */
  public void removeCache(String cacheName);
  
  /**
   * Inserts the given value into the cache.
   * 
   * @param cacheName the name of the cache.
   * @param cid the cache id associated with the value.
   * @param value the value to put into the cache.
   */
  public void put(String cacheName, String cid, Object value);
  
  /**
   * Inserts the given value into the cache.
   * 
   * @param cacheName the name of the cache.
   * @param cid the cache id associated with the value.
   * @param value the value to put into the cache.
   * @param timeToIdle indicates whether or not timeToIdle should be used in addition to standard expiration
   */
  public void put(String cacheName, String cid, Object value, boolean timeToIdle);
  
  /**
   * Retrieves an object from the cache with the given name.
   * 
   * @param cacheName the name of the cache where to look for a value.
   * @param cid the cache id associated with the value.
   * @return a cached object or null if not found or cache not enabled
   */
  public Object get(String cacheName, String cid);

  /**
   * returns the creation time of the specified cache id
   * @param cacheName cache name
   * @param cid cache id
   * @return time
   */
  public long getCreationTime(String cacheName, String cid);

  /**
   * Removes a value from the cache with the given name.
   * 
   * @param cacheName the name of the cache.
   * @param cid the cache id associated with the value.
   */
  public void flush(String cacheName, String cid); 
  
  /**
   * Removes all values from the cache with the given name whose cache ids begin
   * with the given value.  Ex. "/pk1/pk2" 
   * 
   * @param cacheName the name of the cache.
   * @param cid the cache id associated with the value.
   */
  public void flushStartsWith(String cacheName, String cid);
  
  /**
   * Removes all values from the cache with the given name.
   * 
   * @param cacheName the name of the cache.
   */
  public void flushAll(String cacheName);
  
  /**
   * Removes all values from the cache, optionally including the disk cache.
   * 
   * @param cacheName the name of the cache.
   * @param alsoFlushDisk if true, then the disk cache will be flushed also.
   */
  public void flushAll(String cacheName, boolean alsoFlushDisk);
  
  /**
   * Flush all registered caches.
   * This includes disk caches if alsoFlushDisk is set to true.
   * 
   * @param alsoFlushDisk
   */
  public void flushAllCaches(boolean alsoFlushDisk);
  
  /**
   * Whether this cache exists.
   * 
   * @param cacheName the name of the cache.
   * @return true if the cache exists
   */
  public boolean exists(String cacheName);
  
  /**
   * Fetch keys for this cache.
   * 
   * @param cacheName the name of the cache.
   * @return the keys
   */
  public List<String> getKeys(String cacheName);
  
  /**
   * Fetch a list of cache names.
   * 
   * @return cache names
   */
  public Set<String> getCacheNames();
  
  /**
   * Stops the cache.
   */
  public void stopCache();
  
  /**
   * Whether the cache saves to disk.
   * @param cacheName the name of the cache.
   * @return true if the cache saves to disk
   */
  public boolean isPersistent(String cacheName);
  
  /**
   * Fetch the cache properties specified.
   * @param cacheName the name of the cache.
   * @return cache properties
   */
  public CacheProperties getCacheProperties(String cacheName);
  
  /**
   * Enables the cache.
   * 
   * @param cacheName the name of the cache.
   */
  public void enableCache(String cacheName); 
  
  /**
   * Disables the cache.
   * 
   * @param cacheName the name of the cache.
   */
  public void disableCache(String cacheName);
  
}
