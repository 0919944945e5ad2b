/*
 * Lists portal administration entitlements, each tied to a permission UID string, so that code can
 * check them through the IEntitlement interface.
 */
package blackboard.portal.data;

import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

public enum PortalEntitlement implements IEntitlement
{
  MANAGE_TABS_VIEW("system.portaloptions.managetabs.VIEW"),
  MANAGE_TABS_CREATE("system.portaloptions.managetabs.MODIFY"),
  MANAGE_TABS_DELETE("system.portaloptions.managetabs.DELETE"),
  MANAGE_TABS_MODIFY("system.portaloptions.managetabs.MODIFY"),
  MANAGE_TAB_GROUPS_VIEW("system.portaloptions.managetabgroups.VIEW"),
  MANAGE_TAB_GROUPS_CREATE("system.portaloptions.managetabgroups.CREATE"),
  MANAGE_TAB_GROUPS_DELETE("system.portaloptions.managetabgroups.DELETE"),
  MANAGE_TAB_GROUPS_MODIFY("system.portaloptions.managetabgroups.MODIFY"),
  MANAGE_MODULES_CREATE("system.portaloptions.managemodules.CREATE"),
  MANAGE_MODULES_MODIFY("system.portaloptions.managemodules.MODIFY");

  private final EntitlementDelegate _delegate;

  PortalEntitlement(String sEntitlementUID)
  {
    // One delegate is built per constant when the enum class initializes, and getDelegate returns
    // that same instance on every call.
    _delegate = EntitlementDelegateFactory.createDelegate(sEntitlementUID);
  }

  @Override
  public EntitlementDelegate getDelegate()
  {
    return _delegate;
  }
}
