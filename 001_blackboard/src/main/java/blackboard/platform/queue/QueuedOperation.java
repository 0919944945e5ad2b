package blackboard.platform.queue;

import blackboard.data.task.TaskProgressPercentage;
import blackboard.db.ConnectionManager;
import blackboard.platform.email.EmailExtraInfo;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.rest.content.CoreBaseTORest;

import java.util.Map;

/**
 *  Each QueuedOperation implementation handles a specific QueueTask type (like course bulk copy, etc.). This interface
 *  is used simply to keep the QueuedTaskManager loosely coupled with each QueuedOperation implementation. The
 *  QueuedTaskManager interacts with QueuedOperations using this interface, and each QueuedOperation does whatever work
 *  is necessary for its specific operation.
 */
public interface QueuedOperation
{
  /**
   * Identifier under which operation implementations are registered.
   */
  String EXTENSION_POINT = "blackboard.platform.queuedOperation";

  /**
   *  Initialize the *QueuedOperation* with the provided *QueueTask*.
   *
   * @param QueueTask
   */
  void init(QueueTask qt);

   /**
    * Execute the current operation as provided by the specific QueuedOperation
    * implementation.
    *
    * @return A summary message of execution results.
    * @throws InterruptedException if execution is interrupted.
    */
  String execute() throws InterruptedException;

  /**
   * Get the status.
   *
   * @return  QueueTask.Status
   */
  QueueTask.Status getStatus();

  /**
   * Set the status.
   *
   * @param  status QueueTask.Status
   */
  void setStatus(QueueTask.Status status);

  /**
   * Gets the detailed status message for this sub-type.
   *  This message will be displayed in the eyes expanded row.
   *
   * @param Locale
   * @return String
   */
  String getStatusDetail(String locale);

  /**
   * Gets the short summary message for this sub-type.
   * This message will be displayed in the Results column.
   *
   * @param  localeId Locale
   * @return String
   */
  String getStatusSummary(String locale);

  /**
   * Indicate if the queued task does not have to be kept after its execution
   *
   * @return true if the queued task should only exist during its execution
   */
  boolean isDeleteTaskImmediately();

  /**
   * Indicate if the queued task will be kept if an exception has occured during its execution
   *
   * @return true if the queued task should be available in exception cases
   */
  boolean isKeepTaskOnException();

  /**
   * Restores a consistent state for the given task when the server starts.
   */
  void recoverDuringStartup(final QueuedTaskManager.InternalQueueTask task);

  /**
   * Returns the type code string associated with the queue task this operation class implements.
   *
   * @return  String
   */
  String getTypeCode();

  /**
   * This method returns the concurrency group name; by default it is the type code.
   *
   * @return
   */
  default String getConcurrencyGroup()
  {
    // Operations sharing a group name are grouped together for concurrency; override to let
    // several type codes share one group.
    return getTypeCode();
  }

  /**
   * Indicate if the queued task type is visible.
   *
   * @return
   */
  boolean isVisible();

  /**
   * Gets the display name for this sub-type.  This will be displayed in the Type column.
   *
   * @return  display name string
   */
  String getDisplayName();

  /**
   * Determine the priority to use when getting a connection for the queued task operation.
   * @return  connectionManager connection priority
   * @see  ConnectionManager.Priority
   */
  ConnectionManager.Priority getDatabasePriority();

  /**
   * Whether the initiator gets an email when the task finishes; the base class enables it.
   */
  boolean isEmailEnabled();

  /**
   * returns sub-type specific information that will be passed to the email template
   *
   * @return the extra information that can be accessed by the email template, or null if no email extra info required
   */
  EmailExtraInfo getEmailExtraInfo();

  /**
   * returns the map containing the present percentage values
   */
  Map<String, TaskProgressPercentage> getProgressPercentage();

  /**
   * returns a Rest TO
   */
  default CoreBaseTORest getObjectForJsonResults()
  {
    // Null means the operation supplies no REST object for JSON results.
    return null;
  }

}
