/*
 * Replicates ehcache puts and updates over JMS, choosing for each event between sending the
 * element and sending a removal. Both notify methods call notifyElementChanged, each with its own
 * enabled and via-copy flags. When copying, a SoftReference value is unwrapped into a new element
 * so the real object is serialized. When not copying, other nodes get a REMOVE message and drop
 * their entry. Other events stay with the parent class, and the cache name is used only to label
 * the replication thread.
 */
package blackboard.persist.cache.ehcache.distribution.jms;

import blackboard.persist.cache.ehcache.SoftReferenceElement;
import blackboard.platform.log.LogServiceFactory;

import java.io.Serializable;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.jms.Action;
import net.sf.ehcache.distribution.jms.JMSCacheReplicator;
import net.sf.ehcache.distribution.jms.JMSEventMessage;

/**
 * Replicator modification for 'unwrapping' SoftReferences
 *
 * Puts and updates are replicated with the unwrapped value when replicated via copy.
 * Also handles naming the Async Thread for JMS
 */
public class BbJMSCacheReplicator extends JMSCacheReplicator {

    /**
     * Kept here because the parent constructor receives no via-copy flag for puts; the other flags
     * are also passed to super.
     */
    private final boolean _replicatePuts;
    private final boolean _replicateUpdates;
    private final boolean _replicateUpdatesViaCopy;
    private final boolean _replicatePutsViaCopy;
    private final String _cacheName;

    /**
     * Constructor
     */
    public BbJMSCacheReplicator(boolean replicatePuts, boolean replicateUpdates, boolean replicateUpdatesViaCopy,
            boolean replicateRemovals, boolean replicateAsync, long asynchronousReplicationInterval,
            boolean replicatePutsViaCopy, String cacheName) {

        super(replicatePuts, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals, replicateAsync, asynchronousReplicationInterval);
        _replicatePuts = replicatePuts;
        _replicateUpdates = replicateUpdates;
        _replicateUpdatesViaCopy = replicateUpdatesViaCopy;
        _replicatePutsViaCopy = replicatePutsViaCopy;
        _cacheName = cacheName;
    }

    @Override
    public void notifyElementPut(final Ehcache cache, final Element element) throws CacheException {
        notifyElementChanged(cache, element, _replicatePuts, _replicatePutsViaCopy);
    }

    @Override
    public void notifyElementUpdated(final Ehcache cache, final Element element) throws CacheException {
        notifyElementChanged(cache, element, _replicateUpdates, _replicateUpdatesViaCopy);
    }

    private void notifyElementChanged(final Ehcache cache, final Element element, boolean replicateEnabled, boolean replicateViaCopy) {
        // Nothing is sent once the parent reports the replicator is not alive.
        if (notAlive()) {
            return;
        }
        if (replicateEnabled) {
            Element elementToUse = element;
            // Only the copy path unwraps, since a removal message carries no value.
            if (replicateViaCopy) {
                elementToUse = SoftReferenceElement.unwrap(element);
            }
            // The key is checked on both paths because both messages cast it to Serializable.
            if (!elementToUse.isKeySerializable()) {
                String msg = "Key %s is not Serializable and cannot be replicated.";
                LogServiceFactory.getInstance().logWarning(String.format(msg, elementToUse.getObjectKey()));
                return;
            }

            // A non-serializable value only blocks sending a copy, so the removal path still works
            // for it.
            if (!elementToUse.isSerializable() && replicateViaCopy) {
                String msg = "Object with key %s is not Serializable and cannot be replicated";
                LogServiceFactory.getInstance().logWarning(String.format(msg, elementToUse.getObjectKey()));
                return;
            }

            // Without copying, other nodes are told to drop their entry instead
            if (replicateViaCopy) {
                replicatePut(cache, elementToUse);
            } else {
                replicateRemoval(cache, elementToUse);
            }
        }
    }

    private void replicatePut(final Ehcache cache, final Element element) {
        // The payload is the unwrapped element, so an element holding a SoftReference to a String
        // is sent with the String itself.
        JMSEventMessage message = new JMSEventMessage(Action.PUT, (Serializable) element.getObjectKey(), element, cache.getName(),
                null);
        sendNotification(cache, message);
    }

    private void replicateRemoval(final Ehcache cache, final Element element) {
        JMSEventMessage message = new JMSEventMessage(Action.REMOVE, (Serializable) element.getObjectKey(), null, cache.getName(),
                null);
        sendNotification(cache, message);
    }

    /**
     * Called from the replication thread; used to append the cache name to the thread name.
     */
    @Override
    public long getAsynchronousReplicationInterval() {
        // Set thread name
        String threadName = Thread.currentThread().getName();
        // The exact match renames the thread only once, so 'JMS Replication Thread' becomes 'JMS
        // Replication Thread:users' for a cache named users. Later calls see the suffix and skip
        // the rename.
        if (threadName.equals("JMS Replication Thread")) {
            Thread.currentThread().setName("JMS Replication Thread:" + _cacheName);
        }
        return super.getAsynchronousReplicationInterval();
    }

}
