package blackboard.platform.vxi.service;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Returns the virtual installation manager that the {@link BbServiceManager} has registered.
 */
@PublicAPI
public class VirtualInstallationManagerFactory
{
  private VirtualInstallationManagerFactory()
  {
  }

  /**
   * @return the registered virtual installation manager
   * @throws blackboard.platform.RuntimeBbServiceException when none is registered
   */
  public static VirtualInstallationManager getInstance()
  {
    // Looked up on every call, not cached here.
    return BbServiceManager.safeLookupService(VirtualInstallationManager.class);
  }
}
