package blackboard.util;

import blackboard.persist.Id;
import blackboard.platform.branding.BrandingException;
import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

import java.util.function.Supplier;

/**
 * Loads objects at most once per request: results are kept as attributes of the current
 * {@link Context}, which lives as long as the request.
 */
public final class ContextCachingLoader
{
  private static final String PREFIX = "ContextCachingLoader.";

  private ContextCachingLoader()
  {
  }

  /**
   * Returns the object cached in the current context under (owner, name, key), loading and caching
   * it first when there is none. A null result is not cached.
   *
   * @param type the class of the object
   * @param owner name of the caching code, to keep keys apart
   * @param name name of the kind of object
   * @param key what the object depends on (e.g. a query string)
   * @param loader loads the object
   */
  public static <T> T getCachedObject(Class<T> type, String owner, String name, String key, Supplier<T> loader)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // Parts are joined with dots, e.g. owner "Branding", name "hostAndUser" and key "k" give the
    // attribute "ContextCachingLoader.Branding.hostAndUser.k".
    String attribute = PREFIX + owner + "." + name + "." + key;
    Object cached = ctx.getAttribute(attribute);
    // isInstance is false for null and for a value of another type under the same name, so both
    // fall through to loading, and a non-null result overwrites the attribute.
    if (type.isInstance(cached))
    {
      return type.cast(cached);
    }
    T value = loader.get();
    // A null result is not stored, so it is loaded again on every call in the same request.
    if (value != null)
    {
      ctx.setAttribute(attribute, value);
    }
    return value;
  }

  /**
   * @return the branding that applies to the host name and user, loaded once per request
   * @throws IllegalStateException when the branding cannot be loaded
   */
  public static Branding loadBrandingByHostAndUserId(String hostName, Id userId)
  {
    return getCachedObject(Branding.class, "Branding", "hostAndUser", hostName + "|" + userId, () -> {
      try
      {
        return BrandingManager.Factory.getInstance().getBrandingByHostNameAndUser(hostName, userId);
      }
      catch (BrandingException e)
      {
        // Supplier cannot throw checked exceptions, so the failure is wrapped; nothing is cached
        // then.
        throw new IllegalStateException("Unable to load the branding of host " + hostName + " for user " + userId, e);
      }
    });
  }
}
