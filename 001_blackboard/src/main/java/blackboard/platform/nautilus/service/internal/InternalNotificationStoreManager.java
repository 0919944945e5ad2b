package blackboard.platform.nautilus.service.internal;

import blackboard.persist.Id;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.service.NotificationActors;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store of notifications and their recipients, as the discovery manager uses it. Source and
 * parent ids given as strings are source id strings ("[data type name]:[external id]").
 */
public interface InternalNotificationStoreManager
{
  /**
   * @return true when notifications are switched on for the installation
   */
  boolean isNotificationsEnabled();

  /**
   * @return true when the administrator switched off the notification method of the source in the
   *         course
   */
  boolean isAdminMethodDisabled(SourceId sourceId, Id courseId);

  /**
   * @param includeDeleted true to find notifications marked as deleted too
   * @return the stored notification of the source, or null
   */
  NotificationItem getNotification(SourceId sourceId, boolean includeDeleted);

  List<NotificationItemRecipient> getNotificationRecipients(Id notificationId);

  /**
   * Stores a new notification with its actors.
   */
  void addNotification(NotificationItemComposite composite);

  void updateNotification(NotificationItem item);

  void updateTitleByContentId(String title, Id contentId);

  void updateCourseContentId(Id oldContentId, Id newContentId, String newSourceType, String eventUrl, String title);

  void updateStatus(Id notificationId, NotificationItemRecipient.Status status, boolean includeSenders);

  /**
   * Sets the status of the notification's recipients.
   */
  void resetRecipientStatuses(Id notificationId, NotificationItemRecipient.Status status, boolean includeSenders,
                              boolean includeReceivers);

  /**
   * Adds actors of one type to a stored notification.
   *
   * @param uuid id of the blitz task adding them, or null
   */
  void addActors(NotificationActors actors, NotificationItemRecipient.Status status, NotificationItem item,
                 NotificationItemRecipient.Type type, String uuid);

  /**
   * Queues an actor change that is applied later.
   */
  void addPendingData(NotificationItemComposite composite);

  /**
   * @param resendIfRecipientExists true to notify recipients that already had the notification again
   */
  void addPendingData(NotificationItemComposite composite, boolean resendIfRecipientExists);

  void hardDeleteRecipients(SourceId sourceId, Set<Id> recipientUserIds);

  /**
   * Deletes the user's recipient rows of all notifications of the course, as when the user leaves
   * the course.
   */
  void hardDeleteCourseRecipient(Id courseId, Id userId);

  void deleteOverridenRecipients(SourceId sourceId, Set<Id> senderUserIds, Set<Id> receiverUserIds,
                                 DiscoverableItem.RecipientDeletionPolicy policy);

  void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId, Boolean isNotificationImportant);

  void removeRecipientsByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId,
                                                     boolean isNotificationImportant);

  /**
   * @param allEventTypes true to remove the notifications of every event of the source
   */
  void removeNotification(SourceId sourceId, boolean allEventTypes);

  void removeAllNotifications(String forParentId, String sourceType);

  void removeByParentAndSourceType(String parentId, String sourceType);

  void removeByParentAndSourceType(Set<Id> parentIds, String sourceType);

  void removeByParentPk1AndSourcePk1(String parentId, String sourceId);

  void removeBySourceAndSourceType(Set<Id> sourceIds, String sourceType);

  void removeBySourcePk1AndSourceType(String sourceId, String sourceType);

  void removeBySourcePk1AndSourceTypeAndOwnerId(String sourceId, String sourceType, Id ownerId);

  void removeByParentAndSourceTypeAndEventType(String parentId, String sourceType, String eventType);

  /**
   * @return source type -> source id string -> source id, of the course's notifications that have
   *         no parent
   */
  Map<String, Map<String, SourceId>> loadSourceIdsForFirstLevelNotificationsByCourseId(Id courseId);

  /**
   * Adds the course's current members as recipients of its notifications.
   */
  void deltaEnrollmentBlitz(Id courseId, String uuid, NotificationItemRecipient.Status status);

  /**
   * Forgets the blitz task id stored with notifications.
   */
  void clearUUID(String uuid);
}
