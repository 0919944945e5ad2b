/*
 * Gives callers the extended content system service by looking up ContentSystemServiceEx in the
 * platform's service manager on each call.
 */
package blackboard.platform.contentsystem.service;

import blackboard.platform.BbServiceManager;

/**
 * Hands out the registered ContentSystemServiceEx service.
 */
public class ContentSystemServiceExFactory
{
  private ContentSystemServiceExFactory()
  {
  }

  public static ContentSystemServiceEx getInstance()
  {
    return BbServiceManager.safeLookupService(ContentSystemServiceEx.class);
  }
}
