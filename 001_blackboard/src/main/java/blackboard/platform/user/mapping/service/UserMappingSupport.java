package blackboard.platform.user.mapping.service;

import blackboard.data.user.User;

/**
 * Extension that gives the key of a user in one user map (the extension point is named when the
 * map is registered).
 */
public interface UserMappingSupport
{
  /** @return the user's key, or null when the user has none (and stays out of the map) */
  String getMappingKey( User user );
}
