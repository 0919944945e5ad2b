/*
 * Declares the calls tools make to keep notifications in step with their own items. Callers get an
 * instance from DiscoveryManagerFactory, which makes a DiscoveryManagerImpl. Many calls name a
 * notification by its SourceId; the others name it by a parent id, source pks, a source type or a
 * content id. Senders and receivers are passed as NotificationActors, and every call that takes
 * actors also takes a RecipientDeletionPolicy, except resendNewNotification.
 */
package blackboard.platform.nautilus.service;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.ScoreProviderTool.GradableItemInfo;
import blackboard.platform.nautilus.AvailableItem;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoverableItem.RecipientDeletionPolicy;
import blackboard.platform.nautilus.DiscoverableItem.RoleModifyPolicy;
import blackboard.platform.nautilus.SchedulableItem;
import blackboard.platform.nautilus.SimpleNotificationItem;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationItem;

import java.util.List;
import java.util.Set;

/**
 * Adds, updates and removes the notifications that tools raise for the discovery service (the
 * notification dashboard and the distributors), together with their senders and receivers.
 */
public interface DiscoveryManager
{
  void addScheduledNotification(SchedulableItem scheduledItem, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy);

  void addAvailableNotification(AvailableItem availableItem, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy);

  DiscoverableItem getNotification(SourceId sourceId);

  void hardDeleteRecipients(SourceId id, Set<Id> recipients);

  /**
   * Takes the same item, actor and policy arguments as addAvailableNotification, plus two flags,
   * addIfNotFound and updateReceivers.
   */
  void updateAvailableNotification(AvailableItem availableItem, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy, boolean addIfNotFound, boolean updateReceivers);

  void updateScheduledNotification(SchedulableItem scheduledItem, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy, boolean addIfNotFound, boolean updateReceivers);

  /**
   * Differs from the overload above only by the trailing RoleModifyPolicy.
   */
  void updateScheduledNotification(SchedulableItem scheduledItem, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy, boolean addIfNotFound, boolean updateReceivers, RoleModifyPolicy roleModifyPolicy);

  void removeItem(SourceId sourceId);

  /**
   * A SourceId carries an event type, as NotificationItem shows when it rebuilds one from its
   * stored columns and event type.
   */
  void removeItem(SourceId sourceId, boolean allEventTypes);

  void removeAllNotifications(String forParentId, String sourceType);

  void updateCourseContentId(Id oldContentId, Id newContentId, String newSourceType, String eventUrl, String title);

  boolean updateNotificationBySourceTool(SimpleNotificationItem oldItem, SimpleNotificationItem newItem, GradableItemInfo gradableItemInfo);

  void addOrResetRecipientStatus(DiscoverableItem discoverable, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy policy);

  void removeByParentAndSourceType(Id parentId, String sourceType);

  /**
   * Unlike the removal calls around it, this one matches by parent pk and source pk with no source
   * type.
   */
  void removeByParentPk1AndSourcePk1(Id parentId, Id sourceId);

  /**
   * Set form of removeBySourcePk1AndSourceType, taking many source pks under one source type.
   */
  void removeBySourceAndSourceType(Set<Id> sourcePk1Set, String sourceType);

  void removeBySourcePk1AndSourceType(Id sourcePk1, String sourceType);

  void removeBySourcePk1AndSourceTypeAndOwnerId(Id sourcePk1, String sourceType, Id ownerId);

  String getSourceTypeByOutcomeDefinitionCategory(String outcomeDefintionCategory);

  void updateRecipients(SourceId sourceId, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy deletionPolicy);

  /**
   * Differs from the overload above only by the trailing RoleModifyPolicy.
   */
  void updateRecipients(SourceId sourceId, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy, RoleModifyPolicy roleModifyPolicy);

  /**
   * Takes the source type of the parent in place of a RecipientDeletionPolicy.
   */
  void resendNewNotification(SimpleNotificationItem notificationItem, NotificationActors senders, NotificationActors receivers, String sourceTypeOfParent);

  void addOrAppendActors(DiscoverableItem discoverableItem, NotificationActors senders, NotificationActors receivers, RecipientDeletionPolicy recipientDeletionPolicy, boolean resendIfRecipientExists);

  void deleteOverridenRecipients(SourceId sourceId, Set<Id> senderUserIds, Set<Id> receiverUserIds, RecipientDeletionPolicy replacementPolicy);

  /**
   * The importance flag is a boxed Boolean, so a caller can pass null as well as true or false.
   */
  void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId, Boolean isNotificationImportant);

  /**
   * Works on a NotificationItem as stored, not on a SourceId.
   */
  List<Id> getSelectiveRecipients(Id userId, NotificationItem item);
}
