package blackboard.platform.gradebook2.groupattempt;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * The edit lock of a group attempt: one user holds it, the others wait in a queue; a holder that
 * stops sending keep-alives loses it.
 */
public interface GroupAttemptActivityManager
{
  /**
   * @return the owner, the waiting queue and the status of the group attempt, changing nothing
   */
  GroupAttemptActivities peekGroupAttemptActivity( Id groupAttemptId ) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Queues the user and hands the lock to the next waiting user if it is free.
   */
  GroupAttemptActivities requestGroupAttemptActivity( Id groupAttemptId, Id nextUserId )
      throws KeyNotFoundException, PersistenceException;

  /**
   * Removes the user from the lock or the queue.
   */
  GroupAttemptActivities releaseGroupAttemptActivity( Id groupAttemptId, Id userId ) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Releases the user's hold and passes the lock to the given user, emptying the queue.
   */
  GroupAttemptActivities releaseGroupAttemptActivityToNextOwner( Id groupAttemptId, Id userId, Id nextUserId )
      throws KeyNotFoundException, PersistenceException;

  /**
   * Releases the user's hold and passes the lock to the next user in the queue, emptying the rest.
   */
  GroupAttemptActivities releaseGroupAttemptActivityPickNextOwner( Id groupAttemptId, Id userId )
      throws KeyNotFoundException, PersistenceException;

  /**
   * Refreshes the user's place, drops expired places and elects an owner if the lock is free.
   */
  GroupAttemptActivities keepAliveGroupAttemptActivity( Id groupAttemptId, Id userId ) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Removes every waiting user, keeping the owner.
   */
  GroupAttemptActivities emptyGroupAttemptActivityQueue( Id groupAttemptId ) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Removes the places whose keep-alive has expired.
   */
  void deleteExpiredActivities( Id groupAttemptId ) throws PersistenceException;
}
