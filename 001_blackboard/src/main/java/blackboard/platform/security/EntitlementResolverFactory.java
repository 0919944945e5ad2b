package blackboard.platform.security;

import blackboard.persist.Id;
import blackboard.util.resolver.Resolver;
import blackboard.util.resolver.ResolverComponent;

/**
 * Makes the resolvers that fill in the @X@key.method@X@ placeholders of resolvable entitlement
 * uids from the current context (for instance @X@workContextEntitlement.context@X@.report.VIEW,
 * answered by a component that the caller attached to the context).
 */
public final class EntitlementResolverFactory
{
  /** Key of the component that answers the target object of {@link #createResolver(Id)}. */
  public static final String TARGET_KEY = "entitlementTarget";

  private EntitlementResolverFactory()
  {
  }

  /**
   * @return the context's default resolver
   */
  public static Resolver createResolver()
  {
    return Resolver.getDefaultResolver();
  }

  /**
   * @param target the object the entitlement is checked on; answered as @X@entitlementTarget.id@X@
   * @return the context's default resolver, which also knows the target
   */
  public static Resolver createResolver(final Id target)
  {
    // The target component is registered on whatever resolver getDefaultResolver returns.
    Resolver resolver = Resolver.getDefaultResolver();
    // Without a target no component is added, and the result is the same as from createResolver().
    if (target != null)
    {
      resolver.registerResolverComponent(new ResolverComponent()
      {
        @Override
        public String[] getKeys()
        {
          return new String[] { TARGET_KEY };
        }

        @Override
        public String resolve(String method, String[] attributes)
        {
          // Only the method "id" is answered; every other method gives null, and the attributes
          // are ignored.
          return "id".equals(method) ? target.toExternalString() : null;
        }
      });
    }
    return resolver;
  }
}
