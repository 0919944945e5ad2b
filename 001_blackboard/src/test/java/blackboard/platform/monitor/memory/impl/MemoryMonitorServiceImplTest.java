/*
 * After the platform has started, PanicRoom.getInstance() must report isAlive, which the memory
 * monitor service's start is expected to bring about.
 */
package blackboard.platform.monitor.memory.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;
import blackboard.util.memory.PanicRoom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MemoryMonitorServiceImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void startOfTheServiceStartsThePanicRoom()
  {
    assertTrue(PanicRoom.getInstance().isAlive());
  }
}
