package blackboard.platform.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbLoader;
import blackboard.platform.queue.persist.QueueTaskDbPersister;
import blackboard.test.PlatformTestSupport;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queued tasks run on the manager's workers; a failing operation (ErrorHandlingTestTask, bound as a
 * queuedOperation extension) leaves its task marked with errors or deletes it, as its arguments say.
 */
class QueuedTaskManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static Id runToEnd(QueueTask task) throws Exception
  {
    QueuedTaskManagerFactory.getInstance().addTask(task);
    // The future can complete before the stored status is final, or another worker may run the
    // task; the loop polls up to 100 times at 100 ms, about 10 s.
    QueuedTaskManagerFactory.getInstance().runTaskImmediately(task.getId()).get(60, TimeUnit.SECONDS);
    // another worker may have claimed it first: wait until it left the running states
    QueueTaskDbLoader loader = QueueTaskDbLoader.Default.getInstance();
    for (int i = 0; i < 100; i++)
    {
      try
      {
        QueueTask.Status status = loader.loadById(task.getId()).getStatus();
        if (status != QueueTask.Status.WAITING && status != QueueTask.Status.ASSIGNED
            && status != QueueTask.Status.RUNNING)
        {
          break;
        }
      }
      catch (KeyNotFoundException e)
      {
        // A missing row means the task was deleted, which is an end state for the dropped case.
        break;
      }
      Thread.sleep(100);
    }
    return task.getId();
  }

  @Test
  void failedTaskIsKeptWithErrorsOrDeleted() throws Exception
  {
    QueueTaskDbLoader loader = QueueTaskDbLoader.Default.getInstance();

    // With second argument true, the failed task is kept and marked COMPLETE_ERRORS.
    Id kept = runToEnd(ErrorHandlingTestTask.createTaskInternal(false, true));
    assertEquals(QueueTask.Status.COMPLETE_ERRORS, loader.loadById(kept).getStatus());
    // Deletes the kept task so it does not stay in the queue table.
    QueueTaskDbPersister.Default.getInstance().deleteById(kept);

    // With second argument false, the failed task is deleted.
    Id dropped = runToEnd(ErrorHandlingTestTask.createTaskInternal(false, false));
    assertThrows(KeyNotFoundException.class, () -> loader.loadById(dropped));
  }
}
