/*
 * Checks that the Ultra UI manager reads its decision flag from the system registry, then queues
 * the task made for Ultra being enabled and expects it to end as COMPLETE. The platform is started
 * once for the class, before any test runs.
 */
package blackboard.platform.ultra.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.queue.QueuedTaskManagerFactory;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.ultra.UltraEnabledQueuedOperation;
import blackboard.platform.ultra.UltraUiManager;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Ultra settings live in the system registry; the task queued when Ultra is enabled runs the
 * registered enablement tasks.
 */
class UltraUiManagerImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void settingsAreReadFromTheRegistryAndTheEnabledTaskRuns() throws Exception
  {
    UltraUiManager mgr = UltraUiManager.Factory.getInstance();
    SystemRegistryUtil.setBoolean( "ultraui.decision.enabled", true );
    assertTrue( mgr.isUltraUiDecisionEnabled() );

    QueueTask task = UltraEnabledQueuedOperation.createTask( Boolean.TRUE );
    QueuedTaskManagerFactory.getInstance().addTask( task );
    QueueTask.Status status = QueueTask.Status.WAITING;
    // The loop polls at most 100 times with a 200 ms sleep each, about 20 seconds in all. It stops
    // early once the status is neither WAITING nor RUNNING. If time runs out, the status is still
    // one of those two and the assertion below fails.
    for ( int i = 0; i < 100 && ( status == QueueTask.Status.WAITING || status == QueueTask.Status.RUNNING ); i++ )
    {
      Thread.sleep( 200 );
      // The status is reloaded from the database by the task's id on each pass, so it shows the
      // queue's progress.
      status = QueueTaskDbLoader.Default.getInstance().loadById( task.getId() ).getStatus();
    }
    assertEquals( QueueTask.Status.COMPLETE, status );
  }
}
