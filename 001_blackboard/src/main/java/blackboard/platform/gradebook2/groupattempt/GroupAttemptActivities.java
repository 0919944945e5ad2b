/*
 * Holds a snapshot of who controls a group attempt: one owner activity, the other activities
 * queued in the order they were added, and the attempt's status.
 */
package blackboard.platform.gradebook2.groupattempt;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptStatus;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GroupAttemptActivities
{
    private Id _groupAttemptId;
    private GroupAttemptActivity _owner;
    private List<GroupAttemptActivity> _queue;
    private AttemptStatus _status;
    
    public GroupAttemptActivities(Id groupAttemptId)
    {
        _groupAttemptId = groupAttemptId;
        _queue = new LinkedList<GroupAttemptActivity>();
    }
    
    public Id getUserId()
    {
        // The user is the owner's. It is null until setOwner has been given a non-null activity.
        return (_owner != null ? _owner.getUserId() : null);
    }
    
    public Id getGroupAttemptId()
    {
        return _groupAttemptId;
    }   
    
    public List<GroupAttemptActivity> getQueue()
    {
        // Callers get a read-only view, so the queue only grows through addQueuer.
        return Collections.unmodifiableList(_queue);
    }
    
    public void setOwner(GroupAttemptActivity activity)
    {
        _owner = activity;
    }
    
    public void addQueuer(GroupAttemptActivity activity)
    {
        _queue.add(activity);
    }
    
    
    public AttemptStatus getStatus()
    {
      return this._status;
    }
    
    public void setStatus( AttemptStatus status)
    {
      this._status = status;
    }
}
