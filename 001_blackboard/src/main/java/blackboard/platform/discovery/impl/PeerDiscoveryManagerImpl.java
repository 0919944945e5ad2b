package blackboard.platform.discovery.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManager;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.StringUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.RandomUtils;

/**
 * Public manager for the peer discovery service.
 * Clients should use the methods defined in the PeerDiscoveryManager class.
 * @see PeerDiscoveryManagerFactory
 */
public class PeerDiscoveryManagerImpl implements PeerDiscoveryManager
{
  /**
   * Matches the "pid@host" form of the runtime MXBean name; for "1234@server" group 1 gives
   * "1234".
   */
  private final static Pattern PID_PATTERN = Pattern.compile("^(\\d+)@.*");
  /**
   * Asynchronous timer task that updates the refresh.
   */
  private static PeerDiscoveryTask TASK = new PeerDiscoveryTask();

  /** Ordered list of currently registered listeners */
  private final List<PeerEventListener> _eventListeners = new CopyOnWriteArrayList<PeerEventListener>();

  /** Registered services state in last heartbeat */
  private final List<PeerService> _knownServices = new ArrayList<PeerService>();

  /** Active services for this node, in order to prevent double registration by mistake */
  private final Set<String> _myServices = new HashSet<String>();

  /** Cached identifier for the node - only calculate once since it will remain stable for the session */
  private String _nodeId;

  @Override
  public PeerService registerService(String serviceId, String payload)
  {
    return registerService(serviceId, payload, false);
  }

  public PeerService registerService(String serviceId, String payload, boolean manualDeleteInd)
  {
    if (StringUtil.isEmpty(serviceId)) {
      throw new IllegalArgumentException("Missing service");
    }
    if (StringUtil.isEmpty(payload)) {
      throw new IllegalArgumentException("Missing payload");
    }
    // Guards against the same service being registered twice within this node; other nodes are
    // tracked only through the table.
    if (_myServices.contains(serviceId)) {
      throw new IllegalStateException("Attempting to register the same service twice: " + serviceId);
    }

    PeerService peer = new PeerService(getNodeId(), serviceId, payload);
    peer.setManualDeleteInd(manualDeleteInd);

    // addOrUpdate replaces any existing row for this node and service, so a leftover row from an
    // earlier run is overwritten, not duplicated.
    PeerServiceDAO.get().addOrUpdate(peer);
    _myServices.add(serviceId);
    // Starting the timer task here keeps heartbeats running once this node has something
    // registered.
    TASK.start();

    return peer;
  }

  public void unregisterService(String serviceId)
  {
    // Removed from the local set before the database delete, so the service can be registered
    // again even if no row is found.
    _myServices.remove(serviceId);
    PeerService ps = PeerServiceDAO.get().loadByNodeIdAndService(getNodeId(), serviceId);
    if (null != ps) {
      PeerServiceDAO.get().delete(ps);
    }
  }

  @Override
  public void unregisterServiceAndKeepHeartbeat(String serviceId)
  {
    // Only the local set changes; the database row and heartbeat stay, so peers still see this
    // service until the row is purged.
    _myServices.remove(serviceId);
  }

  public List<PeerService> findPeers(String serviceId, boolean includeSelf)
  {
    List<PeerService> peers = new ArrayList<PeerService>();
    String nodeId = getNodeId();

    PeerServiceDAO peerDao = PeerServiceDAO.get();
    for (PeerService peer : peerDao.loadActiveByService(serviceId)) {
      // Compares node ids; with includeSelf false, the rows from this application node are
      // skipped.
      if (!includeSelf && (nodeId.equals(peer.getNodeId()))) {
        continue;
      }
      peers.add(peer);
    }
    // Looking up peers also starts the timer, so refreshes and heartbeats run even on nodes that
    // only consume services.
    TASK.start();
    return Collections.unmodifiableList(peers);
  }

  public String getNodeId()
  {
    // Built lazily and cached; the id should not change while the process runs, or this node's
    // rows would no longer match.
    if (null == _nodeId) {
      _nodeId = buildNodeId();
    }
    return _nodeId;
  }

  /**
   * Create an identifier that is as specific and descriptive as possible in order to persist.
   * Can be overridden by clients that overcome possible restrictions in this method.
   * @return Unique identifier, no longer than 255 characters, with a sensible component part for easier debugging.
   */
  protected String buildNodeId()
  {
    String hostname = getHostname();
    String pid = Integer.toString(getPid());
    // reserve space for the colon separator
    int maxHostnameLen = 255 - pid.length() - 1;
    if (hostname.length() > maxHostnameLen) {
      hostname = hostname.substring(0, maxHostnameLen);
    }
    return hostname + ":" + pid;
  }

  private String getHostname()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.fullhostname");
  }

  protected int getPid()
  {
    String jvmInfo = ManagementFactory.getRuntimeMXBean().getName();
    Matcher matcher = PID_PATTERN.matcher(jvmInfo);
    if (matcher.matches()) {
      return Integer.valueOf(matcher.group(1));
    }
    LogServiceFactory.getInstance().logWarning("Can't parse PID from " + jvmInfo);
    // When the PID cannot be parsed, a random number is used instead, so the node id is not stable
    // across restarts.
    return RandomUtils.nextInt();
  }

  public void registerEventListener(PeerEventListener listener)
  {
    if (null == listener) {
      throw new IllegalArgumentException("null listener");
    }
    _eventListeners.add(listener);
  }

  public boolean unregisterEventListener(PeerEventListener listener)
  {
    return _eventListeners.remove(listener);
  }

  public List<PeerEventListener> getEventListeners()
  {
    return Collections.unmodifiableList(_eventListeners);
  }

  public void sendHeartbeat()
  {
    PeerServiceDAO peerDao = PeerServiceDAO.get();
    // check for other unhealthy nodes
    String nodeId = getNodeId();

    // Must be checked before updateLastSeen, which refreshes this node's rows and would hide that
    // they had gone inactive.
    boolean hadInactive = peerDao.hasInactive(nodeId);
    peerDao.updateLastSeen(nodeId);

    // somewhere along the line slower nodes were marked inactive
    if (hadInactive) {
      LogServiceFactory.getInstance().logDebug("Peer services were marked inactive by another node");
      for (PeerEventListener listener : _eventListeners) {
        listener.nodeResumed();
      }
    }
  }

  public void purgeStalePeerServices()
  {
    PeerServiceDAO peerDao = PeerServiceDAO.get();
    peerDao.deleteStale();
  }

  @Override
  public void releasePeerServicesDeadRowVersions()
  {
    PeerServiceDAO.get().releaseDeadRowVersions();
  }

  public void refreshPeerServices()
  {
    PeerServiceDAO peerDao = PeerServiceDAO.get();

    List<PeerService> currentServices = peerDao.loadActive();

    List<PeerService> added = new ArrayList<PeerService>(currentServices);
    // removeAll depends on PeerService equality; only entries that are new since the last refresh
    // stay in added.
    added.removeAll(_knownServices);

    List<PeerService> removed = new ArrayList<PeerService>(_knownServices);
    removed.removeAll(currentServices);

    // Known state is updated before listeners are called, so a failing listener does not cause the
    // same event to be sent again.
    _knownServices.addAll(added);
    _knownServices.removeAll(removed);

    if (LogServiceFactory.getInstance().isDebugEnabled()) {
      debugLogEvents(added, "added");
      debugLogEvents(removed, "removed");
    }

    for (PeerEventListener listener : _eventListeners) {
      for (PeerService service : filterEvents(listener, added)) {
        // Each callback is caught on its own, so one failing listener does not stop the others or
        // the remaining events.
        try {
          listener.peerAdded(service);
        }
        catch (Exception e) {
          LogServiceFactory.getInstance().logError("Listener failed", e);
        }
      }
      for (PeerService service : filterEvents(listener, removed)) {
        try {
          listener.peerRemoved(service);
        }
        catch (Exception e) {
          LogServiceFactory.getInstance().logError("Listener failed", e);
        }
      }
    }
  }

  private void debugLogEvents(List<PeerService> events, String eventType)
  {
    for (PeerService service : events) {
      LogServiceFactory.getInstance().logDebug("Peer service " + eventType + ": " + service);
    }
  }

  private List<PeerService> filterEvents(PeerEventListener listener, List<PeerService> events)
  {
    List<PeerService> filtered = new ArrayList<PeerService>();
    for (PeerService service : events) {
      // Filtering is done per listener, because each listener decides whether to see its own
      // node's services and which service ids it handles.
      if (!listener.listenToSelf() && service.getNodeId().equals(getNodeId())) {
        continue;
      }
      if (!listener.listensToService(service.getServiceId())) {
        continue;
      }
      filtered.add(service);
    }
    return filtered;
  }

  /**
   * Register a different timer task.
   * Call this during system initialization (interceptor).
   * @param task The new task instance to register.
   * @return The previously registered instance.
   */
  public static PeerDiscoveryTask setTimerTask(PeerDiscoveryTask task)
  {
    // Swaps the static task for all instances; the old task is returned so the caller can stop it
    // or restore it.
    PeerDiscoveryTask original = TASK;
    TASK = task;
    return original;
  }
}
