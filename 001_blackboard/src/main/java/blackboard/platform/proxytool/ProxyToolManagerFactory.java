package blackboard.platform.proxytool;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the ProxyToolManager. No implementation of the manager is part of the code yet, so it
 * is looked up as a registered service; the lookup fails with a RuntimeBbServiceException while
 * none is registered.
 */
public class ProxyToolManagerFactory
{
  /**
   * Only static access is offered; the manager is the registered service, so this class is never
   * instantiated.
   */
  private ProxyToolManagerFactory()
  {
  }

  public static ProxyToolManager getInstance()
  {
    // The key is the interface, which is what ProxyToolManagerImpl.getServiceInterface returns.
    return BbServiceManager.safeLookupService(ProxyToolManager.class);
  }
}
