package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.discovery.PeerDiscoveryManagerFactory;
import blackboard.platform.discovery.PeerEventListener;
import blackboard.platform.discovery.PeerService;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.jms.AcknowledgementMode;

/**
 * Holds at most one cache peer, replaced each time a broker is added; registerPeer and
 * unregisterPeer are not supported.
 */
public class BbJMSCacheManagerPeerProvider implements CacheManagerPeerProvider {
    /**
     * The node service to use for EhCache
     */
    public static final String SERVICE_ID = "ehcache_jms";

    private static final String CONFIG_FILE_PARAM = "blackboard.service.persistence.param.cache-config-file";
    private static final String CONFIG_EHCACHE = "ehcache.xml";

    private final List<CachePeer> _remoteCachePeers = new ArrayList<CachePeer>();

    private final EhcacheJMSPeerEventListener _ehcacheJmsPeerListener;

    private final CacheManager _cacheManager;

    private final boolean _listenToTopic;
    private TopicConnection _replicationTopicConnection;
    private TopicSession _topicPublisherSession;
    private TopicPublisher _topicPublisher;
    private TopicSubscriber _topicSubscriber;
    private BbJMSCachePeer _cachePeer;

    private boolean _connectionClosedOrFailed;
    private boolean _connectionStarted;

    /**
     * Constructor
     *
     * @param cacheManager             the cachemanager this peer provider is associated with
     * @param replicationTopicConnection topic connection used for replications
     */
    public BbJMSCacheManagerPeerProvider(CacheManager cacheManager, TopicConnection replicationTopicConnection,
            boolean listenToTopic) {
        super();
        _cacheManager = cacheManager;
        _replicationTopicConnection = replicationTopicConnection;
        _listenToTopic = listenToTopic;
        _connectionClosedOrFailed = false;
        _connectionStarted = false;

        // Register the service id
        registerService();

        _ehcacheJmsPeerListener = new EhcacheJMSPeerEventListener();
        PeerDiscoveryManagerFactory.getInstance().registerEventListener(_ehcacheJmsPeerListener);
    }

    // Register the ehcache service id if ehcache.xml is the configured cache config file
    private void registerService() {
        ConfigurationService configSvc = ConfigurationServiceFactory.getInstance();

        String config = configSvc.getBbProperty(CONFIG_FILE_PARAM);
        // The discovery service is registered only when the configured cache file is exactly
        // ehcache.xml.
        if (config != null && config.equals(CONFIG_EHCACHE)) {
            String hostname = configSvc.getBbProperty("bbconfig.appserver.fullhostname");
            PeerDiscoveryManagerFactory.getInstance().registerService(SERVICE_ID, hostname);
        }
    }

    /**
     * Closes all resources for the peer provider
     */
    @Override
    public void dispose() throws CacheException {
        // Shutdown order is peer, then producer, then consumer, then session, then connection, so
        // nothing is closed while something above it still uses it.
        String msg = "BbJMSCacheManagerPeerProvider for CacheManager %s being disposed";
        LogServiceFactory.getInstance().logInfo(
                String.format("BbJMSCacheManagerPeerProvider for CacheManager %s being disposed", _cacheManager.getName()));
        _remoteCachePeers.clear();

        if (_cachePeer != null) {
            _cachePeer.dispose();
        }

        JMSUtils.closeMessageProducer(_topicPublisher);
        // The subscriber is closed only when listening was requested, and the connection close is
        // told the same.
        if (_listenToTopic) {
            JMSUtils.closeMessageConsumer(_topicSubscriber);
        }

        JMSUtils.closeSession(_topicPublisherSession);

        JMSUtils.closeConnection(_replicationTopicConnection, _listenToTopic);
    }

    /**
     * The scheme used by the peer provider
     */
    @Override
    public String getScheme() {
        return "JMS";
    }

    /**
     * This call is not used by JMS.
     *
     * @return 0
     */
    @Override
    public long getTimeForClusterToForm() {
        LogServiceFactory.getInstance().logDebug("getTimeForClusterToForm called");
        return 0;
    }

    /**
     * Initialization, no-op for jms
     */
    @Override
    public void init() {
    }

    /**
     * Lists the remote CachePeers held by this provider.
     *
     * @return A list of {@link CachePeer} objects.
     * @throws CacheException
     */
    @Override
    public List<CachePeer> listRemoteCachePeers(Ehcache cache) throws CacheException {
        // The live internal list is returned, so callers see later clears and additions.
        return _remoteCachePeers;
    }

    @Override
    public void registerPeer(String peer) {
        throw new CacheException("Not implemented for JMS");
    }
    @Override
    public void unregisterPeer(String peer) {
        throw new CacheException("Not implemented for JMS");
    }

    /**
     * This is used instead of registerPeer and unregisterPeer. Disposes the current cache peer, opens a new
     * topic connection and creates a new cache peer that publishes to and listens on the replication topic.
     * @param topicConnectionFactory topic connection for the provider
     * @param replicationTopic topic used for replication
     * @param acknowledgementMode ack mode for topic
     */
    public void handleBrokerAdd(TopicConnectionFactory topicConnectionFactory, Topic replicationTopic,
            String acknowledgementMode) {
        TopicSession topicPublisherSession;
        TopicPublisher topicPublisher;
        TopicSubscriber topicSubscriber;
        try {
            _remoteCachePeers.clear();

            if (_cachePeer != null) {
                _cachePeer.dispose();
            }

            JMSUtils.closeConnection(_replicationTopicConnection, _listenToTopic);

            _replicationTopicConnection = topicConnectionFactory.createTopicConnection();
            // The flag is reset for the new connection; the listener sets it from a JMS thread
            // when that connection fails.
            _connectionClosedOrFailed = false;
            _replicationTopicConnection.setExceptionListener(exception -> {
                _connectionClosedOrFailed = true;
                LogServiceFactory.getInstance().logError("Exception on replication Connection", exception);
            });

            AcknowledgementMode effectiveAcknowledgementMode = AcknowledgementMode.forString(acknowledgementMode);

            topicPublisherSession = _replicationTopicConnection.createTopicSession(false,
                    effectiveAcknowledgementMode.toInt());
            topicPublisher = topicPublisherSession.createPublisher(replicationTopic);

            // Publishing and subscribing use separate sessions because a JMS session is
            // single-threaded and the subscriber delivers asynchronously.
            TopicSession topicSubscriberSession = _replicationTopicConnection.createTopicSession(false,
                    effectiveAcknowledgementMode.toInt());

            // The final true means noLocal, so this node ignores the messages it publishes itself.
            topicSubscriber = topicSubscriberSession.createSubscriber(replicationTopic, null, true);
        } catch (JMSException ex) {
            JMSUtils.closeConnection(_replicationTopicConnection, _listenToTopic);
            String msg = "Exception while creating JMS connections";
            LogServiceFactory.getInstance().logError("Exception while creating JMS connections", ex);
            throw new CacheException(msg, ex);
        }

        // Create the cache peer
        _cachePeer = new BbJMSCachePeer(_cacheManager, topicPublisher, topicPublisherSession);

        _remoteCachePeers.add(_cachePeer);

        try {
            // The listener is attached before start() so no message is delivered before the peer
            // can handle it.
            topicSubscriber.setMessageListener(_cachePeer);
            _replicationTopicConnection.start();
            _connectionStarted = true;
        } catch (JMSException ex) {
            JMSUtils.closeConnection(_replicationTopicConnection, _listenToTopic);
            String msg = "Exception while starting message publishing and listening";
            LogServiceFactory.getInstance().logError("Exception while starting message publishing and listening", ex);
            throw new CacheException(msg, ex);
        }

        LogServiceFactory.getInstance().logInfo("Broker Add handled and cache peers have subscription now");
    }

    public boolean isConnectionClosedOrFailed() {
        return _connectionClosedOrFailed;
    }

    public boolean isConnectionStarted() {
        // Becomes true only after a successful start and is never reset here, even after dispose.
        return _connectionStarted;
    }

    /**
     * Listens to a PeerEvent. This listener won't listen to itself
     *
     */
    protected static class EhcacheJMSPeerEventListener implements PeerEventListener {
        /**
         * Listen to self (no)
         *
         * @return true if it listens
         */
        @Override
        public boolean listenToSelf() {
            return false;
        }

        /**
         * Listen to service id
         *
         * @return true if it listens for service id
         */
        @Override
        public boolean listensToService(String serviceId) {
            return SERVICE_ID.equals(serviceId);
        }

        /**
         * Triggered from the PeerDiscoveryManager when a peer service added event occurs.
         *
         * @param service the service information
         */
        @Override
        public void peerAdded(PeerService service) {
            String msg = "BbJMSCacheManagerPeerProvider: EhcacheJMSPeerEventListener - peerAdded - %s";
            LogServiceFactory.getInstance().logInfo(
                    String.format("BbJMSCacheManagerPeerProvider: EhcacheJMSPeerEventListener - peerAdded - %s", service.getPayload()));
        }

        /**
         * Triggered from the PeerDiscoveryManager when a peer service removed event occurs.
         *
         * @param service the service information
         */
        @Override
        public void peerRemoved(PeerService service) {
            String msg = "BbJMSCacheManagerPeerProvider: EhcacheJMSPeerEventListener peerRemoved - %s";
            LogServiceFactory.getInstance().logInfo(
                    String.format("BbJMSCacheManagerPeerProvider: EhcacheJMSPeerEventListener peerRemoved - %s", service.getPayload()));
        }

        /**
         * Triggered from the PeerDiscoveryManager when the node is resuming
         *
         */
        @Override
        public void nodeResumed() {
            String msg = "BbJMSCacheManagerPeerProvider: EhcacheJMSPeerEventListener: nodeResumed";
            LogServiceFactory.getInstance().logInfo(msg);

        }
    }
}
