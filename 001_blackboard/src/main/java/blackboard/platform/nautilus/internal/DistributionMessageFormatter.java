package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.resolver.Resolver;
import blackboard.util.resolver.SystemRegistryResolver;
import blackboard.util.resolver.UserResolver;

/**
 * Builds the resolver that fills the placeholders of a notification's subject and body for one
 * recipient: the notification's own values (@X@nautilus.title@X@, ...), the recipient user and the
 * system registry.
 */
public final class DistributionMessageFormatter
{
  /**
   * Static helper only; it is never instantiated.
   */
  private DistributionMessageFormatter()
  {
  }

  /**
   * @param info the notification, bound to the recipient (its user id)
   * @return a resolver for that recipient; without a recipient the user placeholders stay empty
   */
  public static Resolver getResolver(NotificationDistributionInfo info)
  {
    Resolver resolver = Resolver.getBaseResolver();
    resolver.registerResolverComponent(new DistributionMessageResolver(info));
    resolver.registerResolverComponent(new SystemRegistryResolver());
    Id userId = info.getUserId();
    // Without a valid recipient id the user lookup is skipped, and the user placeholders stay
    // unfilled.
    if (Id.isValid(userId))
    {
      try
      {
        resolver.registerResolverComponent(new UserResolver(UserDbLoader.Default.getInstance().loadById(userId)));
      }
      catch (PersistenceException e)
      {
        // A missing recipient is logged, not thrown. The message is still formatted, just without
        // user values.
        LogServiceFactory.getInstance().logWarning("Recipient " + userId.toExternalString()
                                                   + " not found; user placeholders stay empty", e);
      }
    }
    return resolver;
  }
}
