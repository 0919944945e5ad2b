/*
 * Moves expired-session clean-up onto the task queue so that it runs asynchronously.
 * queueOperation serializes the sessions to JSON as a SessionInvalidationAsyncConfigs object and
 * adds a task of this type. When the queue runs the task, execute reads that JSON back with the
 * same shared mapper and fires the asynchronous authentication event with the decoded configs.
 */
package blackboard.platform.session.impl;

import blackboard.data.ValidationException;
import blackboard.persist.PersistenceException;
import blackboard.platform.authentication.impl.AuthenticationListenerHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.queue.BaseQueuedOperation;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.session.BbSession;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

public class SessionExpiredQueuedOperation extends BaseQueuedOperation
{
  public static final String TYPE_CODE = "SessionExpiredQueuedOperation";

  public SessionExpiredQueuedOperation()
  {
  }

  @Override
  public String execute()
  {
    try
    {
      // Any parse or dispatch failure is logged and the task status is set to COMPLETE_ERRORS;
      // execute returns null in both outcomes.
      SessionInvalidationAsyncConfigs configs = _mapper.readValue(_task.getArguments(), SessionInvalidationAsyncConfigs.class);
      AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEventAsync(configs.getConfigs());
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Failed to run SessionExpiredQueuedOperation", e);
      setStatus(QueueTask.Status.COMPLETE_ERRORS);
    }

    return null;
  }

  @Override
  public boolean isDeleteTaskImmediately()
  {
    // The queued task is marked for deletion right after it runs rather than being kept.
    return true;
  }

  @Override
  public String getTypeCode()
  {
    return TYPE_CODE;
  }

  @Override
  public String getDisplayName()
  {
    return TYPE_CODE;
  }

  static ObjectMapper _mapper = new ObjectMapper();
  static {
    // Unknown JSON properties are ignored, so arguments holding fields that
    // SessionInvalidationAsyncConfigs does not declare still deserialize.
    _mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  }

  /**
   * Create a new task, queue it and return it
   * @param sessions the expired sessions to pass to the task
   * @return the queued task
   */
  public static QueueTask queueOperation(List<BbSession> sessions)
      throws PersistenceException, ValidationException, JsonProcessingException
  {
    QueueTask task = new QueueTask();
    // The task's type and title use TYPE_CODE, the same value that getTypeCode and getDisplayName
    // return.
    task.setType(TYPE_CODE);
    task.setTitle(TYPE_CODE);
    task.setArguments(_mapper.writeValueAsString(new SessionInvalidationAsyncConfigs(sessions)));
    QueuedTaskManagerFactory.getInstance().addTask(task);
    return task;

  }
}
