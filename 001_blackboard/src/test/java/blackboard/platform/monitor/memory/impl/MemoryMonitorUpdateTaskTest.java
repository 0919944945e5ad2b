/*
 * Takes the first memory pool the service names, attaches a listener that queues each event from
 * its monitor, and runs the update task once. The event that arrives within five seconds must name
 * that pool and report a used amount of zero or more. The listener is removed in the finally
 * block.
 */
package blackboard.platform.monitor.memory.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.monitor.memory.MemoryMonitor;
import blackboard.platform.monitor.memory.MemoryMonitorEvent;
import blackboard.platform.monitor.memory.MemoryMonitorListener;
import blackboard.platform.monitor.memory.MemoryMonitorService;
import blackboard.platform.monitor.memory.MemoryMonitorServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemoryMonitorUpdateTaskTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void updateSendsThePoolUsageToListeners() throws Exception
  {
    MemoryMonitorService service = MemoryMonitorServiceFactory.getInstance();
    // At least one pool name is needed; an empty list throws here.
    String pool = service.getMemoryPoolNames().get(0);
    MemoryMonitor monitor = service.getMonitor(pool);
    BlockingQueue<MemoryMonitorEvent> events = new ArrayBlockingQueue<>(10);
    // ArrayBlockingQueue.add throws once its 10 slots are full.
    MemoryMonitorListener listener = events::add;
    monitor.addMonitorListener(listener);
    try
    {
      MemoryMonitorUpdateTask.executeImmediate(service);
      MemoryMonitorEvent event = events.poll(5, TimeUnit.SECONDS);
      assertNotNull(event);
      assertEquals(pool, event.getPoolInfo().getPoolName());
      assertTrue(event.getPoolInfo().getMemoryUsage().getUsed() >= 0);
    }
    finally
    {
      monitor.removeMonitorListener(listener);
    }
  }
}
