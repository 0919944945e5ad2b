package blackboard.platform.nautilus.service.internal;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NautilusEventType;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.UserNotificationsParcel;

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

  /**
   * Returns the sender and receiver rows of the notification, ordered by row id; the list is empty
   * when the notification has none.
   */
  List<NotificationItemRecipient> getNotificationRecipients(Id notificationId);

  /**
   * Stores a new notification with its actors.
   */
  void addNotification(NotificationItemComposite composite);

  /**
   * Rewrites the editable fields of the stored row with the item's id. The source id, source type,
   * item type, course and date added stay as stored.
   */
  void updateNotification(NotificationItem item);

  /**
   * Retitles every notification that points at the content item.
   */
  void updateTitleByContentId(String title, Id contentId);

  /**
   * Moves notifications from the old content item to the new one. A null source type or title
   * keeps the stored value.
   */
  void updateCourseContentId(Id oldContentId, Id newContentId, String newSourceType, String eventUrl, String title);

  /**
   * Same as resetRecipientStatuses, with receivers always included.
   */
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

  /**
   * Removes each user's sender and receiver rows, of either importance, from the source's
   * notification of its event type.
   */
  void hardDeleteRecipients(SourceId sourceId, Set<Id> recipientUserIds);

  /**
   * Deletes the user's recipient rows of all notifications of the course, as when the user leaves
   * the course.
   */
  void hardDeleteCourseRecipient(Id courseId, Id userId);

  /**
   * Removes the recipient rows the policy replaces. A null set counts as empty, so with
   * REPLACE_ALL and null sets every recipient of the notification goes.
   */
  void deleteOverridenRecipients(SourceId sourceId, Set<Id> senderUserIds, Set<Id> receiverUserIds,
                                 DiscoverableItem.RecipientDeletionPolicy policy);

  /**
   * A null importance flag removes the user's rows of either importance.
   */
  void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId, Boolean isNotificationImportant);

  /**
   * Covers every notification of the source type under the parent, whatever its event type, but
   * only the user's rows with the given importance flag.
   */
  void removeRecipientsByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId,
                                                     boolean isNotificationImportant);

  /**
   * @param allEventTypes true to remove the notifications of every event of the source
   */
  void removeNotification(SourceId sourceId, boolean allEventTypes);

  /**
   * Deletes the parent's own notifications and every notification under it.
   */
  void removeAllNotifications(String forParentId, String sourceType);

  void removeByParentAndSourceType(String parentId, String sourceType);

  /**
   * Each id is turned into its "[data type name]:[external id]" form; the external form is matched
   * too.
   */
  void removeByParentAndSourceType(Set<Id> parentIds, String sourceType);

  void removeByParentPk1AndSourcePk1(String parentId, String sourceId);

  /**
   * Each id is turned into its "[data type name]:[external id]" form; the external form is matched
   * too.
   */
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

  /**
   * @param courseId the course, for a course-level setting; null otherwise
   * @param userId the user, for a user-level setting; null otherwise
   * @return the general setting of the attribute at the level
   */
  /**
   * Whether a notification method is on for a user in a course, and the user's e-mail setting.
   */
  final class NotificationMethodEnabledInfo
  {
    /** true when the method is on for the source and event type */
    public final boolean enabled;
    /** how the user gets notification e-mails (individually, as a digest, not at all) */
    public final NotificationGeneralSetting.EmailSettingValue emailSettingValue;

    public NotificationMethodEnabledInfo(boolean enabled, NotificationGeneralSetting.EmailSettingValue emailSettingValue)
    {
      this.enabled = enabled;
      this.emailSettingValue = emailSettingValue;
    }
  }

  /**
   * @param sourceType the notification's source type
   * @param eventType the notification's event type
   * @param contextType the kind of course
   * @param methodKey the distributor key of the method ("EM" for e-mail)
   * @return whether the method is on for the user in the course, with the user's e-mail setting
   */
  NotificationMethodEnabledInfo isNotificationMethodEnabledForCourseUser(String sourceType, String eventType,
                                                                         NotificationMethodSetting.ContextType contextType,
                                                                         String methodKey, Id userId, Id courseId);

  /**
   * @return the early-warning rules of the course that warned about the user, for the digest e-mail
   */
  List<blackboard.ls.ews.EwsRuleDisplay> getNotificationRuleDisplayForEnrolledCourse(Id userId, Id courseId);

  /**
   * An invalid course or user id matches only rows that have none. When several rows match, the
   * newest one wins; null is returned when none matches.
   */
  NotificationGeneralSetting getGeneralSetting(NotificationGeneralSetting.AdminAttribute attribute,
                                               NotificationGeneralSetting.GeneralSettingLevel level, Id courseId,
                                               Id userId);

  // ------------------------------------------------------------------ notification dashboard

  /**
   * The notifications available now (started, not ended, not deleted) that the user receives, as a
   * dashboard view shows them, newest first, each with the user's recipient row.
   *
   * @param courseId only notifications of this course; null or unset for all the user's courses
   * @param groupId only notifications of the course of this group; null for none
   * @param eventTypes only notifications of these kinds; empty for every kind
   * @param markSeen true to record the list as the one shown to the user (the notification cache)
   * @param includeSent true to include the notifications the user is a sender of
   * @param limitLoad true to read at most {@link #LIMITED_LOAD_SIZE} notifications
   */
  UserNotificationsParcel getUserNotifications(Id userId, Id courseId, Id groupId, List<NautilusEventType> eventTypes,
                                               boolean markSeen, boolean includeSent, boolean limitLoad);

  /** How many notifications a limited load reads. */
  int LIMITED_LOAD_SIZE = 100;

  /**
   * Removes the user's recipient rows of the notifications.
   *
   * @return for each notification the user was no recipient of, {"id": notification id, "error": why}
   */
  List<Map<String, String>> removeRecipientsGetFailures(List<Id> notificationIds, Id userId) throws PersistenceException;

  /**
   * @return the notification with the id, or null when there is none or it is deleted
   */
  NotificationItem getNotification(Id notificationId);

  /**
   * @return the recipient row with the id, or null
   */
  NotificationItemRecipient getNotificationRecipient(Id recipientId);

  /**
   * Deletes one recipient row by its own id.
   */
  void removeRecipient(Id recipientId);

  /**
   * @return the recipients of the type of all the notifications
   */
  List<NotificationItemRecipient> getNotificationRecipients(Id[] notificationIds, NotificationItemRecipient.Type type);
}
