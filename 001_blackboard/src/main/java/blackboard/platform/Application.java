package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;

/**
 * A command-line program run by the {@link ApplicationLauncher} once the platform services are up.
 * Implementations need a public no-argument constructor.
 */
@PublicAPI
public interface Application
{
  /**
   * Prepares the application.
   *
   * @param config the configuration service, holding the application's settings if a configuration
   *          file was given
   * @param args the command-line arguments
   * @throws InitializationException when the application cannot run with these arguments
   */
  void init(ConfigurationService config, String[] args) throws InitializationException;

  /**
   * Runs the application.
   *
   * @return the outcome; its exit status becomes the process exit status
   */
  ResultCode execute();

  /**
   * Asks the application to stop; called when the process is being terminated, and also after a
   * normal finish.
   */
  void abort();
}
