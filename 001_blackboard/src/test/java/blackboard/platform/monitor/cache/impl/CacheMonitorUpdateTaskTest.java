/*
 * Adds a named cache with one entry and finds its monitor through the cache monitor service. A
 * listener that queues only statistics updates is attached to that monitor. Running the update
 * task at once must deliver an event from that very monitor within five seconds. The listener and
 * the cache are removed in the finally block.
 */
package blackboard.platform.monitor.cache.impl;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.CacheEh;
import blackboard.persist.cache.CacheEhService;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.cache.CacheStatusEvent;
import blackboard.platform.monitor.cache.CacheStatusListener;
import blackboard.test.PlatformTestSupport;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheMonitorUpdateTaskTest
{
  /**
   * Name of the cache the test adds and removes.
   */
  private static final String CACHE = "monitor-test-cache";

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void updateSendsCacheStatisticsToListeners() throws Exception
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    cache.addCache(CACHE);
    cache.put(CACHE, "key", "value");
    // The monitor service must know the new cache before its monitor is asked for.
    assertTrue(CacheMonitorServiceFactory.getInstance().getCacheNames().contains(CACHE));
    CacheMonitor monitor = CacheMonitorServiceFactory.getInstance().getMonitor(CACHE);
    // add throws once all 100 slots are full; the test reads only the first update.
    BlockingQueue<CacheStatusEvent> updates = new ArrayBlockingQueue<>(100);
    CacheStatusListener listener = new CacheStatusListener()
    {
      // Disposal and emptying are ignored; only statistics updates matter here.
      @Override
      public void cacheDisposed(CacheStatusEvent event)
      {
      }

      @Override
      public void cacheEmptied(CacheStatusEvent event)
      {
      }

      @Override
      public void cacheStatsUpdated(CacheStatusEvent event)
      {
        updates.add(event);
      }
    };
    monitor.addMonitorListener(listener);
    try
    {
      CacheMonitorUpdateTask.executeImmediate();
      CacheStatusEvent event = updates.poll(5, TimeUnit.SECONDS);
      assertNotNull(event);
      // Identity comparison: the event must come from the same monitor object that was looked up.
      assertTrue(event.getMonitor() == monitor);
    }
    finally
    {
      monitor.removeMonitorListener(listener);
      cache.removeCache(CACHE);
    }
  }
}
