/*
 * Names the observer entitlements. Each constant wraps an EntitlementDelegate that is built once
 * from its uid string when the enum constant is created, and getDelegate returns it for
 * IEntitlement checks.
 */
package blackboard.persist.user.observer;

import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.impl.EntitlementDelegate;

public enum ObserverEntitlement implements IEntitlement
{
  //permissions needed to perform UI actions:
  VIEW_OBSERVER_TOOLS("observer.tools.VIEW"),
  VIEW_OBSERVER_ASSOCIATIONS("observer.associations.VIEW"),
  
  //permissions needed by provisioning:
  DELETE_OBSERVER_ASSOCIATION("system.observer_user.DELETE"),
  CREATE_OBSERVER_ASSOCIATION("system.observer_user.CREATE");
  
  private final EntitlementDelegate _delegate;
  
  private ObserverEntitlement(String uid)
  {
    // The uid string is used only here; the constant keeps just the delegate.
    _delegate = EntitlementDelegateFactory.createDelegate(uid);
  }

  @Override
  public EntitlementDelegate getDelegate() {
    return _delegate;
  }

}
