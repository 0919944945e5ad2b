package blackboard.platform.user.event;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.user.event.impl.UserLifecycleEventManagerImpl;

/**
 * Records the audit events of users: creation, deletion and the properties changed by an update.
 * The user persister calls it after each write.
 */
public interface UserLifecycleEventManager
{
  /** The shared manager. */
  public static final IFactory<UserLifecycleEventManager> Factory =
      SingletonFactory.getFactory( UserLifecycleEventManagerImpl.class );

  /** Records that the user was created. */
  void handleUserCreated( Id userId );

  /** Records that the user was deleted. */
  void handleUserDeleted( Id userId );

  /** Records that the user was deleted, with the user name it had. */
  void handleUserDeleted( User user );

  /** Records the properties that differ between the stored user and the updated one. */
  void handleUserModified( User oldUser, User newUser );
}
