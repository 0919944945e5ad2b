package blackboard.platform.messagequeue.impl.activemq;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.activemq.command.DiscoveryEvent;
import org.apache.activemq.transport.discovery.DiscoveryAgent;
import org.apache.activemq.transport.discovery.DiscoveryListener;

/**
 * Bridges the peer discovery manager and ActiveMQ discovery. The broker is published under
 * SERVICE_ID, and peers published under that ID are passed to the DiscoveryListener as add and
 * remove events.
 */
public class PeerDiscoveryAgent implements DiscoveryAgent
{
  /**
   * The service ID that we use to register the broker service with Blackboard 
   * as well as the service ID for the client (for finding the broker).
   */
  public static final String SERVICE_ID = "activemq_broker";
  
  /**
   * Gets the service URL of the broker. The URL is set by {@link #registerService(String)};
   * if called before then, this method may return a null value.
   * @return the service URL for the Blackboard node
   */
  @VisibleForTesting
  String getServiceUrl()
  {
    return _serviceUrl;
  }
  
  /*
   * Partial DiscoveryAgent Implementation =================================================
   */

  @Override
  public void registerService(String name)
  {
    // This only records the URL. Nothing is published until start() calls registerBroker().
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    String externalName = config.getBbProperty("bbconfig.appserver.external.address");
    if (StringUtil.notEmpty(externalName))
    {
      String transportPort = config.getBbProperty("bbconfig.messagequeue.transport.port", "61616");
      // Build an NIO transport URL from the external address
      _serviceUrl = String.format("nio://%s:%s", externalName, transportPort);
    }
    else
    {
      // No external address configured; use the name supplied by the broker.
      // The broker itself is registered during start().
      _serviceUrl = name;
    }
  }

  @Override
  public void setDiscoveryListener(DiscoveryListener listener)
  {
    _discoveryListener = listener;
  }

  @Override
  public void start()
  {
    // The compare-and-set makes start() idempotent. A second call returns before the listener is
    // registered again.
    if (!_started.compareAndSet(false, true))
    {
      // Already started
      return;
    }
    
    // Each step checks its own precondition and silently skips if it fails. The broker needs a
    // service URL and the client needs a DiscoveryListener, so both registerService and
    // setDiscoveryListener must come before start().
    registerBroker();
    registerClient();
  }
  
  /**
   * Register the broker as a service with the peer discovery manager.
   */
  private void registerBroker()
  {
    // This skips when registerService was never called, or was given a null or empty name.
    if (!_started.get() || StringUtil.isEmpty(_serviceUrl))
    {
      return;
    }
      
    PeerDiscoveryManager peerMgr = PeerDiscoveryManagerFactory.getInstance();
    peerMgr.registerService(SERVICE_ID, _serviceUrl);
  }
  
  /**
   * Register the client (this instance) as a listener.
   * This step also searches for an existing broker after registering the listener. 
   */
  private void registerClient()
  {
    // Without a listener nothing is registered and no search runs. Setting a listener after
    // start() does not trigger registration later.
    if (!_started.get() || null == _discoveryListener)
    {
      return;
    }
    
    PeerDiscoveryManager peerMgr = PeerDiscoveryManagerFactory.getInstance();
    peerMgr.registerEventListener(getPeerEventListener());
    
    // See if there are any existing brokers
    findCurrentBroker();
  }
  
  /**
   * Finds the current brokers in the discovery service and fires an "onServiceAdd" event for each of them.
   * A warning is logged if more than one broker is found.
   */
  protected void findCurrentBroker()
  {
    PeerDiscoveryManager peerMgr = PeerDiscoveryManagerFactory.getInstance();
    // Every broker found is announced to the listener. Finding more than one only logs a warning;
    // none are dropped.
    List<PeerService> existingPeers = peerMgr.findPeers(SERVICE_ID, true);
    if (existingPeers.size() > 1)
    {
      LogServiceFactory.getInstance().logWarning("PeerDiscoveryAgent: Multiple brokers found: " + existingPeers);
    }
    for (PeerService peer : existingPeers)
    {
      fireOnServiceAdd(peer);
    }
  }

  @Override
  public void stop()
  {
    // The flag is cleared first so that a later start() passes its compare-and-set and registers
    // again.
    _started.set(false);
    unregisterBroker();
  }
  
  /**
   * Unregister the broker as a service with the peer discovery manager.
   */
  private void unregisterBroker()
  {
    // This mirrors registerBroker: with no URL recorded, nothing was published, so nothing is
    // removed.
    if (StringUtil.isEmpty(_serviceUrl))
    {
      return;
    }
    PeerDiscoveryManagerFactory.getInstance().unregisterService(SERVICE_ID);
  }

  /**
   * ActiveMQ failure reports are ignored. Brokers only disappear through peerRemoved.
   */
  @Override
  public void serviceFailed(DiscoveryEvent event)
  {
    // Intentional noop
  }
  
  /*
   * Event Listener ========================================================================
   */

  /**
   * Gets the peer event listener to register with the peer discovery manager.
   * <p>
   * This is a very simple listener that only listens for the broker service and
   * also gets events for its own node.
   */
  protected AgentPeerEventListener getPeerEventListener()
  {
    return _peerEventListener;
  }
  
  /**
   * Fires a new DiscoveryEvent for the provided service.
   * @param service the service supplied by the Peer Discovery Manager
   */
  private void fireOnServiceAdd(PeerService service)
  {
    // Events that arrive before a listener is set are dropped, not queued.
    if (null == _discoveryListener)
    {
      return;
    }
    _discoveryListener.onServiceAdd(buildDiscoveryEvent(service));
  }

  /**
   * Fires a DiscoveryEvent to signal that the provided service is no longer available.
   * @param service the service supplied by the Peer Discovery Manager
   */
  private void fireOnServiceRemove(PeerService service)
  {
    if (null == _discoveryListener)
    {
      return;
    }
    _discoveryListener.onServiceRemove(buildDiscoveryEvent(service));
  }
  
  /**
   * Builds a DiscoveryEvent using the provided service.
   * @param service the service supplied by the Peer discovery manager
   * @return a discovery event derived from the service
   */
  private DiscoveryEvent buildDiscoveryEvent(PeerService service)
  {
    // The payload published by registerBroker, the broker URL, becomes the event's service name.
    DiscoveryEvent event = new DiscoveryEvent(service.getPayload());
    event.setBrokerName(service.getNodeId()); // Stores the node ID as the broker name
    return event;
  }
  
  /*
   * Members =============================================================================== 
   */
  
  /** Listener to be notified about new (and old) brokers */
  private DiscoveryListener _discoveryListener;
  
  /** The URL for the registered service, if any. */
  private String _serviceUrl;
  
  /**
   * Keeps track of whether this instance has been started (but not stopped).
   */
  private final AtomicBoolean _started = new AtomicBoolean(false);
  
  /** Listener to use for the PeerDiscoveryManager */
  private final AgentPeerEventListener _peerEventListener = new AgentPeerEventListener();
  
  /*
   * Inner Classes ========================================================================
   */
  
  /**
   * Basic PeerEvent listener that listens for the "activemq_broker" service ID, 
   * and is interested in our own node events.
   */
  protected class AgentPeerEventListener implements PeerEventListener
  {
    @Override
    public boolean listensToService(String serviceId)
    {
      // Every other service ID is filtered out, so only broker registrations reach the
      // DiscoveryListener.
      return SERVICE_ID.equals(serviceId);
    }
    
    @Override
    public boolean listenToSelf()
    {
      // We're interested in local node events as well.
      return true;
    }

    @Override
    public void peerAdded(PeerService service)
    {
      fireOnServiceAdd(service);
    }

    @Override
    public void peerRemoved(PeerService service)
    {
      fireOnServiceRemove(service);
    }

    @Override
    public void nodeResumed()
    {
      // Not used.
    }
  }
}
