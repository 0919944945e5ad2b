package blackboard.platform.nautilus.service.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.nautilus.DigestInfo;
import blackboard.platform.nautilus.internal.NotificationDigestBatch;
import blackboard.platform.nautilus.internal.NotificationItem;
import blackboard.platform.nautilus.service.internal.InternalNotificationStoreManagerFactory;
import blackboard.util.singleton.SingletonTimerTask;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Daily timer task that sends each user who gets notification e-mails as a digest one e-mail
 * summing up the notifications they received since the last run (the batch helper keeps the
 * receivers whose setting is DIGEST). The time of the last run is kept in the system registry.
 */
public class NotificationDigestTask extends SingletonTimerTask
{
  private static final String LOCK_ID = "bb.nautilus.digest";
  /** System registry key of the time the last digest covered, in milliseconds. */
  static final String LAST_RUN_KEY = "nautilus.digest.last_run";
  private static final String QUERY = "nautilus/notification/digest.recipients";

  public NotificationDigestTask()
  {
    super(LOCK_ID);
  }

  @Override
  public void execute()
  {
    // The last-run time is not moved while notifications are off, so the first run after they
    // return covers the whole gap.
    if (!InternalNotificationStoreManagerFactory.getInstance().isNotificationsEnabled())
    {
      return;
    }
    // Taken before loading, so the next window starts where this run's reading began.
    Calendar now = Calendar.getInstance();
    Calendar since = Calendar.getInstance();
    String lastRun = SystemRegistryUtil.getString(LAST_RUN_KEY, null);
    if (lastRun == null)
    {
      // On the first run, the window is the past day; a run at 08:00 covers from 08:00 the day
      // before.
      since.add(Calendar.DAY_OF_MONTH, -1);
    }
    else
    {
      since.setTimeInMillis(Long.parseLong(lastRun));
    }
    try
    {
      NotificationDigestBatch batch = loadDigests(since);
      if (batch != null)
      {
        for (Map.Entry<Id, List<DigestInfo>> entry : batch.getDigests().entrySet())
        {
          for (DigestInfo digest : entry.getValue())
          {
            NotificationEmailSender.send(entry.getKey(), digest);
          }
        }
      }
      // Stored only after the loop finishes. A failed load keeps the old time, so the next run
      // covers that span again. Failed sends are caught by the sender and do not block this.
      SystemRegistryUtil.setString(LAST_RUN_KEY, String.valueOf(now.getTimeInMillis()));
    }
    catch (PersistenceException | RuntimeException e)
    {
      NautilusToolbox.logError("The notification digest could not be sent", e);
    }
  }

  /**
   * @return the digest e-mails of the notifications received since the time, or null when there are
   *         none
   */
  NotificationDigestBatch loadDigests(Calendar since) throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(QUERY,
                                                                              AnnotationMappingFactory.getMap(NotificationItem.class));
    query.setValue("since", since);
    NotificationBatchHelper helper = new NotificationBatchHelper();
    // A one-element array is used because the lambda cannot assign a local. It stays null if the
    // handler never runs.
    NotificationDigestBatch[] result = new NotificationDigestBatch[1];
    query.setResultHandler((ExternalSelectQuery.ResultHandler) (q, rst) -> {
      result[0] = helper.createDigestBatch(q, rst);
      return null;
    });
    query.run();
    return result[0];
  }
}
