package blackboard.platform.social.profile;

import blackboard.data.user.User;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.Collection;

/**
 * Hands out the profile provider bound to {@link ProfileProvider#EXTENSION_POINT}. Without one,
 * profiles are managed by the platform itself, which the built-in provider tells callers by
 * being available for no user.
 */
public class ProfileProviderFactory
{
  /**
   * Used when no profile provider is bound: the platform's own profile and avatar handling applies.
   */
  private static final ProfileProvider PLATFORM_PROFILES = new ProfileProvider()
  {
    // Reports no user as available, so callers fall back to the platform's own profiles.
    @Override
    public boolean isAvailableForUser(User user)
    {
      return false;
    }

    @Override
    public String getAvatarUrl(User user)
    {
      // Callers must check isAvailableForUser first; this provider never serves avatars.
      throw new UnsupportedOperationException("No profile provider is bound; avatars are handled by the platform");
    }
  };

  private ProfileProviderFactory()
  {
  }

  public static ProfileProvider getInstance()
  {
    // Looked up on every call, not cached. When several providers are bound, the first the
    // registry returns wins.
    Collection<ProfileProvider> providers = ExtensionRegistryFactory.getInstance().getExtensions(ProfileProvider.EXTENSION_POINT);
    return providers.isEmpty() ? PLATFORM_PROFILES : providers.iterator().next();
  }
}
