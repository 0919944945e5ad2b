package blackboard.persist.user.observer;

import blackboard.data.user.User;
import blackboard.persist.Id;

/**
 * One observer association seen from a primary user: the user on the other side and which side
 * that user is on. An observer's associations carry observees; an observee's carry observers.
 */
public class ObserverDTO
{
  private final Id _associationId;
  private final User _user;
  private final boolean _isObserver;
  private final int _rowStatus;

  /**
   * @param associationId the pk of the observer_user row
   * @param user the user on the other side of the association
   * @param isObserver true when that user observes the primary user, false when the primary user
   *          observes that user
   * @param rowStatus the row status of the association
   */
  public ObserverDTO(Id associationId, User user, boolean isObserver, int rowStatus)
  {
    _associationId = associationId;
    _user = user;
    _isObserver = isObserver;
    _rowStatus = rowStatus;
  }

  public Id getAssociationId()
  {
    return _associationId;
  }

  /** @return the user on the other side */
  public User getUser()
  {
    return _user;
  }

  public Id getUserId()
  {
    // Needs a non-null user; one built with a null user fails here.
    return _user.getId();
  }

  /** @return true when the other user is an observer of the primary user */
  public boolean getIsObserver()
  {
    return _isObserver;
  }

  /** @return true when the other user is observed by the primary user */
  public boolean getIsObservee()
  {
    // Always the opposite of getIsObserver: each association has one other side, so exactly one of
    // the two holds.
    return !_isObserver;
  }

  /** @return the row status of the association (0 enabled) */
  public int getRowStatus()
  {
    return _rowStatus;
  }
}
