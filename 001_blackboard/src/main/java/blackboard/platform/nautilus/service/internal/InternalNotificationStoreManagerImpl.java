/*
 * Keeps notifications, their senders and receivers, and the notification settings in the database.
 * Each method builds a JdbcQueryHelper, binds its parameters by position and runs it, closing
 * readers in finally. addNotification writes the item row and takes its generated key, which later
 * recipient writes refer to. addActors and addPendingData turn actors into user ids through
 * resolveActors and write recipient rows through upsertRecipient. Reads map rows through readItem
 * and readRecipient, which depend on the column order of ITEM_COLUMNS and RECIPIENT_COLUMNS. The
 * removal methods all go through deleteItems with conditions built from SOURCE_MATCH and
 * PARENT_MATCH.
 */
package blackboard.platform.nautilus.service.internal;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.ls.ews.EwsRuleDisplay;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.CorePlatformService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.nautilus.BaseSourceId;
import blackboard.platform.nautilus.DiscoverableItem;
import blackboard.platform.nautilus.DiscoveryException;
import blackboard.platform.nautilus.SourceId;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemComposite;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.NotificationActors;
import blackboard.platform.nautilus.service.NotificationGroupUser;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The notification store in the database: notifications in notification_item, their senders and
 * receivers in notification_item_recipient, and the settings in nautilus_general_setting and
 * nautilus_method_setting. Actor changes are applied when they are queued. Source and parent ids
 * are matched both with and without their data type name ("[data type name]:[external id]" or the
 * external id), since callers give either.
 */
public class InternalNotificationStoreManagerImpl implements InternalNotificationStoreManager, CorePlatformService
{
  /** Setting that switches notifications off for the installation ("false"); on when unset. */
  public static final String NOTIFICATIONS_ENABLED = "bbconfig.notifications.enabled";

  /**
   * The order fixes the positions readItem reads, from 1 for pk1 to 20 for
   * default_receiver_status. getUserNotifications prefixes each name with "i." and counts the
   * names by splitting on commas to find where the recipient columns start. A column added here
   * must also be read in readItem.
   */
  private static final String ITEM_COLUMNS = "pk1, crsmain_pk1, title, owner_users_pk1, parent_id, source_id, source_type, "
                                             + "event_type, course_contents_pk1, parent_content_pk1, date_added, start_date, "
                                             + "due_date, end_date, important_ind, can_replace_ind, override_settings_ind, "
                                             + "item_type, default_sender_status, default_receiver_status";

  /**
   * Callers bind the full id string to the first placeholder and its external part (from
   * BaseSourceId.getPk1ExternalString) to the second, so a row stored in either form matches.
   */
  private static final String SOURCE_MATCH = "(source_id = ? OR source_id = ?)";
  private static final String PARENT_MATCH = "(parent_id = ? OR parent_id = ?)";

  /**
   * Names the interface this service stands for; InternalNotificationStoreManagerFactory looks the
   * store up by the same class.
   */
  @Override
  public Class<?> getServiceInterface()
  {
    return InternalNotificationStoreManager.class;
  }

  @Override
  public void serviceInit(ConfigurationService config)
  {
    // the store keeps no state of its own: everything is in the database
  }

  // ------------------------------------------------------------------ settings

  @Override
  public boolean isNotificationsEnabled()
  {
    // Only the value "false", in any letter case, turns notifications off; an unset (null) or any
    // other value leaves them on, and calling equalsIgnoreCase on the literal does not throw on
    // null.
    return !"false".equalsIgnoreCase(ConfigurationServiceFactory.getInstance().getBbProperty(NOTIFICATIONS_ENABLED));
  }

  @Override
  public boolean isAdminMethodDisabled(SourceId sourceId, Id courseId)
  {
    // A missing course gives COURSE and a community course gives ORG, so administrator rows are
    // matched against the right context.
    NotificationMethodSetting.ContextType context = getContextType(courseId);
    // Counts the administrator rows (users_pk1 IS NULL) for the source type, with either the exact
    // event type or the wildcard '*', and counts how many of them are enabled.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "SELECT count(*), sum(CASE WHEN enabled_ind = 'Y' THEN 1 ELSE 0 END) FROM nautilus_method_setting"
        + " WHERE users_pk1 IS NULL AND source_type = ? AND event_type IN (?, '*') AND context_type = ?");
    try
    {
      q.setString(1, sourceId.getSourceType());
      q.setString(2, sourceId.getEventType());
      q.setString(3, context.name());
      if (!q.next())
      {
        return false;
      }
      // Examples: 0 rows gives false (not disabled); 3 rows with none 'Y' gives true; 3 rows with
      // one 'Y' gives false.
      long rows = q.getLong(1);
      Long enabled = q.getLong(2);
      // Without an administrator setting every method is on; otherwise at least one must be.
      return rows > 0 && (enabled == null || enabled == 0);
    }
    finally
    {
      q.close();
    }
  }

  /**
   * Fetches every matching row but reads only the first. NULLS LAST puts the user's rows ahead of
   * the administrator's (users_pk1 NULL), and the CASE puts the exact event type ahead of '*' for
   * the same owner. Example: a user row for '*' with 'N' and an administrator row for the exact
   * event with 'Y' gives disabled, because the user row sorts first.
   */
  @Override
  public NotificationMethodEnabledInfo isNotificationMethodEnabledForCourseUser(String sourceType, String eventType,
                                                                                NotificationMethodSetting.ContextType contextType,
                                                                                String methodKey, Id userId, Id courseId)
  {
    // The user's own setting wins over the administrator's; with neither the method is on.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "SELECT enabled_ind FROM nautilus_method_setting WHERE distributor_key = ? AND source_type = ?"
        + " AND event_type IN (?, '*') AND context_type = ? AND (users_pk1 = ? OR users_pk1 IS NULL)"
        + " ORDER BY users_pk1 NULLS LAST, CASE WHEN event_type = '*' THEN 1 ELSE 0 END");
    // With no matching row the method stays on.
    boolean enabled = true;
    try
    {
      q.setString(1, methodKey);
      q.setString(2, sourceType);
      q.setString(3, eventType);
      q.setString(4, contextType.name());
      q.setId(5, userId);
      if (q.next())
      {
        // Any stored value other than "Y", null included, counts as off.
        enabled = "Y".equals(q.getString(1));
      }
    }
    finally
    {
      q.close();
    }
    // The email setting comes from the user, then the course, then the administrator. A missing
    // setting, or a value getSettingValueByMappingKey does not map, falls back to INDIVIDUAL.
    NotificationGeneralSetting email = getEffectiveSetting(NotificationGeneralSetting.AdminAttribute.EMAIL_SETTING, courseId, userId);
    NotificationGeneralSetting.EmailSettingValue value = (email == null) ? NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL
        : NotificationGeneralSetting.EmailSettingValue.getSettingValueByMappingKey(email.getAttributeValue());
    return new NotificationMethodEnabledInfo(enabled, value == null ? NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL
        : value);
  }

  /**
   * Groups the user's received, undeleted notifications by title, so each rule title appears once
   * with the number of its notifications, sorted by title.
   */
  @Override
  public List<EwsRuleDisplay> getNotificationRuleDisplayForEnrolledCourse(Id userId, Id courseId)
  {
    // The early-warning rules that fired for the user in the course are the stored notifications of
    // the early-warning source ("EW") that the user receives there.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "SELECT i.title, count(*) FROM notification_item i JOIN notification_item_recipient r ON r.notification_item_pk1 = i.pk1"
        + " WHERE i.source_type = 'EW' AND i.crsmain_pk1 = ? AND r.users_pk1 = ? AND r.recipient_type = 'R'"
        + " AND i.deleted_ind = 'N' GROUP BY i.title ORDER BY i.title");
    List<EwsRuleDisplay> rules = new ArrayList<>();
    try
    {
      q.setId(1, courseId);
      q.setId(2, userId);
      while (q.next())
      {
        rules.add(new EwsRuleDisplay(q.getString(1), q.getInt(2)));
      }
      return rules;
    }
    finally
    {
      q.close();
    }
  }

  /**
   * An invalid or null course or user id matches only rows where that column is NULL, so each
   * level has to be asked for with exactly its own scope. ORDER BY pk1 DESC makes the newest row
   * win when several match, and null is returned when none does.
   */
  @Override
  public NotificationGeneralSetting getGeneralSetting(NotificationGeneralSetting.AdminAttribute attribute,
                                                      NotificationGeneralSetting.GeneralSettingLevel level, Id courseId,
                                                      Id userId)
  {
    StringBuilder sql = new StringBuilder("SELECT attribute_value, user_modifiable_ind FROM nautilus_general_setting"
                                          + " WHERE attribute = ? AND setting_level = ?");
    sql.append(Id.isValid(courseId) ? " AND crsmain_pk1 = ?" : " AND crsmain_pk1 IS NULL");
    sql.append(Id.isValid(userId) ? " AND users_pk1 = ?" : " AND users_pk1 IS NULL");
    sql.append(" ORDER BY pk1 DESC");
    JdbcQueryHelper q = new JdbcQueryHelper(sql.toString());
    try
    {
      // The index advances only for clauses appended above, so the bindings must follow the same
      // order as the appends.
      int i = 1;
      q.setString(i++, attribute.name());
      q.setString(i++, level.name());
      if (Id.isValid(courseId))
      {
        q.setId(i++, courseId);
      }
      if (Id.isValid(userId))
      {
        q.setId(i, userId);
      }
      if (!q.next())
      {
        return null;
      }
      return new NotificationGeneralSetting(attribute, level, courseId, userId, q.getString(1),
                                            "Y".equals(q.getString(2)));
    }
    finally
    {
      q.close();
    }
  }

  /** The user's setting, else the course's, else the administrator's. */
  private NotificationGeneralSetting getEffectiveSetting(NotificationGeneralSetting.AdminAttribute attribute, Id courseId,
                                                         Id userId)
  {
    NotificationGeneralSetting setting = null;
    if (Id.isValid(userId))
    {
      // The user level is asked for without a course, so it matches only user rows whose
      // crsmain_pk1 is NULL; the course level likewise needs users_pk1 NULL.
      setting = getGeneralSetting(attribute, NotificationGeneralSetting.GeneralSettingLevel.USER, null, userId);
    }
    if (setting == null && Id.isValid(courseId))
    {
      setting = getGeneralSetting(attribute, NotificationGeneralSetting.GeneralSettingLevel.COURSE, courseId, null);
    }
    if (setting == null)
    {
      // The administrator row has both ids NULL. If it is missing too, the result is null.
      setting = getGeneralSetting(attribute, NotificationGeneralSetting.GeneralSettingLevel.ADMIN, null, null);
    }
    return setting;
  }

  /**
   * Loads the course on every call to read its service level. A load failure is rethrown unchecked
   * as PersistenceRuntimeException.
   */
  private static NotificationMethodSetting.ContextType getContextType(Id courseId)
  {
    if (!Id.isValid(courseId))
    {
      return NotificationMethodSetting.ContextType.COURSE;
    }
    try
    {
      Course course = CourseDbLoader.Default.getInstance().loadById(courseId);
      return course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? NotificationMethodSetting.ContextType.ORG
          : NotificationMethodSetting.ContextType.COURSE;
    }
    catch (PersistenceException e)
    {
      throw new PersistenceRuntimeException(e);
    }
  }

  // ------------------------------------------------------------------ notifications

  @Override
  public NotificationItem getNotification(SourceId sourceId, boolean includeDeleted)
  {
    // With includeDeleted the deleted_ind filter is left out, so a deleted notification can still
    // be found, as deleteOverridenRecipients needs. The source id is matched in both forms, and
    // the event type must match exactly.
    String sql = "SELECT " + ITEM_COLUMNS + " FROM notification_item WHERE " + SOURCE_MATCH
                 + " AND source_type = ? AND event_type = ?" + (includeDeleted ? "" : " AND deleted_ind = 'N'");
    JdbcQueryHelper q = new JdbcQueryHelper(sql);
    try
    {
      String source = sourceId.getSourceIdString();
      q.setString(1, source);
      q.setString(2, BaseSourceId.getPk1ExternalString(source));
      q.setString(3, sourceId.getSourceType());
      q.setString(4, sourceId.getEventType());
      return q.next() ? readItem(q) : null;
    }
    finally
    {
      q.close();
    }
  }

  private static NotificationItem readItem(JdbcQueryHelper q)
  {
    // Reads the current row into a new plain NotificationItem.
    return readItem(q, new NotificationItem());
  }

  /**
   * Reads the ITEM_COLUMNS of the current row into the item.
   */
  private static <T extends NotificationItem> T readItem(JdbcQueryHelper q, T item)
  {
    // Each position follows ITEM_COLUMNS.
    item.setId(q.getId(1, NotificationItem.DATA_TYPE));
    item.setCourseId(idOrNull(q, 2, Course.DATA_TYPE));
    item.setTitle(q.getString(3));
    item.setOwnerUserId(idOrNull(q, 4, User.DATA_TYPE));
    // Columns 5 to 8 (parent_id, source_id, source_type, event_type) rebuild the SourceId, and
    // column 8 also sets the item's event type.
    item.setSourceIdentifier(new SourceId(q.getString(5), q.getString(6), q.getString(7), q.getString(8)));
    item.setEventType(q.getString(8));
    item.setCourseContentId(idOrNull(q, 9, blackboard.data.content.Content.DATA_TYPE));
    item.setParentContentId(idOrNull(q, 10, blackboard.data.content.Content.DATA_TYPE));
    item.setDateAdded(q.getCalendar(11));
    item.setStartDate(q.getCalendar(12));
    item.setDueDate(q.getCalendar(13));
    item.setEndDate(q.getCalendar(14));
    item.setImportant("Y".equals(q.getString(15)));
    item.setCanReplace("Y".equals(q.getString(16)));
    item.setOverrideSettings("Y".equals(q.getString(17)));
    String type = q.getString(18);
    // A NULL column stays null. A stored name that is not an enum constant makes valueOf throw
    // IllegalArgumentException, and the same holds for the two statuses below.
    item.setType(type == null ? null : NotificationItem.Type.valueOf(type));
    String senderStatus = q.getString(19);
    item.setDefaultSenderStatus(senderStatus == null ? null : NotificationItemRecipient.Status.valueOf(senderStatus));
    String receiverStatus = q.getString(20);
    item.setDefaultReceiverStatus(receiverStatus == null ? null : NotificationItemRecipient.Status.valueOf(receiverStatus));
    return item;
  }

  private static Id idOrNull(JdbcQueryHelper q, int column, DataType type)
  {
    // Passes straight to getId, so a NULL column gives whatever getId returns for it.
    return q.getId(column, type);
  }

  @Override
  public List<NotificationItemRecipient> getNotificationRecipients(Id notificationId)
  {
    // Both senders and receivers come back, in pk1 order.
    JdbcQueryHelper q = new JdbcQueryHelper("SELECT pk1, users_pk1, recipient_type, status, important_ind"
                                            + " FROM notification_item_recipient WHERE notification_item_pk1 = ? ORDER BY pk1");
    List<NotificationItemRecipient> result = new ArrayList<>();
    try
    {
      q.setId(1, notificationId);
      while (q.next())
      {
        // recipient_type 'S' becomes SENDER and any other value RECEIVER; status is read with
        // valueOf and must be a Status name.
        NotificationItemRecipient r = new NotificationItemRecipient(notificationId, q.getId(2, User.DATA_TYPE),
                                                                    "S".equals(q.getString(3)) ? NotificationItemRecipient.Type.SENDER
                                                                        : NotificationItemRecipient.Type.RECEIVER,
                                                                    NotificationItemRecipient.Status.valueOf(q.getString(4)));
        r.setId(q.getId(1, NotificationItemRecipient.DATA_TYPE));
        r.setImportant("Y".equals(q.getString(5)));
        result.add(r);
      }
      return result;
    }
    finally
    {
      q.close();
    }
  }

  @Override
  public void addNotification(NotificationItemComposite composite)
  {
    NotificationItem item = composite.getNotificationItem();
    SourceId sourceId = item.getSourceIdentifier();
    // The true flag goes with getGeneratedKey below, which reads the new pk1 back into the item so
    // recipient rows can refer to it.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "INSERT INTO notification_item (crsmain_pk1, title, owner_users_pk1, parent_id, source_id, source_type, event_type,"
        + " course_contents_pk1, parent_content_pk1, date_added, start_date, due_date, end_date, important_ind,"
        + " can_replace_ind, override_settings_ind, item_type, default_sender_status, default_receiver_status, uuid,"
        + " data_pending_ind) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", true);
    // Twenty-one parameters, bound in the order of the column list; reordering either list shifts
    // every value.
    int i = 1;
    q.setId(i++, item.getCourseId());
    q.setString(i++, item.getTitle());
    q.setId(i++, item.getOwnerUserId());
    // The parent is stored as "[data type name]:[external id]" when its Id has a data type, else
    // as the raw parent string.
    q.setString(i++, parentString(sourceId));
    q.setString(i++, item.getSourceId());
    q.setString(i++, item.getSourceType());
    q.setString(i++, item.getEventType());
    q.setId(i++, item.getCourseContentId());
    q.setId(i++, item.getParentContentId());
    setCalendar(q, i++, item.getDateAdded());
    setCalendar(q, i++, item.getStartDate());
    setCalendar(q, i++, item.getDueDate());
    setCalendar(q, i++, item.getEndDate());
    q.setYesNo(i++, item.isImportant());
    q.setYesNo(i++, item.getCanReplace());
    q.setYesNo(i++, item.getOverrideSettings());
    q.setString(i++, item.getType() == null ? null : item.getType().name());
    q.setString(i++, item.getDefaultSenderStatus() == null ? null : item.getDefaultSenderStatus().name());
    q.setString(i++, item.getDefaultReceiverStatus() == null ? null : item.getDefaultReceiverStatus().name());
    q.setString(i++, composite.getUUID());
    // data_pending_ind records whether actors are still to be added; addPendingData sets it back
    // to 'N' when it finishes.
    q.setYesNo(i, composite.getAddActors());
    try
    {
      q.executeUpdate();
    }
    catch (PersistenceRuntimeException e)
    {
      throw new DiscoveryException("Unable to store the notification of " + sourceId, e);
    }
    item.setId(q.getGeneratedKey(NotificationItem.DATA_TYPE));
  }

  /**
   * A null date is bound as a typed SQL NULL TIMESTAMP.
   */
  private static void setCalendar(JdbcQueryHelper q, int index, Calendar value)
  {
    if (value == null)
    {
      q.setNull(index, Types.TIMESTAMP);
    }
    else
    {
      q.setCalendar(index, value);
    }
  }

  /**
   * Returns null for a null source id. A parent Id with a data type that passes Id.isValid is
   * written as "[data type name]:[external id]"; otherwise the source id's own parent string is
   * used, which may itself be null.
   */
  private static String parentString(SourceId sourceId)
  {
    if (sourceId == null)
    {
      return null;
    }
    Id parent = sourceId.getParentId();
    return (parent != null && parent.getDataType() != null && Id.isValid(parent)) ? BaseSourceId.getIdAndDataType(parent)
        : sourceId.getParentIdString();
  }

  @Override
  public void updateNotification(NotificationItem item)
  {
    // Course, parent, source id and type, date_added, item type, default statuses and uuid are not
    // touched, so they keep their inserted values. dtmodified is set by the database clock, and
    // item.getId() must be set for any row to match.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "UPDATE notification_item SET title = ?, owner_users_pk1 = ?, event_type = ?, course_contents_pk1 = ?,"
        + " parent_content_pk1 = ?, start_date = ?, due_date = ?, end_date = ?, important_ind = ?, can_replace_ind = ?,"
        + " override_settings_ind = ?, dtmodified = now() WHERE pk1 = ?");
    int i = 1;
    q.setString(i++, item.getTitle());
    q.setId(i++, item.getOwnerUserId());
    q.setString(i++, item.getEventType());
    q.setId(i++, item.getCourseContentId());
    q.setId(i++, item.getParentContentId());
    setCalendar(q, i++, item.getStartDate());
    setCalendar(q, i++, item.getDueDate());
    setCalendar(q, i++, item.getEndDate());
    q.setYesNo(i++, item.isImportant());
    q.setYesNo(i++, item.getCanReplace());
    q.setYesNo(i++, item.getOverrideSettings());
    q.setId(i, item.getId());
    q.executeUpdate();
  }

  @Override
  public void updateTitleByContentId(String title, Id contentId)
  {
    // Retitles every notification on the content, whatever its source type.
    JdbcQueryHelper q = new JdbcQueryHelper("UPDATE notification_item SET title = ?, dtmodified = now() WHERE course_contents_pk1 = ?");
    q.setString(1, title);
    q.setId(2, contentId);
    q.executeUpdate();
  }

  @Override
  public void updateCourseContentId(Id oldContentId, Id newContentId, String newSourceType, String eventUrl, String title)
  {
    // The notifications of the old item now point at the new one; its source id follows the new
    // content id. eventUrl is where the new item is shown; the notification's link is built from the
    // source id, so only the ids, type and title change.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "UPDATE notification_item SET course_contents_pk1 = ?, source_id = replace(source_id, ?, ?),"
        + " source_type = COALESCE(?, source_type), title = COALESCE(?, title), dtmodified = now()"
        + " WHERE course_contents_pk1 = ?");
    q.setId(1, newContentId);
    q.setString(2, oldContentId.toExternalString());
    q.setString(3, newContentId.toExternalString());
    q.setString(4, newSourceType);
    q.setString(5, title);
    q.setId(6, oldContentId);
    q.executeUpdate();
  }

  // ------------------------------------------------------------------ recipients

  @Override
  public void updateStatus(Id notificationId, NotificationItemRecipient.Status status, boolean includeSenders)
  {
    // Receivers are always included; includeSenders decides about senders.
    resetRecipientStatuses(notificationId, status, includeSenders, true);
  }

  @Override
  public void resetRecipientStatuses(Id notificationId, NotificationItemRecipient.Status status, boolean includeSenders,
                                     boolean includeReceivers)
  {
    // With both flags false there is nothing to update, and no statement runs.
    if (!includeSenders && !includeReceivers)
    {
      return;
    }
    // The IN list is built from fixed literals only. Example: senders only gives ('S'), both give
    // ('S', 'R').
    String types = includeSenders && includeReceivers ? "('S', 'R')" : includeSenders ? "('S')" : "('R')";
    JdbcQueryHelper q = new JdbcQueryHelper("UPDATE notification_item_recipient SET status = ? WHERE notification_item_pk1 = ?"
                                            + " AND recipient_type IN " + types);
    q.setString(1, status.name());
    q.setId(2, notificationId);
    q.executeUpdate();
  }

  @Override
  public void addActors(NotificationActors actors, NotificationItemRecipient.Status status, NotificationItem item,
                        NotificationItemRecipient.Type type, String uuid)
  {
    // Null actors make the call a no-op, the uuid update included.
    if (actors == null)
    {
      return;
    }
    Map<Id, NotificationItemRecipient.Status> users = resolveActors(actors, item.getCourseId(), status);
    for (Map.Entry<Id, NotificationItemRecipient.Status> e : users.entrySet())
    {
      // resend is false, so a user who is already a recipient keeps their row and status.
      upsertRecipient(item, e.getKey(), type, e.getValue(), false);
    }
    if (uuid != null)
    {
      // The uuid tags the item so that loadCourseIdsByUUID can find it and clearUUID can release
      // it later.
      JdbcQueryHelper q = new JdbcQueryHelper("UPDATE notification_item SET uuid = ? WHERE pk1 = ?");
      q.setString(1, uuid);
      q.setId(2, item.getId());
      q.executeUpdate();
    }
  }

  @Override
  public void addPendingData(NotificationItemComposite composite)
  {
    // Existing recipients keep their status.
    addPendingData(composite, false);
  }

  @Override
  public void addPendingData(NotificationItemComposite composite, boolean resendIfRecipientExists)
  {
    NotificationItem item = composite.getNotificationItem();
    NotificationItemRecipient.Status override = composite.getStatusOverride();
    // A composite without sender or receiver actors yields an empty map, not a lookup.
    Map<Id, NotificationItemRecipient.Status> senders = composite.getSenders() == null ? new HashMap<>()
        : resolveActors(composite.getSenders(), item.getCourseId(), override);
    Map<Id, NotificationItemRecipient.Status> receivers = composite.getReceivers() == null ? new HashMap<>()
        : resolveActors(composite.getReceivers(), item.getCourseId(), override);
    DiscoverableItem.RecipientDeletionPolicy policy = composite.getRecipientDeletionPolicy();
    // REPLACE_ALL prunes receivers and senders, an empty new set removing all of that type.
    // REPLACE_RELATED prunes receivers only, and only when receiver actors were given, so without
    // them existing receivers stay. Pruning runs before the upserts so that kept users are never
    // deleted and re-added.
    if (policy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_ALL
        || (policy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_RELATED && composite.getReceivers() != null))
    {
      deleteRecipientsNotIn(item.getId(), "R", receivers.keySet());
      if (policy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_ALL)
      {
        deleteRecipientsNotIn(item.getId(), "S", senders.keySet());
      }
    }
    for (Map.Entry<Id, NotificationItemRecipient.Status> e : senders.entrySet())
    {
      upsertRecipient(item, e.getKey(), NotificationItemRecipient.Type.SENDER, e.getValue(), resendIfRecipientExists);
    }
    for (Map.Entry<Id, NotificationItemRecipient.Status> e : receivers.entrySet())
    {
      upsertRecipient(item, e.getKey(), NotificationItemRecipient.Type.RECEIVER, e.getValue(), resendIfRecipientExists);
    }
    // Cleared last: if any step above throws, the item stays marked pending.
    JdbcQueryHelper q = new JdbcQueryHelper("UPDATE notification_item SET data_pending_ind = 'N' WHERE pk1 = ?");
    q.setId(1, item.getId());
    q.executeUpdate();
  }

  /**
   * Loads all recipients of the notification and deletes, one by one by pk1, those of the given
   * type ("S" or "R") whose user is not in keep. An empty keep set removes every recipient of that
   * type.
   */
  private void deleteRecipientsNotIn(Id notificationId, String type, Set<Id> keep)
  {
    for (NotificationItemRecipient r : getNotificationRecipients(notificationId))
    {
      if (type.equals(r.getType() == NotificationItemRecipient.Type.SENDER ? "S" : "R") && !keep.contains(r.getUserId()))
      {
        JdbcQueryHelper q = new JdbcQueryHelper("DELETE FROM notification_item_recipient WHERE pk1 = ?");
        q.setId(1, r.getId());
        q.executeUpdate();
      }
    }
  }

  /**
   * Adds the user as sender or receiver; a user already there keeps the row, which is set back to
   * the new status only when asked to resend.
   */
  private void upsertRecipient(NotificationItem item, Id userId, NotificationItemRecipient.Type type,
                               NotificationItemRecipient.Status status, boolean resend)
  {
    String code = type == NotificationItemRecipient.Type.SENDER ? "S" : "R";
    // ON CONFLICT needs a unique constraint on (notification_item_pk1, users_pk1, recipient_type).
    // One user can be sender and receiver at once as two rows. important_ind is copied from the
    // item only on insert, and on resend only the status changes.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "INSERT INTO notification_item_recipient (notification_item_pk1, users_pk1, recipient_type, status, important_ind)"
        + " VALUES (?, ?, ?, ?, ?) ON CONFLICT (notification_item_pk1, users_pk1, recipient_type) DO "
        + (resend ? "UPDATE SET status = EXCLUDED.status" : "NOTHING"));
    q.setId(1, item.getId());
    q.setId(2, userId);
    q.setString(3, code);
    q.setString(4, status.name());
    q.setYesNo(5, item.isImportant());
    q.executeUpdate();
  }

  /**
   * @return the users the actors stand for in the course, with the status each starts with (the
   *         override when given, else the actors' initial status)
   */
  private Map<Id, NotificationItemRecipient.Status> resolveActors(NotificationActors actors, Id courseId,
                                                                  NotificationItemRecipient.Status override)
  {
    // Every resolved user starts with the same status: the override when given, else the actors'
    // initial status.
    NotificationItemRecipient.Status status = override != null ? override : actors.getInitialStatus();
    // Insertion-ordered; a user reached through several routes (user, group user, group, role)
    // ends up as one entry.
    Map<Id, NotificationItemRecipient.Status> users = new LinkedHashMap<>();
    // Anonymous actors stand for nobody, whatever users, groups or entitlements they also hold.
    if (actors.isAnonymous())
    {
      return users;
    }
    if (actors.hasUsers())
    {
      for (Id userId : actors.getUsers())
      {
        users.put(userId, status);
      }
    }
    if (actors.hasGroupUsers())
    {
      for (NotificationGroupUser gu : actors.getGroupUsers())
      {
        users.put(gu.getUserId(), status);
      }
    }
    if (actors.hasGroups())
    {
      for (Id groupId : actors.getGroups())
      {
        // Members of the group, joined through course_users and kept only where row_status is 0.
        JdbcQueryHelper q = new JdbcQueryHelper("SELECT cu.users_pk1 FROM group_users gu JOIN course_users cu ON cu.pk1 = gu.course_users_pk1"
                                                + " WHERE gu.groups_pk1 = ? AND cu.row_status = 0");
        q.setId(1, groupId);
        forEachUser(q, id -> users.put(id, status));
      }
    }
    // Roles are resolved only against a valid course; without one, entitlements add nobody.
    if (actors.hasEntitlements() && Id.isValid(courseId))
    {
      Set<String> roles = new LinkedHashSet<>();
      for (CourseMembership.Role role : actors.getAllCourseRolesWithEntitlements())
      {
        roles.add(role.getIdentifier());
      }
      if (!roles.isEmpty())
      {
        StringBuilder in = new StringBuilder();
        // One placeholder per distinct role. Example: three roles give "?, ?, ?", bound from
        // parameter 2 after the course id.
        for (int i = 0; i < roles.size(); i++)
        {
          in.append(i == 0 ? "?" : ", ?");
        }
        JdbcQueryHelper q = new JdbcQueryHelper("SELECT users_pk1 FROM course_users WHERE crsmain_pk1 = ? AND row_status = 0"
                                                + " AND role IN (" + in + ")");
        q.setId(1, courseId);
        int i = 2;
        for (String role : roles)
        {
          q.setString(i++, role);
        }
        forEachUser(q, id -> users.put(id, status));
      }
    }
    return users;
  }

  /**
   * Passes the id in column 1 of each row to the action and closes the query even if the action
   * throws.
   */
  private static void forEachUser(JdbcQueryHelper q, Consumer<Id> action)
  {
    try
    {
      while (q.next())
      {
        action.accept(q.getId(1, User.DATA_TYPE));
      }
    }
    finally
    {
      q.close();
    }
  }

  @Override
  public void hardDeleteRecipients(SourceId sourceId, Set<Id> recipientUserIds)
  {
    // No importance or type filter is applied, so both the sender and receiver rows of each user
    // go. An empty set does nothing.
    for (Id userId : recipientUserIds)
    {
      deleteRecipients(sourceId, userId, null, null);
    }
  }

  @Override
  public void hardDeleteCourseRecipient(Id courseId, Id userId)
  {
    // Removes the user as sender and as receiver from every notification of the course.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "DELETE FROM notification_item_recipient WHERE users_pk1 = ? AND notification_item_pk1 IN"
        + " (SELECT pk1 FROM notification_item WHERE crsmain_pk1 = ?)");
    q.setId(1, userId);
    q.setId(2, courseId);
    q.executeUpdate();
  }

  @Override
  public void deleteOverridenRecipients(SourceId sourceId, Set<Id> senderUserIds, Set<Id> receiverUserIds,
                                        DiscoverableItem.RecipientDeletionPolicy policy)
  {
    // Recipients replaced by the new actors: with REPLACE_ALL everyone not among the new senders and
    // receivers, with REPLACE_RELATED the receivers not among the new receivers, with NONE nobody.
    if (policy == null || policy == DiscoverableItem.RecipientDeletionPolicy.NONE)
    {
      return;
    }
    // Deleted notifications count too. Without a stored notification there is nothing to prune.
    NotificationItem item = getNotification(sourceId, true);
    if (item == null)
    {
      return;
    }
    // Unlike addPendingData, REPLACE_RELATED prunes receivers here even when no receiver set is
    // given; a null set counts as empty and removes every receiver.
    deleteRecipientsNotIn(item.getId(), "R", receiverUserIds == null ? new HashSet<>() : receiverUserIds);
    if (policy == DiscoverableItem.RecipientDeletionPolicy.REPLACE_ALL)
    {
      deleteRecipientsNotIn(item.getId(), "S", senderUserIds == null ? new HashSet<>() : senderUserIds);
    }
  }

  @Override
  public void removeRecipientsBySourceIdAndUserId(SourceId sourceId, Id userId, Boolean isNotificationImportant)
  {
    // A null importance means both important and other rows are removed, of either recipient type.
    deleteRecipients(sourceId, userId, isNotificationImportant, null);
  }

  @Override
  public void removeRecipientsByParentIdSourceTypeAndUserId(String parentId, String sourceType, Id userId,
                                                            boolean isNotificationImportant)
  {
    // The importance filter always applies here. The parent is matched in both forms, across every
    // event type of the source type.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "DELETE FROM notification_item_recipient WHERE users_pk1 = ? AND important_ind = ? AND notification_item_pk1 IN"
        + " (SELECT pk1 FROM notification_item WHERE " + PARENT_MATCH + " AND source_type = ?)");
    q.setId(1, userId);
    q.setYesNo(2, isNotificationImportant);
    q.setString(3, parentId);
    q.setString(4, BaseSourceId.getPk1ExternalString(parentId));
    q.setString(5, sourceType);
    q.executeUpdate();
  }

  private void deleteRecipients(SourceId sourceId, Id userId, Boolean important, String type)
  {
    String source = sourceId.getSourceIdString();
    // Each optional filter adds its clause and its binding in the same order, so the parameter
    // positions stay aligned.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "DELETE FROM notification_item_recipient WHERE users_pk1 = ?" + (important == null ? "" : " AND important_ind = ?")
        + (type == null ? "" : " AND recipient_type = ?") + " AND notification_item_pk1 IN (SELECT pk1 FROM notification_item WHERE "
        + SOURCE_MATCH + " AND source_type = ? AND event_type = ?)");
    int i = 1;
    q.setId(i++, userId);
    if (important != null)
    {
      q.setYesNo(i++, important);
    }
    if (type != null)
    {
      q.setString(i++, type);
    }
    q.setString(i++, source);
    q.setString(i++, BaseSourceId.getPk1ExternalString(source));
    q.setString(i++, sourceId.getSourceType());
    q.setString(i, sourceId.getEventType());
    q.executeUpdate();
  }

  // ------------------------------------------------------------------ removal

  @Override
  public void removeNotification(SourceId sourceId, boolean allEventTypes)
  {
    String source = sourceId.getSourceIdString();
    if (allEventTypes)
    {
      // Without an event type, every event of the source is removed.
      deleteItems(SOURCE_MATCH + " AND source_type = ?", source, external(source), sourceId.getSourceType());
    }
    else
    {
      deleteItems(SOURCE_MATCH + " AND source_type = ? AND event_type = ?", source, external(source),
                  sourceId.getSourceType(), sourceId.getEventType());
    }
  }

  @Override
  public void removeAllNotifications(String forParentId, String sourceType)
  {
    // The notifications of the parent itself and of everything under it.
    deleteItems("source_type = ? AND (" + PARENT_MATCH + " OR " + SOURCE_MATCH + ")", sourceType, forParentId,
                external(forParentId), forParentId, external(forParentId));
  }

  @Override
  public void removeByParentAndSourceType(String parentId, String sourceType)
  {
    // Matches the parent in its full and external forms, across every event type.
    deleteItems(PARENT_MATCH + " AND source_type = ?", parentId, external(parentId), sourceType);
  }

  @Override
  public void removeByParentAndSourceType(Set<Id> parentIds, String sourceType)
  {
    for (Id parentId : parentIds)
    {
      // Each Id is turned into its "[data type name]:[external id]" string; external() then
      // derives the bare form, so rows stored either way match.
      removeByParentAndSourceType(BaseSourceId.getIdAndDataType(parentId), sourceType);
    }
  }

  @Override
  public void removeByParentPk1AndSourcePk1(String parentId, String sourceId)
  {
    // Both the parent and the source must match, each in either form.
    deleteItems(PARENT_MATCH + " AND " + SOURCE_MATCH, parentId, external(parentId), sourceId, external(sourceId));
  }

  @Override
  public void removeBySourceAndSourceType(Set<Id> sourceIds, String sourceType)
  {
    for (Id sourceId : sourceIds)
    {
      removeBySourcePk1AndSourceType(BaseSourceId.getIdAndDataType(sourceId), sourceType);
    }
  }

  @Override
  public void removeBySourcePk1AndSourceType(String sourceId, String sourceType)
  {
    // Matches the source in both forms, across every event type.
    deleteItems(SOURCE_MATCH + " AND source_type = ?", sourceId, external(sourceId), sourceType);
  }

  @Override
  public void removeBySourcePk1AndSourceTypeAndOwnerId(String sourceId, String sourceType, Id ownerId)
  {
    // ownerId is an Id, so deleteItems binds it with setId.
    deleteItems(SOURCE_MATCH + " AND source_type = ? AND owner_users_pk1 = ?", sourceId, external(sourceId), sourceType,
                ownerId);
  }

  @Override
  public void removeByParentAndSourceTypeAndEventType(String parentId, String sourceType, String eventType)
  {
    // Matches the parent in both forms, for one source and event type.
    deleteItems(PARENT_MATCH + " AND source_type = ? AND event_type = ?", parentId, external(parentId), sourceType,
                eventType);
  }

  /** @return the external id part of a source or parent id string (the string itself without a data type) */
  private static String external(String idString)
  {
    // Null stays null, so the second placeholder then binds null.
    return idString == null ? null : BaseSourceId.getPk1ExternalString(idString);
  }

  /**
   * Deletes the notifications (their recipients go with them) that match the condition, whose
   * parameters are strings and ids.
   */
  private static void deleteItems(String where, Object... params)
  {
    // The number of params must equal the number of placeholders in where. Ids are bound with
    // setId and everything else is cast to String, so a parameter of another type throws
    // ClassCastException; null is bound as a null string.
    JdbcQueryHelper q = new JdbcQueryHelper("DELETE FROM notification_item WHERE " + where);
    for (int i = 0; i < params.length; i++)
    {
      if (params[i] instanceof Id)
      {
        q.setId(i + 1, (Id) params[i]);
      }
      else
      {
        q.setString(i + 1, (String) params[i]);
      }
    }
    q.executeUpdate();
  }

  // ------------------------------------------------------------------ blitz

  @Override
  public Map<String, Map<String, SourceId>> loadSourceIdsForFirstLevelNotificationsByCourseId(Id courseId)
  {
    // Only top-level notifications (parent_id NULL) that are not deleted.
    JdbcQueryHelper q = new JdbcQueryHelper("SELECT parent_id, source_id, source_type, event_type FROM notification_item"
                                            + " WHERE crsmain_pk1 = ? AND parent_id IS NULL AND deleted_ind = 'N'");
    Map<String, Map<String, SourceId>> result = new HashMap<>();
    try
    {
      q.setId(1, courseId);
      while (q.next())
      {
        SourceId sourceId = new SourceId(q.getString(1), q.getString(2), q.getString(3), q.getString(4));
        // Grouped by source type, then keyed by source id string; a later row with the same key
        // replaces the earlier one.
        result.computeIfAbsent(sourceId.getSourceType(), k -> new HashMap<>()).put(sourceId.getSourceIdString(), sourceId);
      }
      return result;
    }
    finally
    {
      q.close();
    }
  }

  @Override
  public void deltaEnrollmentBlitz(Id courseId, String uuid, NotificationItemRecipient.Status status)
  {
    // Every current member of the course receives the course's notifications it does not have yet.
    JdbcQueryHelper q = new JdbcQueryHelper(
        "INSERT INTO notification_item_recipient (notification_item_pk1, users_pk1, recipient_type, status, important_ind)"
        + " SELECT i.pk1, cu.users_pk1, 'R', ?, i.important_ind FROM notification_item i"
        + " JOIN course_users cu ON cu.crsmain_pk1 = i.crsmain_pk1 AND cu.row_status = 0"
        + " WHERE i.crsmain_pk1 = ? AND i.deleted_ind = 'N'"
        + " ON CONFLICT (notification_item_pk1, users_pk1, recipient_type) DO NOTHING");
    q.setString(1, status.name());
    q.setId(2, courseId);
    q.executeUpdate();
    if (uuid != null)
    {
      // Tags all of the course's undeleted notifications, not only those that gained recipients.
      JdbcQueryHelper u = new JdbcQueryHelper("UPDATE notification_item SET uuid = ? WHERE crsmain_pk1 = ? AND deleted_ind = 'N'");
      u.setString(1, uuid);
      u.setId(2, courseId);
      u.executeUpdate();
    }
  }

  @Override
  public void clearUUID(String uuid)
  {
    // Releases every notification tagged with the uuid.
    JdbcQueryHelper q = new JdbcQueryHelper("UPDATE notification_item SET uuid = NULL WHERE uuid = ?");
    q.setString(1, uuid);
    q.executeUpdate();
  }

  /**
   * @return the course ids of the notifications a blitz task touched
   */
  List<Id> loadCourseIdsByUUID(String uuid)
  {
    // Distinct courses, skipping notifications without one; empty when nothing carries the uuid.
    JdbcQueryHelper q = new JdbcQueryHelper("SELECT DISTINCT crsmain_pk1 FROM notification_item WHERE uuid = ? AND crsmain_pk1 IS NOT NULL");
    List<Id> result = new ArrayList<>();
    try
    {
      q.setString(1, uuid);
      while (q.next())
      {
        result.add(q.getId(1, Course.DATA_TYPE));
      }
      return result;
    }
    finally
    {
      q.close();
    }
  }

  // ------------------------------------------------------------------ notification dashboard

  private static final String RECIPIENT_COLUMNS = "r.pk1, r.notification_item_pk1, r.users_pk1, r.recipient_type, r.status, r.important_ind";

  /** Reads RECIPIENT_COLUMNS starting at the column. */
  private static NotificationItemRecipient readRecipient(JdbcQueryHelper q, int first)
  {
    // Offsets from first: 0 recipient pk1, 1 notification pk1, 2 user, 3 type ('S' is sender,
    // anything else receiver), 4 status, 5 important. getUserNotifications passes 21, after the 20
    // item columns.
    NotificationItemRecipient r = new NotificationItemRecipient(q.getId(first + 1, NotificationItem.DATA_TYPE),
                                                                q.getId(first + 2, User.DATA_TYPE),
                                                                "S".equals(q.getString(first + 3)) ? NotificationItemRecipient.Type.SENDER
                                                                    : NotificationItemRecipient.Type.RECEIVER,
                                                                NotificationItemRecipient.Status.valueOf(q.getString(first + 4)));
    r.setId(q.getId(first, NotificationItemRecipient.DATA_TYPE));
    r.setImportant("Y".equals(q.getString(first + 5)));
    return r;
  }

  @Override
  public blackboard.platform.nautilus.service.UserNotificationsParcel getUserNotifications(Id userId, Id courseId, Id groupId,
                                                                                          List<blackboard.platform.nautilus.internal.NautilusEventType> eventTypes,
                                                                                          boolean markSeen, boolean includeSent,
                                                                                          boolean limitLoad)
  {
    // One moment is used both for the date window and as the read time in the returned parcel.
    java.util.Date readAt = new java.util.Date();
    // The course filter comes from the course id, else from the group's course; with neither,
    // notifications from all courses are loaded.
    Id viewCourseId = Id.isValid(courseId) ? courseId : null;
    if (viewCourseId == null && groupId != null)
    {
      try
      {
        viewCourseId = blackboard.persist.course.impl.GroupDAO.get().loadById(groupId).getCourseId();
      }
      catch (PersistenceException e)
      {
        throw new PersistenceRuntimeException(e);
      }
    }
    // Puts "i." at the start and after each ", ". Example: "pk1, crsmain_pk1" becomes "i.pk1,
    // i.crsmain_pk1".
    String columns = ITEM_COLUMNS.replaceAll("(^|, )", "$1i.");
    // Only undeleted items with the user as recipient, whose start date is not after now and end
    // date not before now; a NULL date leaves that side open.
    StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(", ").append(RECIPIENT_COLUMNS)
        .append(" FROM notification_item i JOIN notification_item_recipient r ON r.notification_item_pk1 = i.pk1")
        .append(" WHERE r.users_pk1 = ? AND i.deleted_ind = 'N'")
        .append(" AND (i.start_date IS NULL OR i.start_date <= ?) AND (i.end_date IS NULL OR i.end_date >= ?)");
    // Without includeSent, the user's rows as sender are left out.
    if (!includeSent)
    {
      sql.append(" AND r.recipient_type = 'R'");
    }
    if (viewCourseId != null)
    {
      sql.append(" AND i.crsmain_pk1 = ?");
    }
    // Newest first, with undated rows last and pk1 breaking ties.
    sql.append(" ORDER BY i.date_added DESC NULLS LAST, i.pk1 DESC");
    List<blackboard.platform.nautilus.internal.ExtendedNotificationItem> items = new ArrayList<>();
    JdbcQueryHelper q = new JdbcQueryHelper(sql.toString());
    try
    {
      Calendar now = Calendar.getInstance();
      now.setTime(readAt);
      q.setId(1, userId);
      q.setCalendar(2, now);
      q.setCalendar(3, now);
      if (viewCourseId != null)
      {
        q.setId(4, viewCourseId);
      }
      // Counts the item columns, 20, so the recipient columns start at 21.
      int itemColumns = ITEM_COLUMNS.split(",").length;
      // The limit counts only kept items: rows dropped by the event-type filter below do not use
      // it up, and reading stops once LIMITED_LOAD_SIZE items are kept.
      while (q.next() && !(limitLoad && items.size() >= LIMITED_LOAD_SIZE))
      {
        blackboard.platform.nautilus.internal.ExtendedNotificationItem item =
            readItem(q, new blackboard.platform.nautilus.internal.ExtendedNotificationItem());
        if (!isOfEventTypes(item, eventTypes))
        {
          continue;
        }
        item.setRecipient(readRecipient(q, itemColumns + 1));
        items.add(item);
      }
    }
    finally
    {
      q.close();
    }
    // Only with markSeen is the loaded list put into NautilusCache under the user id.
    if (markSeen)
    {
      NautilusCache.getInstance().put(userId, items);
    }
    return new blackboard.platform.nautilus.service.UserNotificationsParcel(items, readAt);
  }

  private static boolean isOfEventTypes(NotificationItem item, List<blackboard.platform.nautilus.internal.NautilusEventType> eventTypes)
  {
    // A null or empty list filters nothing.
    if (eventTypes == null || eventTypes.isEmpty())
    {
      return true;
    }
    for (blackboard.platform.nautilus.internal.NautilusEventType type : eventTypes)
    {
      if (type.matches(item.getSourceType(), item.getEventType()))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<Map<String, String>> removeRecipientsGetFailures(List<Id> notificationIds, Id userId) throws PersistenceException
  {
    List<Map<String, String>> failures = new ArrayList<>();
    for (Id notificationId : notificationIds)
    {
      // Deletes the user's rows of either recipient type, one notification at a time.
      JdbcQueryHelper q = new JdbcQueryHelper("DELETE FROM notification_item_recipient WHERE notification_item_pk1 = ? AND users_pk1 = ?");
      q.setId(1, notificationId);
      q.setId(2, userId);
      // A delete that affects no row becomes a failure entry holding the notification's external
      // id and a message; a notification that does exist is deleted without a failure entry.
      if (q.executeUpdate() == 0)
      {
        Map<String, String> failure = new HashMap<>();
        failure.put("id", notificationId.toExternalString());
        failure.put("error", "The user is no recipient of the notification");
        failures.add(failure);
      }
    }
    return failures;
  }

  @Override
  public NotificationItem getNotification(Id notificationId)
  {
    // Deleted notifications give null here, unlike getNotification(SourceId, true).
    JdbcQueryHelper q = new JdbcQueryHelper("SELECT " + ITEM_COLUMNS + " FROM notification_item WHERE pk1 = ? AND deleted_ind = 'N'");
    try
    {
      q.setId(1, notificationId);
      return q.next() ? readItem(q) : null;
    }
    finally
    {
      q.close();
    }
  }

  @Override
  public NotificationItemRecipient getNotificationRecipient(Id recipientId)
  {
    JdbcQueryHelper q = new JdbcQueryHelper("SELECT " + RECIPIENT_COLUMNS + " FROM notification_item_recipient r WHERE r.pk1 = ?");
    try
    {
      q.setId(1, recipientId);
      // RECIPIENT_COLUMNS start at column 1, aliased as r.
      return q.next() ? readRecipient(q, 1) : null;
    }
    finally
    {
      q.close();
    }
  }

  @Override
  public void removeRecipient(Id recipientId)
  {
    // Deletes by recipient pk1, whatever the row's type.
    JdbcQueryHelper q = new JdbcQueryHelper("DELETE FROM notification_item_recipient WHERE pk1 = ?");
    q.setId(1, recipientId);
    q.executeUpdate();
  }

  @Override
  public List<NotificationItemRecipient> getNotificationRecipients(Id[] notificationIds, NotificationItemRecipient.Type type)
  {
    List<NotificationItemRecipient> result = new ArrayList<>();
    // One query per notification id; results are concatenated in argument order, each part in pk1
    // order. An empty array gives an empty list.
    for (Id notificationId : notificationIds)
    {
      JdbcQueryHelper q = new JdbcQueryHelper("SELECT " + RECIPIENT_COLUMNS + " FROM notification_item_recipient r"
                                              + " WHERE r.notification_item_pk1 = ? AND r.recipient_type = ? ORDER BY r.pk1");
      try
      {
        q.setId(1, notificationId);
        q.setString(2, type == NotificationItemRecipient.Type.SENDER ? "S" : "R");
        while (q.next())
        {
          result.add(readRecipient(q, 1));
        }
      }
      finally
      {
        q.close();
      }
    }
    return result;
  }
}
