/*
 * Asks the configuration service on each call and keeps no state of its own.
 */
package blackboard.platform.cloud.impl;

import blackboard.platform.cloud.CloudManager;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationServiceFactory;

/**
 * Reads the cloud switch from the configuration (bb-config.properties).
 */
public class CloudManagerImpl implements CloudManager
{
  @Override
  public boolean isCloudEnabled()
  {
    // parseBoolean gives true only for "true" in any case; any other value, or an absent key,
    // gives false.
    return Boolean.parseBoolean(ConfigurationServiceFactory.getInstance().getBbProperty(BbConfig.BBCONFIG_CLOUD_LEARN_ENABLED, "false"));
  }
}
