/*
 * Checks that the task manager service has registered the peer-table rotation, membership activity
 * and recycle-bin cleanup tasks. It then runs two of them synchronously and expects each to have a
 * last-completed record afterwards.
 */
package blackboard.platform.impl.services.task;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaskManagerServiceTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void tasksOfTheConfigAreRegisteredAndRun() throws Exception
  {
    TaskManagerService tms = TaskManagerServiceFactory.getInstance();
    Set<String> keys = tms.getRegisteredTasks().stream().map(TaskDescriptor::getKey).collect(Collectors.toSet());
    // containsAll allows other registered tasks as well; the full key set serves as the failure
    // message, so a missing key shows what was found.
    assertTrue(keys.containsAll(Set.of("bb.peer.table.rotate", "bb.course.membership.activity",
                                       "bb.filesystem.recyclebin.cleanup")), keys.toString());

    // Running synchronously means the completion records exist before the checks below.
    tms.runTaskSynchronously("bb.peer.table.rotate");
    tms.runTaskSynchronously("bb.filesystem.recyclebin.cleanup");

    assertNotNull(tms.getLastCompletedByKey("bb.peer.table.rotate"));
    assertNotNull(tms.getLastCompletedByKey("bb.filesystem.recyclebin.cleanup"));
  }
}
