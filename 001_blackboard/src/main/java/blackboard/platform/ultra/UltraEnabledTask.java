package blackboard.platform.ultra;

import blackboard.platform.log.Log;

/**
 * Extension that is run when the Ultra UI is enabled.
 */
public interface UltraEnabledTask
{
  public static final String EXTENSION_POINT = "blackboard.platform.ultraEnabledTask";

  /**
   * Executes the task that is to be run when the Ultra UI is enabled.
   */
  public void run(Log log, boolean firstTimeEnabled) throws RuntimeException;

}
