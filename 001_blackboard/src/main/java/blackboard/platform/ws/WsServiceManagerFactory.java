package blackboard.platform.ws;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the WsServiceManager. No implementation of the manager is part of the code yet, so it
 * is looked up as a registered service; the lookup fails with a RuntimeBbServiceException while
 * none is registered.
 */
public class WsServiceManagerFactory
{
  private WsServiceManagerFactory()
  {
  }

  /**
   * The lookup runs on every call, because no instance is cached here.
   */
  public static WsServiceManager getInstance()
  {
    return BbServiceManager.safeLookupService(WsServiceManager.class);
  }
}
