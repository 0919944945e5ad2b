package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;

import java.util.Map;
import java.util.Set;

/**
 * Notifications ready for distribution: the distribution info of each notification and the users
 * each one goes to, both by notification id.
 */
public class NotificationBatch
{
  private final Map<Id, NotificationDistributionInfo> _distributionInfo;
  private final Map<Id, Set<Id>> _recipients;

  /**
   * Both maps are kept by reference, not copied. Nothing checks that they have the same
   * notification ids, so a notification may appear in one map and not the other.
   */
  public NotificationBatch(Map<Id, NotificationDistributionInfo> distributionInfo, Map<Id, Set<Id>> recipients)
  {
    _distributionInfo = distributionInfo;
    _recipients = recipients;
  }

  /**
   * @return the distribution info by notification id
   */
  public Map<Id, NotificationDistributionInfo> getDistributionInfo()
  {
    return _distributionInfo;
  }

  /**
   * @return the recipients' user ids by notification id
   */
  public Map<Id, Set<Id>> getRecipients()
  {
    return _recipients;
  }
}
