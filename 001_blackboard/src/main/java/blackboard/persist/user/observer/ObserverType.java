package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * A user seen in one role of an observer association: as the observer or as an observee.
 */
public class ObserverType
{
  private final User _user;

  /**
   * Keeps the reference as given; getUserId fails when the user is null.
   */
  public ObserverType(User user)
  {
    _user = user;
  }

  /** @return the user in this role */
  public User getUser()
  {
    return _user;
  }

  /** @return the id of the user */
  public Id getUserId()
  {
    return _user.getId();
  }
}
