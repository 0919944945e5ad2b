package blackboard.platform.user;

import blackboard.data.user.User;

/**
 * Extension point blackboard.platform.userManagerListener: told about a user just before the user
 * is deleted, while the user's data can still be read.
 */
public interface UserManagerListener
{
  /** Called before the user's row is removed; the user is still fully stored. */
  void processImmediatePreUserDeletion( User user );
}
