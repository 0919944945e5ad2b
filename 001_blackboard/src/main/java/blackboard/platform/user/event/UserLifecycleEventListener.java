package blackboard.platform.user.event;

import blackboard.platform.lifecycle.event.ObjectLifecycleEventListener;

/**
 * Receives the lifecycle events of users. Listeners are extensions of {@link #EXTENSION_POINT}.
 */
public interface UserLifecycleEventListener extends ObjectLifecycleEventListener<UserLifecycleEvent>
{
  /**
   * Listeners must be registered under this exact id to receive user events.
   */
  String EXTENSION_POINT = "blackboard.platform.userLifecycleEventListener";
}
