package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.service.DiscoveryManagerFactory;
import blackboard.platform.nautilus.service.NotificationActors;

/**
 * Notifications about course disk quotas: when the course files of a course grow past the soft
 * limit, the disk usage task tells the course's instructors, with the size and the hard limit.
 */
public final class NautilusQuotaNotifyModule
{
  /** Source type of quota notifications. */
  public static final String QUOTA_SOURCE_TYPE = "QT";

  /** Event of a course passing its soft disk limit. */
  public static final String SOFT_LIMIT_EVENT = "QT_SOFT_LIMIT";

  private NautilusQuotaNotifyModule()
  {
  }

  /**
   * Adds (or refreshes) the soft-limit notification of a course for its instructors. The
   * notification is keyed by the course, so a course has at most one.
   *
   * @param course the course over its soft limit
   * @param totalSize the size of the course files, for display
   * @param hardLimit the hard limit, for display ("unlimited" when none)
   */
  public static void addNotification( Course course, String totalSize, String hardLimit )
  {
    // Both id slots take the course id, which keys the notification by the course alone.
    SourceId sourceId = new SourceId( course.getId(), course.getId(), QUOTA_SOURCE_TYPE, SOFT_LIMIT_EVENT );
    // The arguments fill the message in this order: the course's readable course id, then the
    // total size, then the hard limit.
    String title = BundleManagerFactory.getInstance().getBundle( "course" )
        .getString( "email.soft.limit.title", course.getCourseId(), totalSize, hardLimit );
    AvailableItem item = new AvailableItem( course.getId(), title, sourceId, null, null, true );
    // The notification goes out from an anonymous actor to the course's default instructors, with
    // RecipientDeletionPolicy.NONE.
    DiscoveryManagerFactory.getInstance()
        .updateAvailableNotification( item, NotificationActors.createAnonymous(), DiscoverableItem.defaultInstructors,
                                      DiscoverableItem.RecipientDeletionPolicy.NONE, true, true );
  }
}
