/*
 * Declares three entitlements, each built from a permission uid string. Each constant creates its
 * delegate once, in its constructor, and callers reach the permission through IEntitlement's
 * getDelegate.
 */
package blackboard.platform.nautilus;

import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * Entitlements for notifications.
 *
 */
public enum NautilusEntitlement implements IEntitlement
{
  ENTITLEMENT_FOR_INSTRUCTOR_ROLE("notifications.submissions.VIEW"),
  SETTINGS_ADMINISTRATION("system.notification.settings.MODIFY"),
  ENTITLEMENT_FOR_STUDENT_ROLE("notifications.VIEW");

  private final EntitlementDelegate _delegate;

  private NautilusEntitlement(String uid)
  {
    this._delegate = EntitlementDelegateFactory.createDelegate(uid);
  }

  @Override
  public EntitlementDelegate getDelegate()
  {
    return this._delegate;
  }
}
