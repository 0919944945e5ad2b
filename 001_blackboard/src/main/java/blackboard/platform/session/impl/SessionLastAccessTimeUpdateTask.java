package blackboard.platform.session.impl;

import blackboard.persist.Id;
import blackboard.persist.impl.Bb5Util;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.singleton.SerialSingletonTimerTask;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects IDs of sessions seen active and writes their timestamps in one batch per run, instead
 * of one update per request.
 */
public class SessionLastAccessTimeUpdateTask extends SerialSingletonTimerTask
{

  public static final String LOCK_ID = "bb.session.update_last_access";

  private int _delayInterval;

  /**
   * Static, so all instances and request threads share one pending set. Duplicate IDs collapse
   * into one update.
   */
  private static final Set<Id> _activeSessionCache = Collections.synchronizedSet(new HashSet<Id>());

  public SessionLastAccessTimeUpdateTask()
  {
    super(LOCK_ID);
  }

  @Override
  public long getBusyWaitInterval()
  {
    return 5000;
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    
    // The run period is also reported as the interval between runs.
    _delayInterval = td.getPeriod().intValue();
  }

  @Override
  public int getInterval()
  {
    return _delayInterval;
  }

  @Override
  public void execute() throws Exception
  {
    runSessionLastAccessUpdate();
  }

  /**
   * Records the given session ID in memory and flags it for later update.
   *
   * @param activeSessionId
   *          The ID of an active session.
   */
  public static void recordActiveSession(Id activeSessionId)
  {
    synchronized (_activeSessionCache)
    {
      _activeSessionCache.add(activeSessionId);
    }
  }

  /**
   * Updates the timestamp of all recorded sessions and clears the record.
   */
  private void runSessionLastAccessUpdate()
  {
    Set<Id> sessionIdsToUpdate;
    synchronized (_activeSessionCache)
    {
      // The copy and the clear happen under one lock, so an ID added during the database update
      // waits for the next run instead of being lost.
      sessionIdsToUpdate = new HashSet<Id>(_activeSessionCache); //copy to new list and not lose modifications
      _activeSessionCache.clear();
    }
    try
    {
      if (!sessionIdsToUpdate.isEmpty())
      {
        SessionsUpdateQuery.updateSessionsTimestamp(sessionIdsToUpdate);
      }
    }
    catch (Exception ex) {
      // Catch-all prevents exception from being thrown from the update operation and preventing
      // future updates via this mechanism.
        String sessionIdsString = sessionIdsToUpdate.stream().map(sessionId -> Bb5Util.getIdValue(sessionId)).collect(Collectors.joining(","));
        // Failed IDs have already been cleared from the cache, so they are logged and not retried.
        LogServiceFactory.getInstance().logError(MessageFormat.format("Exception updating the following {0} sessions: {1}", sessionIdsToUpdate.size(), sessionIdsString), ex);
    }
  }
}
