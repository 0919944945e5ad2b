package blackboard.platform.user;

import blackboard.platform.api.PublicAPI;

/**
 * Hands out the {@link UserManager}: the same instance as {@link UserManagerEx#Factory}.
 */
@PublicAPI
public final class UserManagerFactory
{
  private UserManagerFactory()
  {
  }

  public static UserManager getInstance()
  {
    // Delegates, so both factories always hand out the same manager. Do not build one here.
    return UserManagerEx.Factory.getInstance();
  }
}
