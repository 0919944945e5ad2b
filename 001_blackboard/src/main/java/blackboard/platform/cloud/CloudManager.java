package blackboard.platform.cloud;

import blackboard.platform.cloud.impl.CloudManagerImpl;

/**
 * Tells whether this installation is connected to the cloud services.
 */
public interface CloudManager
{
  /**
   * @return true when bbconfig.cloud.learn.enabled is set to true
   */
  boolean isCloudEnabled();

  /** Hands out the one manager. */
  public static final class Factory
  {
    /**
     * Eagerly created single instance.
     */
    private static final CloudManager INSTANCE = new CloudManagerImpl();

    private Factory()
    {
    }

    public static CloudManager getInstance()
    {
      return INSTANCE;
    }
  }
}
