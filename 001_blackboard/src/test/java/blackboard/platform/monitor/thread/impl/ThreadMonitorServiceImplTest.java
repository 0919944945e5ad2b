/*
 * Checks the thread monitor service against the test's own thread: its name is among the listed
 * names and its id is in the thread dump. No thread may be reported as deadlocked.
 */
package blackboard.platform.monitor.thread.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.monitor.thread.ThreadMonitorService;
import blackboard.platform.monitor.thread.ThreadMonitorServiceFactory;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThreadMonitorServiceImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void threadDumpHoldsTheCallingThreadAndNoDeadlock()
  {
    ThreadMonitorService service = ThreadMonitorServiceFactory.getInstance();
    assertTrue(service.getThreadNames().contains(Thread.currentThread().getName()));
    assertTrue(service.getThreadDump().stream().anyMatch(t -> t.getThreadId() == Thread.currentThread().getId()));
    // An empty list means no deadlock was found at the time of the call.
    assertTrue(service.getDeadlockedThreads().isEmpty());
  }
}
