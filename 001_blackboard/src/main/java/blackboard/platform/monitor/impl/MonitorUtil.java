package blackboard.platform.monitor.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorService;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;

/**
 * Helpers for monitors.
 */
public final class MonitorUtil
{
  private MonitorUtil()
  {
  }

  /**
   * Closes the monitor and removes it from its service; a {@code null} monitor is ignored and a
   * failure is logged, so that callers tearing down a cache go on.
   */
  public static void closeMonitor( CacheMonitor monitor, CacheMonitorService service )
  {
    if ( monitor == null )
    {
      return;
    }
    try
    {
      monitor.close();
    }
    catch ( RuntimeException e )
    {
      // The failure is only logged, and the monitor is still removed below.
      LogServiceFactory.getInstance().logWarning( "Could not close the monitor of " + monitor.getCacheName(), e );
    }
    if ( service != null )
    {
      // Removal happens even when close failed, so the service keeps no half-closed monitor.
      service.removeMonitor( monitor );
    }
  }
  /**
   * Closes the monitor (when it is an {@link AbstractMonitor}) and removes it from its service; a
   * {@code null} monitor is ignored and a failure is logged, so that callers shutting down go on.
   */
  public static <M extends Monitor<?>> void closeMonitor( M monitor, MonitorService<? super M> service )
  {
    if ( monitor == null )
    {
      return;
    }
    try
    {
      // Monitors that are not an AbstractMonitor are not closed, only removed from the service.
      if ( monitor instanceof AbstractMonitor )
      {
        ( (AbstractMonitor<?, ?>) monitor ).close();
      }
    }
    catch ( RuntimeException e )
    {
      LogServiceFactory.getInstance().logWarning( "Could not close the monitor " + monitor, e );
    }
    if ( service != null )
    {
      // Runs whether or not close threw.
      service.removeMonitor( monitor );
    }
  }
}
