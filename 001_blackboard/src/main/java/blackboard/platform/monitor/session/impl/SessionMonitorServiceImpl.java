package blackboard.platform.monitor.session.impl;

import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.monitor.session.SessionMonitor;
import blackboard.platform.monitor.session.SessionMonitorService;

/**
 * Keeps the one session monitor of this process, made when the service starts.
 */
public class SessionMonitorServiceImpl implements SessionMonitorService, CorePlatformService, SingletonService
{
  /**
   * Volatile, so getMonitor sees a replacement, or the null left by shutdown, without a lock.
   */
  private volatile SessionMonitor _monitor = new SessionMonitorImpl();

  @Override
  public void serviceInit(ConfigurationService config)
  {
    // An init after shutdown makes a fresh monitor.
    if (_monitor == null)
    {
      _monitor = new SessionMonitorImpl();
    }
  }

  /**
   * Closes the monitor, so that its event thread stops.
   */
  @Override
  public void serviceShutdown()
  {
    SessionMonitor monitor = _monitor;
    // Cleared before closing, so a later getMonitor throws rather than handing out a closed
    // monitor.
    _monitor = null;
    if (monitor instanceof SessionMonitorImpl)
    {
      ((SessionMonitorImpl) monitor).close();
    }
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return SessionMonitorService.class;
  }

  /**
   * @throws IllegalStateException after the service has shut down
   */
  @Override
  public SessionMonitor getMonitor()
  {
    SessionMonitor monitor = _monitor;
    if (monitor == null)
    {
      throw new IllegalStateException("The session monitor service has shut down");
    }
    return monitor;
  }

  /**
   * Replaces the monitor the service hands out.
   */
  @Override
  public void addMonitor(SessionMonitor monitor)
  {
    if (monitor != null)
    {
      // The replaced monitor is not closed.
      _monitor = monitor;
    }
  }

  @Override
  public void removeMonitor(SessionMonitor monitor)
  {
    // Only the current monitor can be removed; afterwards getMonitor throws.
    if (monitor != null && monitor == _monitor)
    {
      _monitor = null;
    }
  }
}
