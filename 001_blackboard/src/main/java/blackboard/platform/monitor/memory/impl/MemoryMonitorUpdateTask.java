package blackboard.platform.monitor.memory.impl;

import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.monitor.memory.MemoryMonitorEvent;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitorServiceFactory;
import blackboard.util.singleton.SerialSingletonTimerTask;

import java.util.List;

/**
 * The timer task responsible for iterating over the memory pool monitors
 * and periodically firing a {@link MemoryMonitorEvent} for each monitor
 * that is monitoring.
 */
public class MemoryMonitorUpdateTask extends SerialSingletonTimerTask
{

  /**
   * Lock ID for the task.
   */
  private static final String LOCK_ID = "bb.monitor.memory";
  
  /**
   * Memory monitor service implementation.
   */
  private MemoryMonitorService _memoryMonitorService;

  /**
   * Constructor.
   */
  public MemoryMonitorUpdateTask()
  {
    // The lock ID passed to the serial singleton base; every instance of this task shares it.
    super(LOCK_ID);
  }
  
  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);
    // Looked up after super.init so the service is present before the first execute call.
    _memoryMonitorService = MemoryMonitorServiceFactory.getInstance();
  }
  
  @Override
  public long getBusyWaitInterval()
  {
    // Interval in milliseconds, so 5000L is five seconds.
    return 5000L; // 5 seconds
  }
  
  @Override
  public void execute() throws Exception
  {
    executeImmediate(_memoryMonitorService);
  }
  
  
  /**
   * Performs updates for the memory monitors in the given memory monitor
   * service. This method can be used when an immediate update to
   * listeners is desired.
   * @param memoryMonitorService a memory monitor service.
   */
  public static void executeImmediate(MemoryMonitorService memoryMonitorService)
  {
    List<String> poolNames = memoryMonitorService.getMemoryPoolNames();
    for( String poolName : poolNames )
    {
      // The cast assumes every monitor from this service is a MemoryMonitorImpl; any other type
      // throws ClassCastException here.
      MemoryMonitorImpl monitor = 
        (MemoryMonitorImpl) memoryMonitorService.getMonitor(poolName);
      // Monitors that are not monitoring get no event, so their listeners see nothing from this
      // pass.
      if( monitor.isMonitoring() )
      {
        monitor.getMonitorSupport().fireEvent(new MemoryMonitorEvent(monitor));
      }
    }
  }
}
