package blackboard.platform.nautilus.internal;

import blackboard.persist.Id;
import blackboard.platform.nautilus.DigestInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Summary e-mails ready for distribution, by recipient, with the notifications that each
 * recipient's digest covers (none for a blitz summary).
 */
public class NotificationDigestBatch
{
  private final Map<Id, List<DigestInfo>> _digests;
  private final Map<Id, Set<Id>> _notificationIds;

  /**
   * @param digests the e-mails of each recipient
   * @param notificationIds the notifications each recipient's digest covers
   */
  public NotificationDigestBatch(Map<Id, List<DigestInfo>> digests, Map<Id, Set<Id>> notificationIds)
  {
    // The maps are kept by reference, and nothing checks that both cover the same recipients.
    _digests = digests;
    _notificationIds = notificationIds;
  }

  /**
   * A batch of blitz summaries, which cover no stored notification.
   */
  public NotificationDigestBatch(Map<Id, List<DigestInfo>> digests)
  {
    // Collections.emptyMap is immutable, so putting notification ids into a blitz batch's map
    // throws UnsupportedOperationException.
    this(digests, Collections.<Id, Set<Id>>emptyMap());
  }

  /**
   * @return the e-mails by recipient user id
   */
  public Map<Id, List<DigestInfo>> getDigests()
  {
    return _digests;
  }

  /**
   * @return the notification ids by recipient user id
   */
  public Map<Id, Set<Id>> getNotificationIds()
  {
    return _notificationIds;
  }
}
