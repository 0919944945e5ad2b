package blackboard.persist.cache.ehcache.distribution.jms;

import java.util.Properties;

import net.sf.ehcache.distribution.jms.JMSCacheReplicatorFactory;
import net.sf.ehcache.event.CacheEventListener;

/**
 * A factory for creating {@link BbJMSCacheReplicator}s, based on the properties in ehcache.xml.
 * <p/>
 * The constructed BbJMSCacheReplicator takes in the cache name, so that the replication thread can be named after it.
 *
 */
public class BbJMSCacheReplicatorFactory extends JMSCacheReplicatorFactory {
    private static final String REPLICATE_PUTS = "replicatePuts";
    private static final String REPLICATE_UPDATES = "replicateUpdates";
    private static final String REPLICATE_UPDATES_VIA_COPY = "replicateUpdatesViaCopy";
    private static final String REPLICATE_PUTS_VIA_COPY = "replicatePutsViaCopy";
    private static final String REPLICATE_REMOVALS = "replicateRemovals";

    /**
     * When true, replication will be done in an asynchronous manner for a particular cache. By default, this is set to false.
     */
    private static final String REPLICATE_ASYNCHRONOUSLY = "replicateAsynchronously";

    /**
     * The period of the asynchronous replication. The default is 1000ms.
     */
    private static final String ASYNCHRONOUS_REPLICATION_INTERVAL_MILLIS = "asynchronousReplicationIntervalMillis";

    @Override
    public CacheEventListener createCacheEventListener(Properties properties) {
        return createCacheEventListener(properties, "Unknown");
    }
    /**
     * Creates a CacheReplicator using the properties.
     */
    public CacheEventListener createCacheEventListener(Properties properties, String cacheName) {
        boolean replicatePuts = extractBooleanProperty(properties, REPLICATE_PUTS, false);
        boolean replicatePutsViaCopy = extractBooleanProperty(properties, REPLICATE_PUTS_VIA_COPY, false);
        boolean replicateUpdates = extractBooleanProperty(properties, REPLICATE_UPDATES, true);
        boolean replicateUpdatesViaCopy = extractBooleanProperty(properties, REPLICATE_UPDATES_VIA_COPY, false);
        boolean replicateRemovals = extractBooleanProperty(properties, REPLICATE_REMOVALS, false);
        boolean replicateAsync = extractBooleanProperty(properties, REPLICATE_ASYNCHRONOUSLY, false);
        long asyncTime = extractAsynchronousReplicationIntervalMillis(properties, ASYNCHRONOUS_REPLICATION_INTERVAL_MILLIS, 1000);
        return new BbJMSCacheReplicator(replicatePuts, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals, replicateAsync,
                asyncTime, replicatePutsViaCopy, cacheName);
    }

}
