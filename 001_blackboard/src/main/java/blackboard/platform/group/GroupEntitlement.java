/*
 * Defines the group service's entitlement constants, each holding an EntitlementDelegate built
 * from its permission uid string and returned through getDelegate.
 */
package blackboard.platform.group;

import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Group Service application level entitlements.
 * 
 */
public enum GroupEntitlement implements IEntitlement
{
  /**
   * interface to manage users in course group
   */
  MANAGE_COURSE_GROUP_USER("course.group-user.manage.EXECUTE");

  private final EntitlementDelegate _delegate;

  private GroupEntitlement(String uid)
  {
    // Runs once per constant when the enum class loads, so every getDelegate call returns this
    // same delegate.
    _delegate = EntitlementDelegateFactory.createDelegate(uid);
  }

  @Override
  public EntitlementDelegate getDelegate()
  {
    return _delegate;
  }
}
