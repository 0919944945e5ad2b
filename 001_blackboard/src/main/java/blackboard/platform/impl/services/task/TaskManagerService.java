package blackboard.platform.impl.services.task;

import blackboard.base.InitializationException;
import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.AdminSystemRegistryEntryDbLoader;
import blackboard.platform.BbServiceManager;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;
import blackboard.platform.monitor.task.impl.TaskMonitorImpl;
import blackboard.platform.service.ServiceManager;
import blackboard.platform.service.ServiceNotifications;
import blackboard.util.CalendarUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Trace;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TaskManagerService object handles all timer tasks in the system. This service is configured to read in
 * the System Task Config file and load any tasks listed there. Service clients can register new tasks by
 * implementing the TimerTask classes and then call the registerTask method, passing in an initialized
 * Task Descriptor (see the TaskDescriptor class for details.) Tasks with period < 0 will not be scheduled to
 * run.
 *
 */
public class TaskManagerService
    implements CorePlatformService, SingletonService, ServiceNotifications
{
  public static final String FORCED_TASK_GROUP = "Support Task Override";

  /**
   * The delay provided in the taskList will be overwritten by an entry in the admin_system_registry
   * table based on the value of this property, if present.
   *
   */
  private static final String SYSTEM_REGISTERED_DELAY = "db.registered.delay";

  /**
   * The period provided in the taskList will be overwritten by an entry in the admin_system_registry
   * table based on the value of this property, if present.
   *
   */
  private static final String SYSTEM_REGISTERED_PERIOD = "db.registered.period";

  /**
   * The delay provided in the taskList will be overwritten by the delay specified in the
   * xml.registered.delay property, if present
   *
   */
  private static final String XML_REGISTERED_DELAY = "xml.registered.delay";

  /**
   * The period provided in the taskList will be overwritten by the period specified in the
   * xml.registered.period property, if present
   *
   */
  private static final String XML_REGISTERED_PERIOD = "xml.registered.period";

  /**
   * The maps are static but are replaced on each serviceInit, so a second init drops earlier
   * timers and history.
   */
  private static Map<String, Timer> _timerByKey;

  private static Map<String, Calendar> _lastStartedByKey;
  private static Map<String, Calendar> _lastCompletedByKey;

  /**
   * All currently running {@link TimerTaskProxy}s, keyed by "taskname:threadid".
   */
  private static Map<String, TimerTaskProxy> _activeTasks;

  private static Calendar _serviceStarted;

  private Map<String, TaskWrapper> _taskTable;

  /**
   * <p>Tracking a flag that begins as false for every server lifecycle, it becomes
   * true after the startup events are fired. Certain task scheduling will be instantiated early
   * in the startup processes, other times during normal running.</p>
   * 
   */
  private volatile boolean _systemReadyToRunTasks;
  
  /**
   * In the event we need to defer the scheduling of a task until system startup is completed,
   * this list is loaded during an early startup scenario.
   * 
   */
  private List<DeferredTask> _deferredTasks;
  
  private ThreadGroup _forcedExecutionGroup;

  /**
   * @see blackboard.platform.service.Service#serviceInit(blackboard.platform.config.ConfigurationService)
   */
  @Override
  public void serviceInit(ConfigurationService config)
    throws InitializationException
  {
    _systemReadyToRunTasks = false;
    _taskTable = new Hashtable<String, TaskWrapper>();
    // Concurrent maps with concurrency level 1 are read from timer threads while being updated by
    // the service.
    _activeTasks = new ConcurrentHashMap<String, TimerTaskProxy>(16, .9f, 1);
    _timerByKey = new ConcurrentHashMap<String, Timer>(16, .9f, 1);
    _lastStartedByKey = new ConcurrentHashMap<String, Calendar>(16, .9f, 1);
    _lastCompletedByKey = new ConcurrentHashMap<String, Calendar>(16, .9f, 1);
    _serviceStarted = Calendar.getInstance();
    _forcedExecutionGroup = new ThreadGroup(FORCED_TASK_GROUP);
    // The deferred list is always touched under the monitor of this instance, which
    // learnStartupComplete also holds.
    synchronized(this)
    {
      _deferredTasks = new ArrayList<DeferredTask>();
    }

    // read in the properties file
    File taskConfig = config.getConfiguredFile("blackboard.service.taskmanager.param.config", true);
    // Tasks from the config file are registered while _systemReadyToRunTasks is false, so all of
    // them are deferred until startup completes.
    List<TaskDescriptor> tasks = TaskDescriptor.parseConfigFile(taskConfig);

    // register the tasks
    try
    {
      registerTimerTasks(tasks);
    }
    catch(TaskException exc)
    {
      // One failing task aborts the whole service initialization, and the tasks after it are not
      // registered.
      throw new InitializationException("Failed to initialize TaskManagerService.", exc);
    }

    logCurrentConfiguration(tasks);
  }

  /**
   * Prints to log if verbose logging is enabled.
   * 
   * @param tasks
   *          List of tasks registered by {@link #serviceInit(ConfigurationService)}
   */
  private void logCurrentConfiguration(List<TaskDescriptor> tasks)
  {
    ServiceManager serviceMgr = ServiceManager.Factory.getInstance();
    if (!serviceMgr.isVerboseLoggingEnabled())
    {
      return;
    }
    List<String> configRows = new ArrayList<String>();
    for (TaskDescriptor task : tasks)
    {
      List<String> rows = new ArrayList<String>();
      for (Map.Entry<?, ?> entry : task.getTaskProperties().entrySet())
      {
        rows.add(entry.getKey() + "=" + entry.getValue());
      }
      configRows.add(task.getClassName() + " = {" + StringUtil.join(rows, ", ") + "}");
    }
    // Display in alphabetical order, for easier scanning
    Collections.sort(configRows);
    serviceMgr.logConfiguration("TaskManagerService: Registered tasks", configRows);
  }

  /**
   * register a list of timer tasks with the timer
   *
   * @param taskList list of task descriptors, each of which contains the properties necessary to
   * initialize and run a single task
   */
  private void registerTimerTasks(List<TaskDescriptor> taskList)
    throws TaskException
  {
    for(TaskDescriptor task : taskList)
    {
      registerTask(task);
    }
  }

  /**
   * Registers a given TaskDescriptor as a Timer Task with the internal timer.
   *
   * @param t The newly configuration of a registered Timer Task.
   * @throws TaskException
   */
  public synchronized void registerTask(TaskDescriptor t)
    throws TaskException
  {
    // ignore the request to add it a second time
    if(_taskTable.containsKey(t.getKey()))
    {
      LogServiceFactory.getInstance().logWarning("An instance of " + t.getKey() + " has already been registered.");
      return;
    }
    
    try
    {
      // Inspect to see if we need to reload some of our properties
      Properties props = t.getTaskProperties();
      // Database overrides win: when either db key is present, the xml keys are ignored entirely.
      if(props.containsKey(SYSTEM_REGISTERED_DELAY) || props.containsKey(SYSTEM_REGISTERED_PERIOD))
      {
        reviewDbScheduleProperties(t);
      }
      else if(props.containsKey(XML_REGISTERED_DELAY) || props.containsKey(XML_REGISTERED_PERIOD))
      {
        reviewXmlScheduleProperties(t);
      }

      // Initialize existing instances that were added outside of registerTask()
      TimerTask timerTask = t.getTimerTask();
      if(timerTask instanceof BbTimerTask)
      {
        BbTimerTask bTimerTask = (BbTimerTask)timerTask;
        if(!bTimerTask.isInitialized())
        {
          bTimerTask.init(t);
          bTimerTask.setInitialized(true);
        }
      }
      
      // Skip if the task should run on the back-end
      if (BackendProcessUtil.isBackendProcessor() || !BackendProcessUtil.isBackendProcess(timerTask.getClass()))
      {
        TimerTaskProxy task = new TimerTaskProxy(timerTask, t);
        scheduleTask(t, task);
        _taskTable.put(t.getKey(), new TaskWrapper(t, task));
      }
    }
    catch(Exception exc)
    {
      throw new TaskException(exc);
    }
  }

  /**
   * Reviews the task properties for any values from system registry for reconfiguring the task's
   * delay and/or period.
   *
   * @param td Unsynchronized reference to the task information used for scheduling.
   * @throws PersistenceException
   */
  private void reviewDbScheduleProperties(TaskDescriptor td)
    throws PersistenceException
  {
    DatabaseContainer container = DatabaseContainer.getNamedInstance(BbDatabase.getAdminInstanceName());
    BbPersistenceManager dbPm;
    try
    {
      dbPm = BbPersistenceManager.getInstance(container);
    }
    catch(InitializationException ie)
    {
      throw new PersistenceException("Failed to retrieve PersistenceManager", ie);
    }
    AdminSystemRegistryEntryDbLoader loader = (AdminSystemRegistryEntryDbLoader)dbPm.getLoader(
        "AdminSystemRegistryEntryDbLoader");

    AdminSystemRegistryEntry entry;
    Properties props = td.getTaskProperties();

    if(props.containsKey(SYSTEM_REGISTERED_PERIOD))
    {
      String value = props.getProperty(SYSTEM_REGISTERED_PERIOD);
      // The property holds a registry key, not a value; the registry value is a period in hours.
      entry = loader.loadByKey(value);
      value = entry.getValue();
      if(StringUtil.isEmpty(value))
      {
        td.setPeriod(null);
      }
      else
      {
        // Hours to milliseconds: a value of 24 gives 86,400,000.
        td.setPeriod(Long.parseLong(value) * 60 * 60 * 1000);
      }
    }

    if(props.containsKey(SYSTEM_REGISTERED_DELAY))
    {
      String value = props.getProperty(SYSTEM_REGISTERED_DELAY);
      entry = loader.loadByKey(value);
      value = entry.getValue();
      if(StringUtil.isEmpty(value))
      {
        td.setDelay(null);
      }
      else
      {
        Calendar now = Calendar.getInstance();
        // The registry value is a time of day, "H:mm", moved onto today's date.
        Calendar cal = CalendarUtil.stringToCalendar(value, "H:mm");
        cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));

        // The delay needs to be related to the period.
        Integer days = td.getPeriod() == null ? 0 : (int)((td.getPeriod() / 1000) / 60 / 60 / 24);
        cal.add(Calendar.DAY_OF_YEAR, days);

        td.setCalendar(cal);
      }
    }
  }

  /**
   * Reviews the task properties for any values from xml (and thus configuration service) for
   * reconfiguring the tasks delay and/or period.
   *
   * @param td Unsynchronized reference to the task information used for scheduling.
   */
  private void reviewXmlScheduleProperties(TaskDescriptor td)
  {
    Properties props = td.getTaskProperties();

    if(props.containsKey(XML_REGISTERED_PERIOD))
    {
      String value = props.getProperty(XML_REGISTERED_PERIOD);
      if(value == null || value.length() == 0)
      {
        td.setPeriod(null);
      }
      else
      {
        // Here the property value is the hour count itself; 2 gives 7,200,000 ms.
        td.setPeriod(Long.parseLong(value) * 60 * 60 * 1000);
      }
    }

    if(props.containsKey(XML_REGISTERED_DELAY))
    {
      String value = props.getProperty(XML_REGISTERED_DELAY);
      if(value == null || value.length() == 0)
      {
        td.setDelay(null);
      }
      else
      {
        Calendar now = Calendar.getInstance();
        Calendar cal = CalendarUtil.stringToCalendar(value, "H:mm");
        cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));

        // The delay needs to be related to the period.
        Integer days = td.getPeriod() == null ? 0 : (int)((td.getPeriod() / 1000) / 60 / 60 / 24);
        cal.add(Calendar.DAY_OF_YEAR, days);

        td.setCalendar(cal);
      }
    }
  }

  /** Schedules the task now, or defers it until system startup has completed.
   * Tasks with a negative period are not scheduled.
   * 
   * @param td
   * @param task
   */
  private void scheduleTask(TaskDescriptor td, TimerTask task)
  {
    // A negative period marks the task as registered but never scheduled; a null period means it
    // runs once.
    if(td.getPeriod() != null && td.getPeriod() < 0)
    {
      return;
    }

    if(td.isRandomInitialization())
    {
      updateRandomCalendarTaskDescriptor(td);
    }

    // Double-checked: the flag is volatile and learnStartupComplete sets it before draining under
    // the same lock, so no task can be added to the list after it has been drained.
    boolean deferred = false;
    if(!_systemReadyToRunTasks)
    {
      synchronized(this)
      {
        // Check again, since we blocked, before adding to a queue
        if(!_systemReadyToRunTasks)
        {
          _deferredTasks.add(new DeferredTask(td, task));
          deferred = true;
        }
      }
    }
    
    if(!deferred)
    {
      actuallyScheduleTask(td, task);
    }
  }
  
  /**
   * Shared by both the scheduleTask() method, and when the system startup is completed
   * for deferred tasks
   * 
   * @param td
   * @param task
   */
  private void actuallyScheduleTask(TaskDescriptor td, TimerTask task)
  {
    Timer timer = getTimerByKey(td.getKey());

    // Calendar based timed event, and no repetition
    if(td.getCalendar() != null && td.getPeriod() == null)
    {
      timer.schedule(task, td.getCalendar().getTime());
    }
    // Calendar based timed event, and repetition
    else if(td.getCalendar() != null && td.getPeriod() != null)
    {
      if(td.isFixedDelay())
      {
        timer.schedule(task, td.getCalendar().getTime(), td.getPeriod());
      }
      else
      {
        timer.scheduleAtFixedRate(task, td.getCalendar().getTime(), td.getPeriod());
      }
    }
    // Non-calendar based timed event, and no repetition
    else if(td.getPeriod() == null)
    {
      timer.schedule(task, td.getDelay());
    }
    // Delay timed event, and repetition 
    else
    {
      if(td.isFixedDelay())
      {
        timer.schedule(task, td.getDelay(), td.getPeriod());
      }
      else
      {
        timer.scheduleAtFixedRate(task, td.getDelay(), td.getPeriod());
      }
    }
  }

  /** Generates a random date and time between the given parameters for time range
   * start/end within the given task descriptor, this modifies the state of task descriptor.
   * WARNING: This should only be applied once, and is not idempotent. (If you apply this
   * twice, you will get a different value.) This does no checking if the function has
   * already been applied. 
   *
   * @param td Unsynchronized task data relevant to being scheduled. 
   */
  private void updateRandomCalendarTaskDescriptor(TaskDescriptor td)
  {
    if(!td.isRandomInitialization())
    {
      // No bits were set, so bypass/ignore 
      return;
    }
    
    Calendar calMin = Calendar.getInstance();
    Calendar calMax = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    
    try
    {
      Calendar chk = Calendar.getInstance();
      chk.setTime(sdf.parse(td.getTaskProperties().getProperty("time.range.start")));
      calMin.set(Calendar.HOUR_OF_DAY, chk.get(Calendar.HOUR_OF_DAY));
      calMin.set(Calendar.MINUTE, chk.get(Calendar.MINUTE));
      
      chk = Calendar.getInstance();
      chk.setTime(sdf.parse(td.getTaskProperties().getProperty("time.range.end")));
      calMax.set(Calendar.HOUR_OF_DAY, chk.get(Calendar.HOUR_OF_DAY));
      calMax.set(Calendar.MINUTE, chk.get(Calendar.MINUTE));
    }
    catch(Exception exc)
    {
      LogServiceFactory.getInstance().logError("Could not schedule:" + td.getClassName(), exc);
      return;
    }

    // Modifies the descriptor as with all these other methods
    // in this method.
    td.setCalendar(CalendarUtil.getRandomDateInRange(calMin, calMax));
  }

  /** Name groups the timer tasks; one timer per task key.
   * 
   */
  private Timer getTimerByKey(String key)
  {
    Timer timer = _timerByKey.get(key);
    if(timer == null)
    {
      // Daemon threads, so pending tasks do not keep the JVM alive; one thread per key keeps a
      // slow task from delaying others.
      timer = new Timer("bb-tasks: " + key, true);
      // The check and put are not atomic; callers other than registerTask may race and create two
      // timers.
      _timerByKey.put(key, timer);
    }
    return timer;
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return TaskManagerService.class;
  }

  /**
   * @see blackboard.platform.service.Service#serviceShutdown()
   */
  @Override
  public void serviceShutdown()
  {
    // Running executions are joined or interrupted before the timers are cancelled.
    for(TimerTaskProxy task : _activeTasks.values())
    {
      try
      {
        task.cancel();
      }
      catch(Throwable t)
      {
        ExceptionUtil.checkForThreadDeath(t);
      }
    }

    for(Timer timer : _timerByKey.values())
    {
      timer.cancel();
    }
    MonitorUtil.closeMonitor(TimerTaskProxy.getMonitor(), TaskMonitorServiceFactory.getInstance());
  }

  /**
   * Get the last time a timer task with the given key started.
   *
   * @param key Timer Task key.
   * @return The last start time, or null if none.
   */
  public Calendar getLastStartedByKey(String key)
  {
    return _lastStartedByKey.get(key);
  }

  /**
   * Get the last time a timer task with the given key completed.
   *
   * @param key Timer Task key.
   * @return The last completion time, or null if none.
   */
  public Calendar getLastCompletedByKey(String key)
  {
    return _lastCompletedByKey.get(key);
  }

  /**
   * Get the time this service was started.
   *
   * @return The service start time.
   */
  public Calendar getServiceStarted()
  {
    return _serviceStarted;
  }

  /**
   * The list of registered task descriptors.
   *
   * @return All descriptions. 
   */
  public Collection<TaskDescriptor> getRegisteredTasks()
  {
    List<TaskDescriptor> result = new ArrayList<TaskDescriptor>();
    // This is a copy taken at call time; later registrations do not appear in it.
    for(TaskWrapper wrapper : _taskTable.values())
    {
      result.add(wrapper.getDescriptor());
    }
    return Collections.unmodifiableCollection(result);
  }

  public TaskDescriptor getTaskDescriptor(String taskKey)
  {
    return findTaskDescriptor(taskKey);
  }
  
  /**
   * Immediately executes the specified task in the caller thread.
   * Useful for UI artifacts or risk-free endpoints that require on-demand results.
   *
   * @param taskName Key of an already loaded task name.
   */
  public void runTaskSynchronously(String taskName)
  {
    TaskDescriptor task = findTaskDescriptor(taskName);
    if(null == task)
    {
      // Fail silently for BB API
      return;
    }

    try
    {
      // Backup current scheduling for briefly running this task out of band.
      Long period = task.getPeriod();
      Long delay = task.getDelay();
      TimerTask oldTimerTask = task.getTimerTask();
      try
      {
        task.setPeriod(0L);
        task.setDelay(0L);
        task.setTimerTask(null);
        // The run is on the caller thread and does not change the timer's schedule.
        new TimerTaskProxy(oldTimerTask, task).run();
      }
      finally
      {
        task.setPeriod(period);
        task.setDelay(delay);
        task.setTimerTask(oldTimerTask);
      }
    }
    catch(TaskException e)
    {
      LogServiceFactory.getInstance().logError("Task execution failed", e);
    }
  }

  /**
   * Immediately executes the specified task on a special background thread.
   * Useful for time-consuming tasks that can be run off-schedule.
   *
   * @param taskName key of an already loaded task name.
   * @return true if we found and executed a task
   */
  public boolean forceRunTask(String taskName)
  {
    try
    {
      return forceRunTaskWithThread(taskName) != null;
    }
    catch(TaskException e)
    {
      LogServiceFactory.getInstance().logError("Task execution failed", e);
    }
    return false;
  }
  /**
   * Immediately executes the specified task on a special background thread.
   * Useful for time-consuming tasks that can be run off-schedule.
   *
   * @param taskName key of an already loaded task name.
   * @return The thread if available, otherwise null
   */
  @VisibleForTesting
  public Thread forceRunTaskWithThread(String taskName)
    throws TaskException
  {
    TaskDescriptor task = findTaskDescriptor(taskName);
    if(null == task)
    {
      return null;
    }

    // Threads in the forced group run the task outside its timer, so it may overlap a scheduled
    // run of the same task.
    Thread t = new Thread(_forcedExecutionGroup, new TimerTaskProxy(task.getTimerTask(), task),
      "TaskDescriptor for " + taskName);
    t.start();
    return t;
  }

  /**
   * Finds the task descriptor with the provided key.
   * @param taskName key to search.
   * @return null if key not found.
   */
  private TaskDescriptor findTaskDescriptor(String taskName)
  {
    TaskWrapper wrapper = _taskTable.get(taskName);
    if(null == wrapper)
    {
      return null;
    }
    return wrapper.getDescriptor();
  }

  /**
   * Remove a timer from the platform. Cancels the task and its timer; a currently running
   * instance of the task is given a short time to finish before it is interrupted.
   *
   * @param taskName task key.
   */
  public void unRegisterTask(String taskName)
  {
    TaskWrapper wrapper = _taskTable.get(taskName);
    if(null == wrapper)
    {
      // Fail silently for BB API
      return;
    }

    try
    {
      // Cancelling the proxy may block up to about 500 ms while a running execution finishes or is
      // interrupted.
      wrapper.getProxy().cancel();
      wrapper.getDescriptor().getTimerTask().cancel();
      
      String timerKey = wrapper.getDescriptor().getKey();
      Timer timer = _timerByKey.get(timerKey);
      if (timer != null)
      {
        // Timers are one per key, so cancelling this timer affects only this task.
        timer.cancel();
        _timerByKey.remove(timerKey);
      }
      
      _taskTable.remove(taskName);
      // A task still waiting for startup is also taken out of the deferred list so that it is not
      // scheduled later.
      if(!_systemReadyToRunTasks)
      {
        synchronized(this)
        {
          DeferredTask toRemove = null;
          for(DeferredTask dt : _deferredTasks)
          {
            if (dt.td.getKey().equals(taskName))
            {
              toRemove = dt;
            }
          }
          if(toRemove != null)
          {
            _deferredTasks.remove(toRemove);
          }
        }
      }
    }
    catch(Exception e)
    {
      LogServiceFactory.getInstance().logError("Failure encountered canceling task", e);
    }
  }

  /**
   * TimerTaskProxy runs as part of the context of the TimerTask launcher thread.
   * By using a proxy we have a way to alter very basic details of the calling
   * stack for the Timer and TimerTask without changing Java API.
   *
   * The other details obscured by the Proxy:
   *   - Cleanup, Monitoring error messages and method calls, Service
   *     survivability checks.
   */
  private static class TimerTaskProxy
    extends TimerTask
  {
    private final TimerTask _task;
    private final TaskDescriptor _td;

    /** The thread that is currently executing the run method of _task, or
     * null if it isn't running. */
    private volatile Thread _executingThread;

    @Override
    @Trace(dispatcher = true)
    public void run()
    {
      _executingThread = Thread.currentThread();
      
      // The thread id in the key lets concurrent runs of the same task class, scheduled and
      // forced, be tracked separately.
      String taskKey=_task.getClass().getCanonicalName() + ":" + _executingThread.getId();
      _activeTasks.put(taskKey, this);
      try
      {
        //if we are shutting down, don't run any tasks
        BbServiceManager.State serviceState = BbServiceManager.getState();
        // During shutdown the run is skipped but still counts as neither started nor completed.
        if(serviceState == BbServiceManager.State.STOPPING || 
           serviceState == BbServiceManager.State.PRE_STOPPING)
        {
          if(serviceState == BbServiceManager.State.PRE_STOPPING) {
            LogServiceFactory.getInstance().logInfo(
                "Not running task " + _td.getKey() + " because we are shutting down");
          }
          return;
        }
        
        NewRelic.setTransactionName("Job", "bb-task: " + _td.getKey());
  
        long startTime = System.currentTimeMillis();
        try
        {
          if (_td.getDbPriority() != null)
          {
            LogServiceFactory.getInstance().logInfo("Running task [" + _td.getKey() + "] at priority: " + _td.getDbPriority());
            ConnectionManager.getDefaultInstance().setThreadPriority(_td.getDbPriority());
          }
          try
          {
            // A descriptor with no key never runs its task, though the proxy is still scheduled.
            if (_td.getKey() != null)
            {
              _lastStartedByKey.put(_td.getKey(), Calendar.getInstance());
              _monitor.handleSystemTaskStarted(_td.getKey());
              _task.run();
            }
          }
          finally
          {
            if (_td.getDbPriority() != null)
            {
              LogServiceFactory.getInstance().logInfo("Resetting query priority for task [" + _td.getKey() + "]");
              ConnectionManager.getDefaultInstance().clearDatabasePriority();
            }
            // The context is purged after every run so that state from one run does not leak into
            // the next run on the same pooled timer thread.
            ContextManagerFactory.getInstance().purgeContext();
          }
        }
        catch(Throwable t)
        {
          LogServiceFactory.getInstance().logError("Task failed", t);
          // do not swallow ThreadDeath
          ExceptionUtil.checkForThreadDeath(t);
        }
        finally
        {
          if (_td.getKey() != null)
          {
            _lastCompletedByKey.put(_td.getKey(), Calendar.getInstance());
            _monitor.handleSystemTaskCompleted(_td.getKey(), startTime);
          }
        }
      }
      finally
      {
        _executingThread = null;
        _activeTasks.remove(taskKey);
      }
    }

    @Override
    public boolean cancel()
    {
      try
      {
        // Give a running execution a short time to finish before interrupting it.
        if(_executingThread != null)
        {
          // A thread joining itself, during a cancel from inside run, simply waits the timeout.
          _executingThread.join(250);
          if(_executingThread.isAlive())
          {
            _executingThread.interrupt();
            _executingThread.join(250);
          }
        }
      }
      // catching RuntimeException, ThreadDeath, etc here.
      catch(Throwable t)
      {
        ExceptionUtil.checkForThreadDeath(t);
      }
      // The wrapped task is cancelled as well; the proxy itself stays scheduled on the timer until
      // the timer is cancelled.
      return _task.cancel();
    }

    public static TaskMonitorImpl getMonitor()
    {
      return _monitor;
    }

    /**
     * Used for all task monitoring. Only one instance for a system process
     */
    private static TaskMonitorImpl _monitor = null;

    /**
     * Takes a task from the TimerTask world and inserts this class between at run/exec time.
     *
     * @param task The timer task being scheduled.
     * @param td Descriptor as provided by the service.
     */
    private TimerTaskProxy(TimerTask task, TaskDescriptor td)
    {
      _task = task;
      _td = td;
      // Two proxies created at the same moment can each build a monitor, and the last one assigned
      // wins.
      if(null == _monitor)
      {
        //Not really atomic but don't think it's important.
        _monitor = new TaskMonitorImpl();
      }
    }
  }

  /**
   *
   * Simple struct to help tie the descriptor to the proxy.
   */
  private static class TaskWrapper
  {
    private final TaskDescriptor _descriptor;
    private final TimerTaskProxy _proxy;

    /**
     * Associates the Timer Proxy and its Timer Task descriptor.
     *
     * @param descriptor
     * @param proxy
     */
    public TaskWrapper(TaskDescriptor descriptor, TimerTaskProxy proxy)
    {
      _descriptor = descriptor;
      _proxy = proxy;
    }

    public TaskDescriptor getDescriptor()
    {
      return _descriptor;
    }

    public TimerTaskProxy getProxy()
    {
      return _proxy;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.platform.service.ServiceNotifications#learnStartupComplete()
   */
  @Override
  public void learnStartupComplete()
  {
    // The flag is set before the lock so that new scheduleTask calls stop deferring; any call
    // already holding the lock adds to the list before the list is drained.
    _systemReadyToRunTasks = true;
    synchronized(this)
    {
      for(DeferredTask dt : _deferredTasks)
      {
        actuallyScheduleTask(dt.td, dt.task);
      }
      // Clearing the list inside the same lock keeps any deferred task from being scheduled twice.
      _deferredTasks.clear();
    }
  }
  
  /**
   * The number of tasks currently deferred
   * 
   * @return # tasks we have
   */
  @VisibleForTesting
  synchronized int getDeferredTaskCount()
  {
    return _deferredTasks.size();
  }

  /**
   * A task whose scheduling waits until system startup has completed.
   * 
   */
  private static class DeferredTask
  {
    TaskDescriptor td;
    TimerTask task;
    
    DeferredTask(TaskDescriptor d, TimerTask t)
    {
      td = d;
      task = t;
    }
  }
}
