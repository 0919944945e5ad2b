package blackboard.platform.impl.services.task;

import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimerTask;

/**
 * BbTimerTask is a TimerTask with some enhancements.
 *
 * @see TimerTask
 */
public abstract class BbTimerTask
    extends TimerTask
{
  private boolean _initialized = false;

  /**
   * Signals whether the Context interface init has been called.
   *
   * @return Initialized flag.
   */
  public boolean isInitialized()
  {
    // Starts false; TaskManagerService calls init() only while this is false and then sets it to
    // true, so init runs at most once per instance.
    return _initialized;
  }

  /**
   * Explicitly sets the Context interface initialized flag.
   *
   * @param b Initialized flag.
   */
  public void setInitialized(boolean b)
  {
    _initialized = b;
  }

  /**
   * Invokes context to ensure it gets initialized the right way.
   *
   */
  public abstract void init(TaskDescriptor td);

  /**
   * Registers a BbTimerTask as a TimerTask in the Task Manager Service. A custom name may need
   * to be supplied by getRegisteredTaskName().
   *
   * @throws TaskException
   */
  public void registerTask()
      throws TaskException
  {
    // A failure to obtain the service is logged and turns registration into a no-op rather than an
    // exception.
    TaskManagerService tm = getSafeTaskManagerService();
    if(null != tm)
    {
      TaskDescriptor td = getTaskDescriptor();
      tm.registerTask(td);
    }
  }

  /**
   * Un-registers a BbTimerTask as a TimerTask in the Task Manager Service. The registered key may
   * need to be supplied by getRegisteredTaskName().
   *
   */
  public void unregisterTask()
  {
    TaskManagerService tm = getSafeTaskManagerService();
    if(null != tm)
    {
      // The key passed here must match the one used by getTaskDescriptor(), so both go through
      // getRegisteredTaskName().
      tm.unRegisterTask(getRegisteredTaskName());
    }
  }

  private TaskManagerService getSafeTaskManagerService()
  {
    try
    {
      return TaskManagerServiceFactory.getInstance();
    }
    catch(RuntimeException e)
    {
      LogServiceFactory.getInstance().logWarning("Unable to retrieve task manager", e);
      return null;
    }
  }

  /**
   * Allow subclasses to provide a name.
   *
   */
  protected String getRegisteredTaskName()
  {
    // Subclasses that register must override this; registering or unregistering without it throws.
    throw new RuntimeException("Method not implemented");
  }
  
  /**
   * By default we want the delay of the task to be 0.
   */
  protected long getRegisterTaskDelay()
  {
    return 0;
  }
  
  /**
   * All subclasses of BbTimerTask must implement the period the Timer should wait before
   * executing the task again after the initial execution.
   */
  protected long getRegisterTaskPeriod()
  {
    // Called on every registration, so a subclass that registers must override this or
    // registration throws.
    throw new RuntimeException("Method not implemented");
  }
  
  /**
   * BbTimerTask subclasses will optionally override this method in order to specify an initial
   * start time.
   * @return String time formatted as "HH:mm:ss".
   */
  protected String getInitialStartTime(){
	  return null;
  }

  /**
   * Allows subclasses to override task descriptor fields as they wish. Since we are in the business of
   * scheduling instances of this class, use a reference to this object for our instance.
   *
   * @return A TaskDescriptor ready for use with TaskManagerService.
   */
  protected TaskDescriptor getTaskDescriptor()
  {
    TaskDescriptor td = new TaskDescriptor();
    td.setTimerTask(this);
    td.setClassName(this.getClass().getName());
    td.setKey(getRegisteredTaskName());
    String initialStartTime = getInitialStartTime();
    long timeToWaitInMs = 0;
    // A start time of day, when given, takes precedence over getRegisterTaskDelay().
    if (StringUtil.notEmpty(initialStartTime))
    {
   	  timeToWaitInMs = getTimeToWait(initialStartTime);
    }
    else 
    {
   	  timeToWaitInMs = getRegisterTaskDelay();
    }
    td.setDelay(timeToWaitInMs);
    td.setPeriod(getRegisterTaskPeriod());
    return td;
  }
  
  /**
   * Milliseconds from now until the next occurrence of the given time of day.
   */
  public static long getTimeToWait(String endTimeOfDay)
  {
	  // Parsing follows LocalTime's ISO format, so "HH:mm" or "HH:mm:ss" is accepted and anything
	  // else throws DateTimeParseException.
	  LocalTime desiredEndTime = LocalTime.parse(endTimeOfDay);

      LocalDateTime now = LocalDateTime.now();
      ZoneId currentTimeZone = ZoneId.systemDefault();
      ZonedDateTime nowWithTimeZone = ZonedDateTime.of(now, currentTimeZone);
         
      // Nanoseconds of now are kept, so the wait can be up to a second short of the exact target
      // second.
      ZonedDateTime desiredEndTimeWithTimeZone = nowWithTimeZone.withHour(desiredEndTime.getHour())
          .withMinute(desiredEndTime.getMinute()).withSecond(desiredEndTime.getSecond());

      // A time already passed today moves to tomorrow; at 14:00 a target of 09:30 gives 19.5
      // hours, or 70,200,000 ms.
      if (nowWithTimeZone.compareTo(desiredEndTimeWithTimeZone) > 0) {
          desiredEndTimeWithTimeZone = desiredEndTimeWithTimeZone.plusDays(1);
      }

      // Zoned arithmetic means a daylight-saving change in between adds or removes an hour from
      // the result.
      Duration duration = Duration.between(nowWithTimeZone, desiredEndTimeWithTimeZone);
      return duration.toMillis();
   }
}
