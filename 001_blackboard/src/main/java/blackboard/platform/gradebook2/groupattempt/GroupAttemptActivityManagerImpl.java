package blackboard.platform.gradebook2.groupattempt;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Calendar;
import java.util.List;
import java.util.Optional;

/**
 * Coordinates a lock on a group attempt through queue rows: one row owns the lock, the rest wait.
 */
public class GroupAttemptActivityManagerImpl implements GroupAttemptActivityManager{
    
    private SimpleDAO<GroupAttempt> _gaDAO;
    private GroupAttemptActivityDAO _activityDAO;
    
    public GroupAttemptActivityManagerImpl() {
        _gaDAO = new SimpleDAO<GroupAttempt>(GroupAttempt.class);
        _activityDAO = new GroupAttemptActivityDAO();
    }
    
    /**
     * Get the GroupAttemptActivityObject
     * 
     * @param groupAttemptId
     * @return the owner, waiting queue and status of the group attempt
     * @throws KeyNotFoundException
     * @throws PersistenceException 
     */
    @Override
    public GroupAttemptActivities peekGroupAttemptActivity(Id groupAttemptId)
            throws KeyNotFoundException, PersistenceException {
        GroupAttempt groupAttempt = _gaDAO.loadById(groupAttemptId);
       
        GroupAttemptActivities access = new GroupAttemptActivities(groupAttemptId);
        List<GroupAttemptActivity> queue = _activityDAO.loadByGroupAttemptId(groupAttemptId);
        // The row whose id matches the group attempt's lock pointer becomes the owner; all others
        // are queued in id order.
        queue.stream().forEach((t) -> {
            if (t.getId().equals(groupAttempt.getGroupAttemptActivityId()))
            {
                access.setOwner(t);
            }
            else
            {
                access.addQueuer(t);
            }
        });
      
        access.setStatus(groupAttempt.getStatus());
        return access;
    }

    /**
     * Adds the user to the waiting queue and hands the lock to the next waiting user if it is free
     * @param groupAttemptId
     * @param nextUserId the next userid to get the lock
     * @return the GroupAttemptActivities
     * @throws KeyNotFoundException
     * @throws PersistenceException 
     */      
    @Override
    public GroupAttemptActivities requestGroupAttemptActivity(Id groupAttemptId, Id nextUserId)
            throws KeyNotFoundException, PersistenceException {

        // Firstly delete expired activities in the queue.
        _activityDAO.deleteExpiredActivities(groupAttemptId); 

        _activityDAO.addUserIntoWaitingQueue(groupAttemptId,nextUserId);
        
        // Election runs after the requester is queued, so the requester can win the lock right
        // away if it is free.
        _activityDAO.giveControlToNextUserInWaitingQueue(groupAttemptId);

        return peekGroupAttemptActivity(groupAttemptId);
    }
      
    /**
     * Release the Group Attempt from the lock.
     * @param groupAttemptId
     * @param userId
     * @return GroupAttemptActivities
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    @Override
    public GroupAttemptActivities releaseGroupAttemptActivity(Id groupAttemptId, Id userId)
            throws KeyNotFoundException, PersistenceException{
      // Deletes the user's row; if it held the lock, the lock moves only when a later call elects
      // a new owner.
      _activityDAO.deleteByUserAttempt( groupAttemptId, userId);              
      return peekGroupAttemptActivity(groupAttemptId);
    }

    /**
     * Release the Group Attempt from the lock on this request, but pass the lock to the given user
     * @param groupAttemptId
     * @param userId
     * @param nextUserId the next user to get the lock
     * @return GroupAttemptActivities
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    @Override
    public GroupAttemptActivities releaseGroupAttemptActivityToNextOwner(Id groupAttemptId, Id userId, Id nextUserId)
            throws KeyNotFoundException, PersistenceException {
      releaseGroupAttemptActivity(groupAttemptId, userId);
      // Runs after the release so the lock pointer can be free for the named user to take.
      _activityDAO.giveControlToSpecifiedUser(groupAttemptId, nextUserId);
      // Clears everyone still waiting once the new owner is set, since only the locked row is
      // kept.
      emptyGroupAttemptActivityQueue(groupAttemptId);
      return peekGroupAttemptActivity(groupAttemptId);
    }


    /**
     * Release a Group Attempt from the lock on this request and pass the lock to the next user in queue
     * @param groupAttemptId
     * @param userId
     * @return GroupAttemptActivities
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    @Override
    public GroupAttemptActivities releaseGroupAttemptActivityPickNextOwner(Id groupAttemptId, Id userId)
            throws KeyNotFoundException, PersistenceException {
      releaseGroupAttemptActivity(groupAttemptId, userId);
      // Elects from the remaining queue after removal, then the queue is emptied except for the
      // new owner.
      _activityDAO.giveControlToNextUserInWaitingQueue(groupAttemptId);
      emptyGroupAttemptActivityQueue(groupAttemptId);
      return peekGroupAttemptActivity(groupAttemptId);
    }

       
    /**
     * Client has to hold the lock for group attempt in 2 minutes. Otherwise, the lock will be
     * released automatically
     * @param groupAttemptId
     * @param userId
     * @return GroupAttemptActivities
     * @throws KeyNotFoundException
     * @throws PersistenceException 
     */
    @Override
    public GroupAttemptActivities keepAliveGroupAttemptActivity( Id groupAttemptId, Id userId) throws KeyNotFoundException, PersistenceException {
        //Step1: Find the the waiting pointer for current client, update the lastAccessedDate        
        Optional<GroupAttemptActivity> logResult = _activityDAO.loadByUserAttempt(groupAttemptId, userId);
        if (logResult.isPresent()){//the client has occpuied one position, update the access date
            GroupAttemptActivity log = logResult.get();
            log.setLastAccessedDate(Calendar.getInstance());
            // Refreshing before the expiry sweep keeps this user's row from being deleted by it.
            _activityDAO.persist(log);
        }
        
        // Step 2: delete expired activities in the queue.
        _activityDAO.deleteExpiredActivities(groupAttemptId);             
        
        //Step 3: If no one is in use, the next user in queue will get the lock
        _activityDAO.giveControlToNextUserInWaitingQueue(groupAttemptId);
        return peekGroupAttemptActivity(groupAttemptId);        
    }

    /**
     * empty group attempt activity queue
     * @param groupAttemptId
     * @return GroupAttemptActivities
     */
    @Override
    public GroupAttemptActivities emptyGroupAttemptActivityQueue(Id groupAttemptId) throws KeyNotFoundException, PersistenceException{
      _activityDAO.deleteWaitingActivities(groupAttemptId);
      return peekGroupAttemptActivity( groupAttemptId );
    }

    /**
     * Deletes expired activities for a given GroupAttempt
     * @param groupAttemptId
     * @throws PersistenceException 
     */
    @Override
    public void deleteExpiredActivities( Id groupAttemptId ) throws PersistenceException
    {
      _activityDAO.deleteExpiredActivities( groupAttemptId );
    }
}
