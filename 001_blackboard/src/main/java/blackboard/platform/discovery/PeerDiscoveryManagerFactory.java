package blackboard.platform.discovery;

import blackboard.platform.discovery.impl.PeerDiscoveryManagerImpl;

/**
 * Hands out the one {@link PeerDiscoveryManager} of this process, so that its node id, registered
 * services and listeners are shared by all callers.
 */
public final class PeerDiscoveryManagerFactory
{
  /**
   * Created once, when the factory class is first used. A second instance would split the node id,
   * registered services and listeners between callers.
   */
  private static final PeerDiscoveryManager INSTANCE = new PeerDiscoveryManagerImpl();

  private PeerDiscoveryManagerFactory()
  {
  }

  public static PeerDiscoveryManager getInstance()
  {
    return INSTANCE;
  }
}
