package blackboard.platform.servlet.processing;

import blackboard.platform.CorePlatformService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Platform service running long tasks on a thread pool; a stored task can be found again by its key while it runs.
 */
public interface LongRunningTaskThreadPoolService extends CorePlatformService
{
  Future<?> executeTask(Callable<?> aWorker);

  /**
   * storeTask decides whether the task is kept, so that the key lookups below can find it while it
   * runs.
   */
  Future<?> executeTask(Callable<?> aWorker, boolean storeTask);

  Future<?> executeTask(Callable<?> aWorker, boolean storeTask, String threadName);

  boolean isFutureDone(String id);

  Future<?> getFutureByKey(String id);

  Callable<?> getCallableByKey(String id);
}
