/*
 * Runs every extension registered under the Ultra-enabled extension point when the Ultra UI is
 * turned on, and reports how many of them finished. createTask builds the queue task and stores
 * the first-time flag as "true" or "false" in its arguments, and execute reads that flag back
 * before passing it to each extension with a shared log. Failures are counted rather than
 * rethrown, and the counts decide the final queue status and the localized result message. getLog
 * supplies a dedicated file log and falls back to the default log.
 */
package blackboard.platform.ultra;

import blackboard.platform.BbServiceException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;

import java.util.Collection;

/**
 *
 * This queued operation runs all {@link UltraEnabledTask} operations.
 *
 */
public class UltraEnabledQueuedOperation extends BaseQueuedOperation
{
  public static final String TYPE_CODE = "ultraEnabledQueuedOperation";
  public static final String DISPLAY_NAME = "admin.ultra.enabled.task.display.name";

  private static final String LOGNAME = "bb-ultra-enabled-log";
  private static final String LOGFILE = "logs/bb-ultra-enabled-log.txt";

  @Override
  public String execute() throws InterruptedException
  {

    //Run all registered UltraEnabledTask
    Collection<UltraEnabledTask> extensions = ExtensionRegistryFactory
      .getInstance().getExtensions("blackboard.platform.ultraEnabledTask");

    int extFinished = 0;
    Log log = getLog();
    // parseBoolean gives true only for "true" in any case; null or any other text gives false.
    boolean firstTimeEnabled = Boolean.parseBoolean(_task.getArguments());
    for (UltraEnabledTask extension : extensions)
    {
      // Only RuntimeException is caught, so one failing extension is logged and the loop moves on
      // to the rest.
      try
      {
        extension.run(log, firstTimeEnabled);
        extFinished++;
      }
      catch (RuntimeException e)
      {
        log.logError(
          "An error occurred running " + extension.toString() + " while enabling Ultra UI",
          e);
      }
    }

    String result;
    // With 3 extensions and 2 finished, status becomes COMPLETE_ERRORS and the failure message
    // gets (1, 3). With no extensions, 0 equals 0, so the task is COMPLETE with (0, 0).
    if (extFinished == extensions.size())
    {
      _status = QueueTask.Status.COMPLETE;
      result = BundleUtil.getFormattedMessage("admin",
        "admin.ultra.enabled.task.success",
        extFinished,
        extensions.size());
    }
    else
    {
      _status = QueueTask.Status.COMPLETE_ERRORS;
      result = BundleUtil.getFormattedMessage("admin",
        "admin.ultra.enabled.task.failure",
        (extensions.size() - extFinished),
        extensions.size());
    }

    return result;
  }

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("admin", DISPLAY_NAME);
  }

  public static QueueTask createTask(Boolean firstTimeEnabled)
  {
    QueueTask task = new QueueTask();
    task.setType(TYPE_CODE);
    // Holds the same bundle name and key that getDisplayName resolves, not the resolved text.
    task.setTitle("admin|" + DISPLAY_NAME);
    // Needs a current context, since the initiator is its user id.
    task.setInitiatorUserId(ContextManagerFactory.getInstance().getContext().getUserId());
    // firstTimeEnabled must not be null, because toString is called on it.
    task.setArguments(firstTimeEnabled.toString());
    return task;
  }

  private Log getLog()
  {
    LogService ls = LogServiceFactory.getInstance();
    // Reuses the log if an earlier run already defined it.
    Log log = ls.getConfiguredLog(LOGNAME);

    if (log == null)
    {
      try
      {
        ls.defineNewFileLog(LOGNAME, LOGFILE, LogService.Verbosity.DEBUG, false);
        log = ls.getConfiguredLog(LOGNAME);
      }
      catch (BbServiceException e)
      {
        ls.logError("There was a error creating the log " + LOGNAME, e);
      }
      finally
      {
        // Runs whether or not the define step failed, so callers never get null.
        if (log == null)
        {
          log = ls.getDefaultLog();
        }
      }
    }
    return log;
  }
}
