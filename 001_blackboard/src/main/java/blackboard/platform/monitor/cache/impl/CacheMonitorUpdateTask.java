package blackboard.platform.monitor.cache.impl;

import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.util.singleton.SerialSingletonTimerTask;

import java.util.List;

/**
 * Timer task responsible for generating update events for cache monitor
 * instances.
 * 
 */
public class CacheMonitorUpdateTask extends SerialSingletonTimerTask
{
  //
  // CONSTRUCTORS
  //

  /**
   * Constructor.
   */
  public CacheMonitorUpdateTask()
  {
    super(LOCK_ID);
  }

  //
  // METHODS
  //

  @Override
  public void execute() throws Exception
  {
    // Timer runs and direct static calls share one code path.
    executeImmediate();
  }

  @Override
  public long getBusyWaitInterval()
  {
    return 5000L;
  }

  /**
   * Convenience method for firing cache update events. Allows for a less
   * strict form of execution that does not require a task instance to be
   * instantiated.
   */
  public static void executeImmediate()
  {
    CacheMonitorService service = CacheMonitorServiceFactory.getInstance();
    List<String> cacheNames = service.getCacheNames();
    for (String cacheName : cacheNames)
    {
      // This assumes getMonitor returns a non-null CacheMonitorImpl for every name that
      // getCacheNames lists.
      CacheMonitorImpl monitor = (CacheMonitorImpl)service.getMonitor(cacheName);
      // Monitors with monitoring off get no update event.
      if (monitor.isMonitoring())
      {
        monitor.getMonitorSupport().fireEvent(new CacheStatsUpdateEvent(monitor));
      }
    }
  }

  /**
   * ID of the singleton lock.
   */
  private static final String LOCK_ID = "bb.monitor.cache";
}
