package blackboard.platform.impl.services.task;

import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Decides where {@link BackendProcess} tasks run. A node is a back-end processor unless its
 * configuration sets {@link BbConfig#BACKEND_PROCESSOR} to false, so a single-node installation
 * runs every task.
 */
public final class BackendProcessUtil
{
  private BackendProcessUtil()
  {
  }

  /**
   * @return whether this node runs the tasks marked with {@link BackendProcess}
   */
  public static boolean isBackendProcessor()
  {
    // An absent setting defaults to "true", so the node runs the tasks. After trimming, only
    // "true" in any case counts as true; any other value, a typo included, makes the node not a
    // back-end processor.
    String value = ConfigurationServiceFactory.getInstance().getBbProperty(BbConfig.BACKEND_PROCESSOR, "true");
    return Boolean.parseBoolean(value.trim());
  }

  /**
   * @return whether the class (or a super class) is marked with {@link BackendProcess}
   */
  public static boolean isBackendProcess(Class<?> taskClass)
  {
    // Because BackendProcess is @Inherited, the mark on a super class is seen; a mark on an
    // interface is not.
    return taskClass != null && taskClass.isAnnotationPresent(BackendProcess.class);
  }
}
