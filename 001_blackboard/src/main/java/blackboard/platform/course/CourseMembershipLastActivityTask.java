/*
 * Collects course membership ids from callers into a shared set and, on each timer run, records
 * the current time as the last access date for all of them in one batch. Callers add ids through
 * registerMemebershipToUpdate, and execute drains the set into a snapshot under the set's lock
 * before calling the persister. The same volatile fields that execute updates are read by the JMX
 * bean registered in the constructor. init must run before either method, since it creates the set
 * and the log.
 */
package blackboard.platform.course;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.course.CourseMembershipDbPersister;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.JMXUtil;
import blackboard.util.singleton.SerialSingletonTimerTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Update the CourseMembership.lastAccessDate field.
 */
public class CourseMembershipLastActivityTask extends SerialSingletonTimerTask
{
  public static final String TASK_KEY = "bb.course.membership.activity";
  private static final String LOCK_ID = "bb.course.membership.last.activity.task";
  private static final long BUSY_WAIT_PERIOD = 5000;

  protected Log _log = null;
  /**
   * Stays null until init, so registering or executing before init fails. Being a HashSet, an id
   * registered several times between runs is written only once.
   */
  private volatile Set<Id> _membershipsToUpdate = null;

  // JMX data fields
  private volatile long _memberCountLastUpdated = 0;
  /**
   * Starts at construction time, so the first getTimeSinceLastResponse counts from when the task
   * was created.
   */
  private volatile long _timeOfLastUpdate = System.currentTimeMillis();
  private volatile long _durationOfLastRun = 0;

  public CourseMembershipLastActivityTask()
  {
    this(LOCK_ID);
  }

  /**
   * JMX interface
   */
  private class UserActivity implements UserActivityMBean
  {
    @Override
    public long getActiveCourseUsers()
    {
      return _memberCountLastUpdated;
    }

    @Override
    public long getLastDuration()
    {
      return _durationOfLastRun;
    }

    @Override
    public long getTimeSinceLastResponse()
    {
      return System.currentTimeMillis() - _timeOfLastUpdate;
    }
  }

  /**
   * JMX interface
   */
  public static interface UserActivityMBean
  {
    long getActiveCourseUsers();

    long getLastDuration();

    long getTimeSinceLastResponse();
  }

  /**
   * Registers the JMX bean on every construction, including through the public no-argument
   * constructor.
   */
  CourseMembershipLastActivityTask(String lockId)
  {
    super(lockId);
    JMXUtil.registerLearnJmxBean("CourseUserActivity", new UserActivity(), UserActivityMBean.class);
  }

  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    _log = LogServiceFactory.getInstance().getDefaultLog();
    _membershipsToUpdate = new HashSet<Id>();
  }

  @Override
  public synchronized void execute() throws Exception
  {
    _log.logInfo("CourseMembershipLastActivityTask started.");
    _log.logDebug("CourseMembershipLastActivityTask: " + _membershipsToUpdate.size() + " items to udpate.");
    if (!_membershipsToUpdate.isEmpty())
    {
      Collection<Id> memberships = null;
      // Copying and clearing under the set's own lock means ids registered while the batch is
      // written land in the emptied set and are kept for the next run.
      synchronized (_membershipsToUpdate)
      {
        memberships = new ArrayList<Id>(_membershipsToUpdate);
        _membershipsToUpdate.clear();
      }
      
      // Measured as the time since the previous batch finished, taken before this batch is
      // written.
      _durationOfLastRun = System.currentTimeMillis() - _timeOfLastUpdate;
      Calendar currTime = Calendar.getInstance();
      CourseMembershipDbPersister.Default.getInstance().persistLastAccessBatch(memberships, currTime);

      _memberCountLastUpdated = memberships.size();
      _timeOfLastUpdate = System.currentTimeMillis();
    }
    _log.logInfo("CourseMembershipLastActivityTask finished.");
  }

  /**
   * Register course memberships to update.
   * 
   * @param membershipId
   *          id of a course membership
   * @throws IllegalArgumentException
   *           if the id is not a valid course membership id
   */
  public void registerMemebershipToUpdate(Id membershipId) throws IllegalArgumentException
  {
    // Rejects invalid ids and ids of any other data type before touching the shared set, so
    // execute only ever persists course membership ids.
    if (!Id.isValid(membershipId) || !membershipId.getDataType().equals(CourseMembership.DATA_TYPE))
    {
      throw new IllegalArgumentException("Not valid course membership id.");
    }
    synchronized (_membershipsToUpdate)
    {
      _membershipsToUpdate.add(membershipId);
    }
  }

  @Override
  public long getBusyWaitInterval()
  {
    return BUSY_WAIT_PERIOD;
  }

}
