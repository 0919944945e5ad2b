package blackboard.platform.monitor.cache;

import blackboard.platform.monitor.Monitor;

/**
 * Watches one cache: its settings, its statistics, and (for listeners) its events.
 */
public interface CacheMonitor extends Monitor<CacheMonitorListener>
{
  /**
   * Stops monitoring the cache.
   */
  void close();

  /**
   * CacheMonitorServiceImpl keeps, finds and removes monitors by this name. It must not change
   * while the monitor is kept.
   */
  String getCacheName();

  /**
   * @return whether the monitored cache still exists
   */
  boolean hasLiveCache();

  boolean isMonitoringCacheElementEvents();

  int getDiskBufferSize();

  String getEvictionPolicy();

  long getNumDiskHits();

  long getTimeToIdle();

  long getTimeToLive();

  boolean getIsDiskPersistent();

  boolean getIsEternal();

  boolean getIsClusterInvalidated();

  boolean getIsAsynchronous();

  boolean getIsOverflowToDisk();

  long getLength();

  long getMaxElementsInMemory();

  int getMaxElementsOnDisk();

  long getMaxEntriesOnDisk();

  long getNumElementsInMemory();

  long getNumHits();

  long getNumMisses();

  long getSize();
}
