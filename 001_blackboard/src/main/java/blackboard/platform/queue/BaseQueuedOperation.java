package blackboard.platform.queue;

import blackboard.base.InitializationException;
import blackboard.data.task.TaskProgressPercentage;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.platform.email.EmailExtraInfo;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;

import java.util.Calendar;
import java.util.Map;

/**
 * Provides some basic implementation for QueuedOperation.
 */
public abstract class BaseQueuedOperation implements QueuedOperation
{
  /**
   * Default implementation returns true to indicate that the queuedOperation implementation is visible.  
   * Any implementation that should be hidden should override this function with another implementation
   * that returns false.
   * 
   * @return true
   */
  @Override
  public boolean isVisible()
  {
    return true;
  }

  /**
   * Initialize the queuedOperation with the provided QueueTask.
   * 
   * @param task
   */
  @Override
  public void init(QueueTask task)
  {
    _task = task;
  }

  /**
   * Get the status.
   * 
   * @return QueueTask.Status
   */
  @Override
  public QueueTask.Status getStatus()
  {
    return _status;
  }

  /**
   * Set the status.
   * 
   * @param status
   */
  @Override
  public void setStatus(QueueTask.Status status)
  {
    _status = status;
  }

  /**
   * Gets the detailed status message for this sub-type.  This message will be displayed in the eyes expanded row.
   * 
   * @param Locale
   * @return String
   */
  @Override
  public String getStatusDetail(String locale)
  {
    return "";
  }

  /**
   * Gets the short summary message for this sub-type.  This message will be displayed in the Results column.
   * 
   * @param Locale
   * @return String
   */
  @Override
  public String getStatusSummary(String locale)
  {
    return "";
  }

  /**
   * By default the task is kept after it finishes.
   */
  @Override
  public boolean isDeleteTaskImmediately()
  {
    return false;
  }

  /**
   * Indicate if the queued task will be kept if an exception has occured during its execution
   *
   * @return
   */
  @Override
  public boolean isKeepTaskOnException()
  {
    return false;
  }

  /**
   *  Default value for the priority property of the connection the QueuedTaskManager obtains for this task. 
   * 
   * @return Priority.STANDARD
   */
  @Override
  public ConnectionManager.Priority getDatabasePriority()
  {
    return ConnectionManager.Priority.STANDARD;
  }

  /**
   * Both overloads delegate to the manager so subclasses localize messages the same way it does.
   */
  protected String buildString(String localeStr, String bundleName, String key)
  {
    return QueuedTaskManager.buildString(localeStr, bundleName, key);
  }

  protected String buildString(String localeStr, String bundleName, String key, Object[] parameters)
  {
    return QueuedTaskManager.buildString(localeStr, bundleName, key, parameters);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask iTask)
  {
    // A RUNNING task found at startup cannot still be executing, so it is closed as INCOMPLETE and
    // the initiator is notified; an ASSIGNED task never started, so it goes back to WAITING to be
    // picked up again.
    QueueTask task = iTask.getQueueTask();
    QueuedTaskManager qtm = QueuedTaskManagerFactory.getInstance();
    try
    {
      if(task.getStatus() == QueueTask.Status.RUNNING)
      {
        changeTaskStatus(iTask, QueueTask.Status.INCOMPLETE);
        qtm.notifyUser(iTask, this);
      }
      // The status is read again after the first branch, but INCOMPLETE never matches ASSIGNED, so
      // at most one branch applies.
      if(task.getStatus() == QueueTask.Status.ASSIGNED)
      {
        changeTaskStatus(iTask, QueueTask.Status.WAITING);
      }
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Unable to run recover task during server startup: " + task.getTitle(),
                                               e);
    }
  }

  /**
   * Returns true only when the task was RUNNING or ASSIGNED and has been persisted as WAITING;
   * other statuses are left untouched and return false.
   */
  protected final boolean changeStatusToWaiting(QueuedTaskManager.InternalQueueTask iTask)
  {
    try
    {
      final QueueTask task = iTask.getQueueTask();
      if(task.getStatus() == QueueTask.Status.RUNNING || task.getStatus() == QueueTask.Status.ASSIGNED)
      {
        task.setStatus(QueueTask.Status.WAITING);
        QueueTaskDbPersister persister = (QueueTaskDbPersister) BbPersistenceManager.getInstance(
          iTask.getVirtualInstallation()).getPersister("QueueTaskDbPersister");
        persister.persist(task);
        return true;
      }
      return false;
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sets the end date and the "incomplete" results key whatever the new status is, including
   * WAITING.
   */
  private void changeTaskStatus(final QueuedTaskManager.InternalQueueTask internalQueueTask, final QueueTask.Status newStatus)
    throws PersistenceException, InitializationException
  {
    final QueueTask task = internalQueueTask.getQueueTask();
    final QueueTaskDbPersister persister = (QueueTaskDbPersister) BbPersistenceManager.getInstance(
      internalQueueTask.getVirtualInstallation()).getPersister("QueueTaskDbPersister");

    task.setStatus(newStatus);
    task.setEndDate(Calendar.getInstance());
    task.setResults("platform|platform.queuetask.msg.incomplete");

    // A persist failure is logged, not thrown, so the in-memory task keeps the new status even if
    // the database row does not.
    try
    {
      persister.persist(task);
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError(
        "Unable to update queued task status to " + newStatus.name() + ".", e);
    }
  }

  @Override
  public boolean isEmailEnabled()
  {
    return true;
  }

  @Override
  public EmailExtraInfo getEmailExtraInfo()
  {
    // no email extra info by default
    return null;
  }

  /**
   * Null unless a subclass assigns the map.
   */
  @Override
  public Map<String, TaskProgressPercentage> getProgressPercentage()
  {
    return _progressPercentageList;
  }

  /**
   * Set by init; null until the manager calls it.
   */
  protected QueueTask _task;
  protected QueueTask.Status _status = QueueTask.Status.DEFAULT;
  protected Map<String, TaskProgressPercentage> _progressPercentageList;
}
