package blackboard.platform.nautilus.service;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the DistributionManager. No implementation of the manager is part of the code yet, so
 * it is looked up as a registered service; the lookup fails with a RuntimeBbServiceException while
 * none is registered.
 */
public class DistributionManagerFactory
{
  private DistributionManagerFactory()
  {
  }

  public static DistributionManager getInstance()
  {
    // Looked up on every call and never kept here, so callers always get the currently registered
    // service.
    return BbServiceManager.safeLookupService(DistributionManager.class);
  }
}
