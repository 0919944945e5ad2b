/*
 * Builds entitlement delegates and registers each one with SecurityUtil before returning it. Every
 * overload ends in the String varargs form. That form returns a plain EntitlementDelegate when
 * there are no extra uids and a MultiEntitlementDelegate otherwise.
 */
package blackboard.platform.security;

import blackboard.platform.security.impl.EntitlementDelegate;
import blackboard.platform.security.impl.MultiEntitlementDelegate;

import java.util.Arrays;

public class EntitlementDelegateFactory
{
  public static EntitlementDelegate createDelegate(String entitlementUid)
  {
    // Passes an empty array rather than null; either one yields a plain EntitlementDelegate.
    return createDelegate(entitlementUid, new String[0]);
  }

  public static EntitlementDelegate createDelegate(String primaryEntitlementUid, IEntitlement... otherEntitlements)
  {
    String[] otherEntitlementUids = null;
    if (otherEntitlements != null)
    {
      // Each extra entitlement contributes its uid, in order. A null array stays null and also
      // leads to a plain delegate.
      otherEntitlementUids = Arrays.stream(otherEntitlements).map(IEntitlement::getEntitlementUid).toArray(String[]::new);
    }
    return createDelegate(primaryEntitlementUid, otherEntitlementUids);
  }

  public static EntitlementDelegate createDelegate(String primaryEntitlementUid, String... otherEntitlementUids)
  {
    EntitlementDelegate delegate;
    if (otherEntitlementUids == null || otherEntitlementUids.length == 0)
    {
      delegate = new EntitlementDelegate(primaryEntitlementUid);
    }
    else
    {
      delegate = new MultiEntitlementDelegate(primaryEntitlementUid, otherEntitlementUids);
    }
    // Registration receives the same extra-uid array, which may be null or empty.
    SecurityUtil.registerEntitlement(delegate, otherEntitlementUids);
    return delegate;
  }
}
