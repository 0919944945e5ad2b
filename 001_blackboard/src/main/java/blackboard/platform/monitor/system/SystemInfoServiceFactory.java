package blackboard.platform.monitor.system;

import blackboard.platform.monitor.system.impl.SystemInfoServiceImpl;

/**
 * Hands out the {@link SystemInfoService}; it keeps no state, so one instance serves all.
 */
public final class SystemInfoServiceFactory
{
  /**
   * Made once when the class loads and shared by every caller, with no lock needed.
   */
  private static final SystemInfoService INSTANCE = new SystemInfoServiceImpl();

  private SystemInfoServiceFactory()
  {
  }

  public static SystemInfoService getInstance()
  {
    return INSTANCE;
  }
}
