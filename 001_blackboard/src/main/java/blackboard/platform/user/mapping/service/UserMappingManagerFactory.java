/*
 * Holds one UserMappingManagerImpl, created when the class loads, and returns that same instance
 * from every getInstance call.
 */
package blackboard.platform.user.mapping.service;

import blackboard.platform.user.mapping.service.impl.UserMappingManagerImpl;

/**
 * Hands out the one UserMappingManager.
 */
public final class UserMappingManagerFactory
{
  private static final UserMappingManager INSTANCE = new UserMappingManagerImpl();

  private UserMappingManagerFactory()
  {
  }

  public static UserMappingManager getInstance()
  {
    return INSTANCE;
  }
}
