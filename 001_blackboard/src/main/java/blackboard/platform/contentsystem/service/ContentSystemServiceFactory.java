package blackboard.platform.contentsystem.service;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the registered content system service (the basic interface; see
 * {@link ContentSystemServiceExFactory} for the extended one).
 */
public final class ContentSystemServiceFactory
{
  private ContentSystemServiceFactory()
  {
  }

  public static ContentSystemService getInstance()
  {
    // This looks up the Ex registration, not ContentSystemService, and returns it through the
    // narrower interface.
    return BbServiceManager.safeLookupService(ContentSystemServiceEx.class);
  }
}
