package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.platform.nautilus.SimpleMessage;

import java.util.Set;

/**
 * One notification message ready for a distributor: what it is about, its text, and the users it
 * goes to.
 */
public class DistributionMessage
{
  private final NotificationDistributionInfo _info;
  private final SimpleMessage _message;
  private final Set<Id> _targetUsers;

  /**
   * The set is stored as given, not copied. Distributors reading getTargetUsers see any later
   * changes the caller makes.
   */
  public DistributionMessage(NotificationDistributionInfo info, SimpleMessage message, Set<Id> targetUsers)
  {
    _info = info;
    _message = message;
    _targetUsers = targetUsers;
  }

  public NotificationDistributionInfo getInfo()
  {
    return _info;
  }

  public SimpleMessage getMessage()
  {
    return _message;
  }

  public Set<Id> getTargetUsers()
  {
    return _targetUsers;
  }
}
