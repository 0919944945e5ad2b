package blackboard.platform.security.impl;

import blackboard.persist.Id;
import blackboard.platform.security.EntitlementResolverFactory;

/**
 * Delegate extension of {@link EntitlementDelegate} that accepts a resolvable
 * boolean in its constructor to denote if access to the {@link Entitlement}'s
 * unique identifier must go through a {@link EntitlementResolver}.
 */
public class ResolvableEntitlementDelegate extends EntitlementDelegate
{
  /** Unique identifier */
  private static final long serialVersionUID = 1L;
  
  /** Flag that indicates to the entitlement id whether its has an EntitlementResolver */
  private final boolean _resolve;
  
  /**
   * Sole constructor.
   * 
   * @param uid Entitlement's unique identifier
   * @param resolve Flag to resolve entitlement based on context
   */
  public ResolvableEntitlementDelegate(String uid, boolean resolve)
  {
    // When resolve is false this behaves exactly like EntitlementDelegate.
    super(uid);
    _resolve = resolve;
  }

  /**
   * Overridden only to narrow the return type for callers.
   */
  @Override
  public ResolvableEntitlementDelegate getDelegate()
  {
    return this;
  }


  @Override
  public String getEntitlementUid()
  {
    if (_resolve)
    {
      // A resolver is created on every call, so the result can depend on the current context.
      return EntitlementResolverFactory.createResolver().resolve(_uid);
    }
    else
    {
      return _uid;
    }
  }
  
  /**
   * Overloaded method to resolve entitlement on the given object.
   * @param resolverTargetObject (optional) The object stored to the EntitlementResolver.
   * @return This entitlement's unique identifier
   */
  public String getEntitlementUid(Id resolverTargetObject)
  {
    // Like getEntitlementUid(), but the resolver is built around the given object; with resolve
    // off the object is ignored.
    if (_resolve)
    {
      return EntitlementResolverFactory.createResolver(resolverTargetObject).resolve(_uid);
    }
    else
    {
      return _uid;
    }
  }
}
