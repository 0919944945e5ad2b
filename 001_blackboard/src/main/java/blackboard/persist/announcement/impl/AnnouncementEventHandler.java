package blackboard.persist.announcement.impl;

import blackboard.data.announcement.Announcement;
import blackboard.persist.Id;

/**
 * Extension (point {@link AnnouncementEventManager#EXTENSION_POINT}) told when a course
 * announcement is added, updated or removed.
 */
public interface AnnouncementEventHandler
{
  /**
   * RuntimeExceptions thrown by handlers are logged by AnnouncementEventManager and do not reach
   * the caller.
   */
  void announcementAdded(Announcement announcement);

  void announcementUpdated(Announcement announcement);

  void announcementRemoved(Id announcementId);
}
