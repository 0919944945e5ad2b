package blackboard.platform.announcement.service;

import blackboard.data.ValidationException;
import blackboard.data.announcement.Announcement;
import blackboard.data.announcement.ExtendedAnnouncement;
import blackboard.data.content.Link;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.Calendar;
import java.util.List;

/**
 * The internal side of the {@link AnnouncementManager}: loads of announcements with their creator,
 * link and availability, ordering, and the save that fires no events.
 */
public interface AnnouncementManagerEx extends AnnouncementManager
{
  List<ExtendedAnnouncement> loadExtendedByCourse(Id courseId, boolean includeAdminAnnouncements);

  List<ExtendedAnnouncement> loadExtendedByCourseWithUnavailable(Id courseId);

  /**
   * Unlike the course loads above, the user loads declare KeyNotFoundException and
   * PersistenceException, so callers must handle a failed load.
   */
  List<ExtendedAnnouncement> loadExtendedByUser(Id userId, User.SystemRole userRole) throws KeyNotFoundException, PersistenceException;

  List<ExtendedAnnouncement> loadExtendedByCourseAndDateSince(Id courseId, Calendar dtSince);

  List<ExtendedAnnouncement> loadExtendedByUserAndType(char announceType, Id userId, User.SystemRole userRole, Calendar dtSince)
      throws KeyNotFoundException, PersistenceException;

  List<ExtendedAnnouncement> loadExtendedExcludeHiddens(Id userId) throws KeyNotFoundException, PersistenceException;

  List<ExtendedAnnouncement> loadExtendedByUserAndDateSince(Id userId, Calendar dtSince, User.SystemRole userRole)
      throws KeyNotFoundException, PersistenceException;

  int getCountSystemAnnouncementsSince(Calendar dtSince);

  /** @return the position a new announcement of the course takes */
  int getNextOrderNum(Id courseId);

  /** Saves the announcement and its link without firing announcement events. */
  void saveAnnouncementInternal(Announcement announcement, Link link) throws PersistenceException, ValidationException;

  List<Announcement> loadAvailableAnnouncementForUser(Id courseId, Id userId, int numDaysBack)
      throws KeyNotFoundException, PersistenceException;
}
