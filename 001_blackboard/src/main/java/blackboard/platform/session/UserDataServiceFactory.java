/*
 * Hands out one user data service, created once when the class loads and then shared by every
 * caller.
 */
package blackboard.platform.session;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.session.impl.UserDataServiceImpl;

/**
 * Returns the user data service.
 */
@PublicAPI
public class UserDataServiceFactory
{
  private static final UserDataService INSTANCE = new UserDataServiceImpl();

  private UserDataServiceFactory()
  {
  }

  public static UserDataService getInstance()
  {
    return INSTANCE;
  }
}
