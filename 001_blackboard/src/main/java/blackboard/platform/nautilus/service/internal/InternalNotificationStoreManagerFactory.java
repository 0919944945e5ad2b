package blackboard.platform.nautilus.service.internal;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the notification store. No implementation of the store is part of the code yet, so it
 * is looked up as a registered service; the lookup fails with a RuntimeBbServiceException while
 * none is registered.
 */
public class InternalNotificationStoreManagerFactory
{
  /**
   * Only static access.
   */
  private InternalNotificationStoreManagerFactory()
  {
  }

  /**
   * Looks the store up on every call; nothing is cached here.
   */
  public static InternalNotificationStoreManager getInstance()
  {
    return BbServiceManager.safeLookupService(InternalNotificationStoreManager.class);
  }
}
