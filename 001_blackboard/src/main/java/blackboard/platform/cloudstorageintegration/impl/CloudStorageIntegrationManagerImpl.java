package blackboard.platform.cloudstorageintegration.impl;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.cloudstorageintegration.CloudStorageIntegrationManager;
import blackboard.util.StringUtil;

/**
 * Cloud storage in the file picker through the Kloudless service, configured in the system
 * registry: the service is offered once both its client id and its endpoint are set.
 */
public class CloudStorageIntegrationManagerImpl implements CloudStorageIntegrationManager
{
  /** System registry key of the Kloudless application id. */
  public static final String CLIENT_ID_KEY = "cloud_storage_kloudless_client_id";

  /** System registry key of the base URL of the Kloudless API. */
  public static final String ENDPOINT_KEY = "cloud_storage_kloudless_endpoint";

  @Override
  public boolean isKloudlessAvailable()
  {
    // Both settings must be non-empty; an empty string counts as unset, the same as an absent key.
    return StringUtil.notEmpty( getKloudlessClientId() ) && StringUtil.notEmpty( getKloudlessEndpointBaseURL() );
  }

  @Override
  public String getKloudlessClientId()
  {
    // Gives null when the key is absent from the registry.
    return SystemRegistryUtil.getString( CLIENT_ID_KEY, null );
  }

  @Override
  public String getKloudlessEndpointBaseURL()
  {
    // Gives null when the key is absent from the registry.
    return SystemRegistryUtil.getString( ENDPOINT_KEY, null );
  }
}
