package blackboard.platform.cloudstorageintegration;

import blackboard.base.IFactory;
import blackboard.platform.extension.util.ExtensionIFactory;

/**
 * A CloudStorageIntegrationManager manages various cloud storage integration settings in Learn.
 * It serves as a container for cloud storage integration plugins to provide specific configurations.
 */
public interface CloudStorageIntegrationManager
{
  String EXTENSION_POINT = "blackboard.platform.cloudStorageIntegrationManager";
  /**
   * The factory is bound to the extension point, so a plugin registered there supplies the
   * implementation.
   */
  IFactory<CloudStorageIntegrationManager> Factory = ExtensionIFactory.getFactory(CloudStorageIntegrationManager.class,
      EXTENSION_POINT, true);

  /**
   * Determines Whether Kloudless cloud storage integration is available
   * @return Whether Kloudless is available
   */
  default boolean isKloudlessAvailable()
  {
    return false;
  }

  /**
   * @return Kloudless client ID if Kloudless is enabled, or null otherwise
   */
  default String getKloudlessClientId()
  {
    return null;
  }

  /**
   * @return Kloudless endpoint base URL if Kloudless is enabled, or null otherwise
   */
  default String getKloudlessEndpointBaseURL()
  {
    return null;
  }
}
