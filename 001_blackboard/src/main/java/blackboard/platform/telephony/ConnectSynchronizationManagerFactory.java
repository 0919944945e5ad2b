package blackboard.platform.telephony;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the Connect synchronization manager, the service registered under
 * {@link ConnectSynchronizationManager} (ConnectSynchronizationManagerImpl in the service config).
 * The lookup fails with a RuntimeBbServiceException while none is registered; {@link #isAvailable()}
 * tells beforehand.
 */
public final class ConnectSynchronizationManagerFactory
{
  private ConnectSynchronizationManagerFactory()
  {
  }

  public static ConnectSynchronizationManager getInstance()
  {
    // Throws while no manager is registered; use isAvailable() to check beforehand.
    return BbServiceManager.safeLookupService(ConnectSynchronizationManager.class);
  }

  /**
   * @return true when a Connect synchronization manager is registered
   */
  public static boolean isAvailable()
  {
    // Checked by the interface's class name, the name the service is registered under.
    return BbServiceManager.isServiceInitialized(ConnectSynchronizationManager.class.getName());
  }
}
