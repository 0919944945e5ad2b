package blackboard.platform.monitor.system;

import blackboard.platform.monitor.system.impl.SystemSnapshotServiceImpl;

/**
 * Hands out the {@link SystemSnapshotService}, made on first use (it makes the snapshot folder).
 */
public final class SystemSnapshotServiceFactory
{
  /**
   * Only read and written under the class lock in getInstance.
   */
  private static SystemSnapshotService _instance;

  private SystemSnapshotServiceFactory()
  {
  }

  /**
   * Synchronized, so callers racing on first use make only one service and one snapshot folder.
   */
  public static synchronized SystemSnapshotService getInstance()
  {
    if (_instance == null)
    {
      _instance = new SystemSnapshotServiceImpl();
    }
    return _instance;
  }
}
