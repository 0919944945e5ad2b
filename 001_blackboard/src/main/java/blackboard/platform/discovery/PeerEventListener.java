package blackboard.platform.discovery;

/**
 * Receives notifications from the {@link PeerDiscoveryManager} when peer services become
 * available or unavailable. The manager asks each listener which events it wants before handing
 * them on.
 */
public interface PeerEventListener
{
  /**
   * @return true if the listener also wants the events of services registered by this node
   */
  public boolean listenToSelf();

  /**
   * @param serviceId identifies the type of service
   * @return true if the listener wants the events of the given service
   */
  public boolean listensToService(String serviceId);

  /**
   * A peer service has become available.
   * @param service the registration of the service
   */
  public void peerAdded(PeerService service);

  /**
   * A peer service has become unavailable.
   * @param service the registration of the service
   */
  public void peerRemoved(PeerService service);

  /**
   * This node's services had been marked inactive by another node and are active again.
   */
  public void nodeResumed();
}
