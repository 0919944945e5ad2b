package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;

/**
 * A service that the {@link BbServiceManager} creates from the service configuration and registers
 * under {@link #getServiceInterface()}.
 * <p>
 * Life cycle: {@link #serviceInit(ConfigurationService)} is called on each service in the configured
 * order; once all are initialized and registered, {@link #serviceStartup()} is called on each in the
 * same order; {@link #serviceShutdown()} is called in the reverse order when the platform stops. A
 * service that has nothing to do in a phase need not implement its method.
 */
@PublicAPI
public interface CorePlatformService
{
  /**
   * Initializes the service. By default there is nothing to initialize.
   *
   * @param config the configuration service, through which the service reads its parameters
   *          (<code>blackboard.service.&lt;name&gt;.param.&lt;key&gt;</code>)
   * @throws InitializationException if the service cannot start
   * @throws BbServiceException if the service cannot start
   */
  default void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException
  {
    // Nothing to initialize unless the service overrides this.
  }

  /**
   * Starts the work of the service, once every configured service is initialized and registered. By
   * default there is nothing to start.
   *
   * @throws BbServiceException if the service cannot start
   */
  default void serviceStartup() throws BbServiceException
  {
    // Nothing to start unless the service overrides this.
  }

  /**
   * Releases the resources of the service. By default there is nothing to release.
   *
   * @throws BbServiceException if the service fails to shut down cleanly
   */
  default void serviceShutdown() throws BbServiceException
  {
    // Nothing to release unless the service overrides this.
  }

  /**
   * @return the interface (or class) under which the service is registered and looked up
   */
  Class<?> getServiceInterface();
}
