/*
 * Runs the disk usage calculation once, on demand, for the courses the inactivity query returns
 * instead of the active ones. start registers the task under its own id and forces it to run.
 * execute unregisters it afterwards, so isRunning reports whether a run is registered and not yet
 * finished.
 */
package blackboard.platform.course;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.impl.services.task.TaskException;
import blackboard.platform.impl.services.task.TaskManagerService;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FullDiskUsageTask extends DiskUsageTask
{
  private static final String TASK_ID = "bb.full.disk_usage";
  private static final String LOCK_ID = "bb.full.disk.usage.task";
  public FullDiskUsageTask()
  {
    super(LOCK_ID);

    // The log is set here as well as in init, so it is available from construction.
    _log = LogServiceFactory.getInstance().getDefaultLog();
  }

  public boolean isRunning()
  {
    // A registered descriptor under TASK_ID is taken to mean a run is pending or in progress.
    return null != TaskManagerServiceFactory.getInstance().getTaskDescriptor(TASK_ID);
  }

  public void start() throws TaskException
  {
    registerTask();
    TaskManagerServiceFactory.getInstance().forceRunTask(TASK_ID);
  }

  @Override
  public void execute() throws Exception
  {
    try
    {
      // The finally block unregisters even when the run throws, so isRunning turns false and start
      // can be called again.
      super.execute();
    }
    finally
    {
      TaskManagerService tm = TaskManagerServiceFactory.getInstance();
      tm.unRegisterTask(TASK_ID);
    }
  }

  @Override
  protected List<String> getCourses()
      throws PersistenceException
  {
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("diskusage/course_activity/diskusage.course_inactive_within_N_days");
    query.setValue("num_of_days", getActiveDays());

    final List<String> inactiveCourses = new ArrayList<String>();

    query.setRowHandler(new SelectQuery.RowHandler()
    {
      @Override
      public Object processRow(SelectQuery query, ResultSet rst) throws SQLException
      {
        inactiveCourses.add(rst.getString(1));

        return null;
      }
    });
    query.run();
    return inactiveCourses;
  }
  
  @Override
  protected String getRegisteredTaskName()
  {
    return TASK_ID;
  }
  
  @Override
  protected long getRegisterTaskPeriod()
  {
    // Returns the largest long as the period, so the registration does not come due again before
    // execute unregisters it.
    return Long.MAX_VALUE;
  }
}
