package blackboard.platform.user.event;

import blackboard.persist.Id;
import blackboard.platform.lifecycle.event.BaseLifecycleEvent;

/**
 * A user was created, updated or deleted. The properties name what changed (for instance
 * "Password"), with the old and new values.
 */
public class UserLifecycleEvent extends BaseLifecycleEvent
{
  /**
   * Null until setUserId is called; the changed properties are kept by the base event.
   */
  private Id _userId;

  /** @return the user the event is about */
  public Id getUserId()
  {
    return _userId;
  }

  public void setUserId(Id userId)
  {
    _userId = userId;
  }
}
