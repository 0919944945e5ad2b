package blackboard.platform.discovery;

import java.util.List;

/**
 * Main access point to the peer discovery services.
 */
public interface PeerDiscoveryManager
{
  /**
   * Register a service
   * @param serviceId Identifies the type of service
   * @param payload   Connection details for this service (IP, port, etc). Must be non-null, but can refer to other data.
   * @return PeerService instance for the registration
   */
  public PeerService registerService(String serviceId, String payload);

  /**
   * Register a service
   * @param serviceId Identifies the type of service
   * @param payload   Connection details for this service (IP, port, etc). Must be non-null, but can refer to other data.
   * @param manualDeleteIndicator  Whether listeners should ignore nodes becoming unavailable. Set to true when deletion
   *                               is done by clients manually.
   * @return PeerService instance for the registration
   */
  public PeerService registerService(String serviceId, String payload, boolean manualDeleteIndicator);

  /**
   * Remove a registration.
   * Does nothing if the service is not registered.
   * @param serviceId Identifies the type of service
   */
  public void unregisterService(String serviceId);

  /**
   * Remove a registration, but keep the periodic heartbeat alive.
   *
   * @param serviceId Identifies the type of service
   */
  public void unregisterServiceAndKeepHeartbeat(String serviceId);

  /**
   * Find services that have registered to provide a particular function
   * @param serviceId     Identifies the type of service
   * @param includeSelf   Include services from this application (for tasks running on multiple cluster nodes)
   * @return List of known systems that have registered providing the specified service
   */
  public List<PeerService> findPeers(String serviceId, boolean includeSelf);

  /**
   * Add an event listener
   * @param listener Peer service implementation to receive a notification when services become available or unavailable
   * @throws IllegalArgumentException if the listener is null
   */
  public void registerEventListener(PeerEventListener listener);

  /**
   * Remove an event listener
   * @param listener Registered listener
   * @return true if there was a matching listener
   */
  public boolean unregisterEventListener(PeerEventListener listener);

  /**
   * @return  Unmodifiable list of registered listeners
   */
  public List<PeerEventListener> getEventListeners();

  /**
   * Internal heartbeat method called periodically by the timer task
   */
  public void sendHeartbeat();

  /**
   * Internal method that delivers notifications to listeners when the set of known services changes
   */
  public void refreshPeerServices();

  /**
   * Remove any entries in the table for nodes that haven't responded in the last few hours
   */
  public void purgeStalePeerServices();

  /**
   * Discover and activate the available rows if dead row versions are available.
   */
  public void releasePeerServicesDeadRowVersions();

  /**
   * Retrieve the underlying id used for identifying the application node.
   * If the node is part of a cluster, it might be identical to that used for clustering.
   * @return Unique id that can be used for "my" services.
   */
  public String getNodeId();
}
