package blackboard.platform.social.profile;

import blackboard.data.user.User;

/**
 * Extension (point {@value #EXTENSION_POINT}) that manages users' social profiles and avatars.
 */
public interface ProfileProvider
{
  /**
   * Id the implementations are registered under in the extension registry.
   */
  String EXTENSION_POINT = "blackboard.platform.profileProvider";

  /**
   * @return true when the provider manages the profile and avatar of the user
   */
  boolean isAvailableForUser(User user);

  /**
   * @return the full URL of the user's avatar, or null when the user has none
   */
  String getAvatarUrl(User user);
}
