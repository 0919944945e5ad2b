package blackboard.platform.queue;

import blackboard.platform.queue.data.QueueTask;
import blackboard.util.BundleUtil;

/**
 * Hidden operation whose execute always throws, used to drive the queue's failure path; its two
 * flags come from the task arguments.
 */
public class ErrorHandlingTestTask extends BaseQueuedOperation
{
  public static final String TYPE_CODE = "ErrorHandlingTestTask";

  /**
   * Always fails, to exercise the error handling of the task queue.
   *
   * @throws RuntimeException always
   */
  @Override
  public String execute()
  {
    throw new RuntimeException("ErrorHandlingTestTask throwing error");
  }

  /**
   * Returns the type code string associated with the queue task this operation class implements.
   *
   * @return String
   */
  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVisible()
  {
    return false;
  }

  /**
   * Gets the display name for this sub-type. This will be displayed in the Type column.
   *
   * @return display name string
   */
  @Override
  public String getDisplayName()
  {
    return BundleUtil.getMessage("platform", "platform.queuetask.type.unknown");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDeleteTaskImmediately()
  {
    // Argument 0 of the "delete,keep" string built by createTaskInternal.
    return getArgumentValue(0);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isKeepTaskOnException()
  {
    return getArgumentValue(1);
  }

  @Override
  public boolean isEmailEnabled()
  {
    return false;
  }

  /**
   * Arguments are stored as "deleteFlag,keepFlag", for example "true,false".
   */
  public static QueueTask createTaskInternal(final boolean deleteTaskImmediately, final boolean keepTaskOnException)
  {
    QueueTask task = new QueueTask();
    task.setTitle(TYPE_CODE);
    task.setType(TYPE_CODE);

    final String argString = deleteTaskImmediately + "," + keepTaskOnException;
    task.setArguments(argString);

    return task;
  }

  /**
   * Needs init to have run and arguments with at least index+1 entries; a shorter string throws
   * ArrayIndexOutOfBoundsException. Anything other than "true" (ignoring case) reads as false.
   */
  private boolean getArgumentValue(int index)
  {
    String[] argsArr = _task.getArguments().split(",");
    return Boolean.valueOf(argsArr[index]);
  }
}
