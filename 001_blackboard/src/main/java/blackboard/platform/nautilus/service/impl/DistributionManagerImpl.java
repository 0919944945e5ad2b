/*
 * Sends a ready notification to its receivers through distributors, and mails the summaries of a
 * blitz. The distributor map is built lazily from the nautilus properties and cached, and both
 * postReadyNotifications and isDistributorAvailable read it through getDistributors. For each
 * receiver, wantsNotification combines the user's opt-out row, the course's method setting and,
 * for e-mail, the user's delivery setting; buildInfo then fills in the data the message shows. The
 * receivers are marked NOTIFIED after the distributor loop, whatever the distributors did.
 * postBlitzEmail sends one summary per user and course of a blitz task.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.base.InitializationException;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.CorePlatformService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.nautilus.DigestInfo;
import blackboard.platform.nautilus.DiscoverableModule;
import blackboard.platform.nautilus.DistributionException;
import blackboard.platform.nautilus.Distributor;
import blackboard.platform.nautilus.SimpleMessage;
import blackboard.platform.nautilus.internal.DistributionMessage;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationDistributionInfo;
import blackboard.platform.nautilus.internal.NotificationGeneralSetting;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.internal.NotificationItemRecipient;
import blackboard.platform.nautilus.internal.NotificationMethodSetting;
import blackboard.platform.nautilus.service.DiscoverableModuleFactory;
import blackboard.platform.nautilus.service.DistributionManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManager;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Hands notifications to their distributors. The distributors are named in nautilus-config.properties
 * as nautilus.distributor.&lt;key&gt;=&lt;class&gt; (EM for e-mail, TM for SMS). A notification goes to
 * each receiver still UNPROCESSED through every distributor that is switched on, that the receiver
 * has not switched off and whose method is on for the receiver in the course; e-mail only when the
 * receiver gets e-mails one by one (a digest collects the others). Receivers handed over are then
 * NOTIFIED.
 */
public class DistributionManagerImpl implements DistributionManager, CorePlatformService
{
  /** Prefix of the properties naming the distributors. */
  public static final String DISTRIBUTOR_PREFIX = "nautilus.distributor.";

  /**
   * Key of the e-mail distributor: e-mail alone also depends on the user's delivery setting, and
   * only it is checked for blitz summaries.
   */
  private static final String EMAIL_KEY = "EM";

  /**
   * Null until getDistributors first builds the map. Volatile, so a map built on one thread is
   * seen whole by the others; two threads arriving together may each build one, and either is then
   * used.
   */
  private volatile Map<String, Distributor> _distributors;

  @Override
  public Class<?> getServiceInterface()
  {
    return DistributionManager.class;
  }

  @Override
  public void serviceInit(ConfigurationService config)
  {
    // The distributors are made on first use: they need services that start after this one.
  }

  /**
   * @return the distributors of nautilus-config.properties by key, in key order; one whose class
   *         cannot be made is left out and logged
   */
  Map<String, Distributor> getDistributors()
  {
    // Reads the field once, so the null check and the value returned are the same map.
    Map<String, Distributor> result = _distributors;
    if (result == null)
    {
      result = new LinkedHashMap<>();
      Properties props;
      try
      {
        props = NautilusToolbox.getNautilusProperties();
      }
      catch (InitializationException e)
      {
        NautilusToolbox.logError("Unable to read nautilus-config.properties", e);
        // Returns an empty map without caching it, so the next call tries to read the properties
        // again.
        return result;
      }
      // The names are sorted so that the map's order, and with it the order in which distributors
      // post, is fixed; for example the EM entry comes before the TM entry.
      List<String> keys = new ArrayList<>(props.stringPropertyNames());
      Collections.sort(keys);
      for (String name : keys)
      {
        if (name.startsWith(DISTRIBUTOR_PREFIX))
        {
          String className = props.getProperty(name).trim();
          try
          {
            // The key is the text after the prefix, so "nautilus.distributor.EM" gives "EM", which
            // is the key that the messages map and the opt-out table use.
            result.put(name.substring(DISTRIBUTOR_PREFIX.length()),
                       (Distributor) Class.forName(className).getDeclaredConstructor().newInstance());
          }
          catch (ReflectiveOperationException | LinkageError | ClassCastException e)
          {
            NautilusToolbox.logError("Distributor " + className + " cannot be made", e);
          }
        }
      }
      _distributors = result;
    }
    return result;
  }

  @Override
  public void postReadyNotifications(NotificationItem item)
  {
    // Collects the unprocessed receivers, runs each enabled distributor with a message for the
    // event over those who want it, then marks the receivers NOTIFIED.
    InternalNotificationStoreManager store = InternalNotificationStoreManagerFactory.getInstance();
    List<Id> receivers = new ArrayList<>();
    for (NotificationItemRecipient r : store.getNotificationRecipients(item.getId()))
    {
      // Senders and receivers that are already processed are left out.
      if (r.getType() == NotificationItemRecipient.Type.RECEIVER && r.getStatus() == NotificationItemRecipient.Status.UNPROCESSED)
      {
        receivers.add(r.getUserId());
      }
    }
    // With no one to notify it returns before the status reset, which would have nothing to
    // change.
    if (receivers.isEmpty())
    {
      return;
    }
    DiscoverableModule module = DiscoverableModuleFactory.Default.getModulesMap().get(item.getSourceType());
    // The module's messages are grouped by event type, and each group is keyed by distributor key;
    // an unknown module and a missing group are handled the same way.
    Map<String, SimpleMessage> messages = (module == null) ? null : module.getAllMessageMap().get(item.getEventType());
    if (messages == null || messages.isEmpty())
    {
      NautilusToolbox.logInfo("No messages for notifications of " + item.getSourceType() + "/" + item.getEventType());
    }
    else
    {
      // Worked out once for the item, since every receiver shares its course.
      NotificationMethodSetting.ContextType context = getContextType(item.getCourseId());
      for (Map.Entry<String, Distributor> entry : getDistributors().entrySet())
      {
        // A distributor gets the item only when the event has a message under its key.
        SimpleMessage message = messages.get(entry.getKey());
        Distributor distributor = entry.getValue();
        if (message == null || !distributor.isEnabled())
        {
          continue;
        }
        List<DistributionMessage> out = new ArrayList<>();
        for (Id userId : receivers)
        {
          if (wantsNotification(store, entry.getKey(), item, context, userId))
          {
            // A fresh info for each receiver, because setUserId makes it specific to one user.
            NotificationDistributionInfo info = buildInfo(item);
            info.setUserId(userId);
            out.add(new DistributionMessage(info, message, Collections.singleton(userId)));
          }
        }
        if (!out.isEmpty())
        {
          try
          {
            distributor.postNotifications(out);
          }
          catch (DistributionException | RuntimeException e)
          {
            NautilusToolbox.logError("Distributor " + entry.getKey() + " failed to send " + item.getSourceId(), e);
          }
        }
      }
    }
    // Handed to the distributors (or nothing to send): the receivers are done with.
    store.resetRecipientStatuses(item.getId(), NotificationItemRecipient.Status.NOTIFIED, false, true);
  }

  /**
   * Checks are in this order: the distributor is on and the user has not opted out, the method is
   * on for the user in the course, and for e-mail the user takes it one by one. A user whose
   * e-mail setting is DIGEST gets false for "EM" here, and the digest task covers that user
   * instead.
   */
  private boolean wantsNotification(InternalNotificationStoreManager store, String key, NotificationItem item,
                                    NotificationMethodSetting.ContextType context, Id userId)
  {
    if (!isDistributorAvailable(key, userId))
    {
      return false;
    }
    InternalNotificationStoreManager.NotificationMethodEnabledInfo info = store
        .isNotificationMethodEnabledForCourseUser(item.getSourceType(), item.getEventType(), context, key, userId,
                                                  item.getCourseId());
    if (!info.enabled)
    {
      return false;
    }
    return !EMAIL_KEY.equals(key) || info.emailSettingValue == NotificationGeneralSetting.EmailSettingValue.INDIVIDUAL;
  }

  /**
   * @return the notification's course, owner and dates as the messages show them
   */
  private static NotificationDistributionInfo buildInfo(NotificationItem item)
  {
    NotificationDistributionInfo info = new NotificationDistributionInfo(item);
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    try
    {
      // An unset course or owner id leaves those fields empty instead of loading.
      if (Id.isValid(item.getCourseId()))
      {
        Course course = CourseDbLoader.Default.getInstance().loadById(item.getCourseId());
        info.setCourseName(course.getTitle());
        info.setCourseIdentifier(course.getCourseId());
        info.setCourseServiceLevel(course.getServiceLevelType());
      }
      if (Id.isValid(item.getOwnerUserId()))
      {
        User owner = UserDbLoader.Default.getInstance().loadById(item.getOwnerUserId());
        info.setOwner(locale.formatName(owner, BbLocale.Name.DEFAULT));
      }
    }
    catch (PersistenceException e)
    {
      NautilusToolbox.logError("Unable to load the course or owner of " + item.getSourceId(), e);
    }
    info.setStartDate(format(item.getStartDate(), locale));
    info.setEndDate(format(item.getEndDate(), locale));
    info.setDueDate(format(item.getDueDate(), locale));
    return info;
  }

  private static String format(Calendar date, BbLocale locale)
  {
    // A missing date becomes the empty string.
    return date == null ? "" : locale.formatDateTime(date.getTime(), BbLocale.Date.FULL, BbLocale.Time.LONG);
  }

  /**
   * COMMUNITY courses map to ORG; anything else, including an invalid id or a failed load, maps to
   * COURSE.
   */
  private static NotificationMethodSetting.ContextType getContextType(Id courseId)
  {
    try
    {
      if (Id.isValid(courseId)
          && CourseDbLoader.Default.getInstance().loadById(courseId).getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
      {
        return NotificationMethodSetting.ContextType.ORG;
      }
    }
    catch (PersistenceException e)
    {
      NautilusToolbox.logError("Unable to load course " + courseId, e);
    }
    return NotificationMethodSetting.ContextType.COURSE;
  }

  @Override
  public void postBlitzEmail(String taskId, boolean checkUserSettings)
  {
    // One summary e-mail per receiver and course: how many notifications the blitz gave them.
    String sql = "SELECT r.users_pk1 AS user_pk1, count(*) AS item_count, i.crsmain_pk1 AS course_pk1,"
                 + " c.course_name AS course_name FROM notification_item i"
                 + " JOIN notification_item_recipient r ON r.notification_item_pk1 = i.pk1 AND r.recipient_type = 'R'"
                 + " JOIN course_main c ON c.pk1 = i.crsmain_pk1"
                 + " WHERE i.uuid = ? AND i.deleted_ind = 'N' GROUP BY r.users_pk1, i.crsmain_pk1, c.course_name"
                 + " ORDER BY r.users_pk1, i.crsmain_pk1";
    NotificationDigestBatch batch;
    JdbcQueryHelper q = new JdbcQueryHelper(sql);
    try
    {
      q.setString(1, taskId);
      ResultSet rs = q.executeQuery();
      batch = new NotificationBatchHelper().createBlitzDigestBatch(rs);
    }
    catch (Exception e)
    {
      NautilusToolbox.logError("Unable to read the notifications of blitz " + taskId, e);
      return;
    }
    finally
    {
      // The query is closed before any mail goes out.
      q.close();
    }
    if (batch == null)
    {
      return;
    }
    for (Map.Entry<Id, List<DigestInfo>> entry : batch.getDigests().entrySet())
    {
      Id userId = entry.getKey();
      // When checking user settings, only the e-mail distributor's state and the user's opt-out
      // apply, not the course method settings.
      if (checkUserSettings && !isDistributorAvailable(EMAIL_KEY, userId))
      {
        continue;
      }
      for (DigestInfo digest : entry.getValue())
      {
        NotificationEmailSender.send(userId, digest);
      }
    }
  }

  @Override
  public boolean isDistributorAvailable(String distributorKey, Id userId)
  {
    Distributor distributor = getDistributors().get(distributorKey);
    // An unknown key or a disabled distributor is unavailable to every user.
    if (distributor == null || !distributor.isEnabled())
    {
      return false;
    }
    JdbcQueryHelper q = new JdbcQueryHelper("SELECT 1 FROM nautilus_distributor_optout WHERE distributor_key = ? AND users_pk1 = ?");
    try
    {
      q.setString(1, distributorKey);
      q.setId(2, userId);
      // Available exactly when the user has no opt-out row for the key.
      return !q.next();
    }
    finally
    {
      q.close();
    }
  }
}
