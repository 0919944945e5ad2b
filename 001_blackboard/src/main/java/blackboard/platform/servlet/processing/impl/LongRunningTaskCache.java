package blackboard.platform.servlet.processing.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * This cache is used to store long running tasks that can then be queried to determine their status. Entries are
 * keyed by the virtual installation and the task id.
 */
public final class LongRunningTaskCache extends SimpleCache {
    /**
     * Memoized so that only one cache instance is created, and only on first use.
     */
    private static final Supplier<LongRunningTaskCache> CACHE_SUPPLIER =
            Suppliers.memoize(LongRunningTaskCache::new);
    private static final String FUTURE_PREFIX = "futuretask:";
    private static final String CALLABLE_PREFIX = "callable:";
    /**
     * Keys are built as "vi:bbuid:" + installation id + ":" + a type prefix + the task id, so
     * tasks from different installations cannot collide.
     */
    private static final String VIRTUAL_INSTALLATION = "vi:bbuid:";
    
    /**
     * Cache name
     */
    public static final String CACHE_NAME = "taskCache";

    private String _viUID = null;

    private LongRunningTaskCache() {
        super(CACHE_NAME);
        try {
            // If this lookup fails, _viUID stays null and keys contain the text "null" until
            // setVIBbUID is called.
            _viUID = BbDatabase.getDefaultInstanceName();
        } catch (Exception e) {
            LogServiceFactory.getInstance().logError("Problem instantiating LongRunningTask Cache", e);
        }
    }

    public static LongRunningTaskCache getInstance() {
        return CACHE_SUPPLIER.get();
    }

    /**
     * @param id The key associated with the task we want
     * @return the cached Future Task
     */
    public Future<?> getTaskById(final String id) throws Exception {
        String key = new StringBuilder().append(VIRTUAL_INSTALLATION).append(_viUID).append(":").append(FUTURE_PREFIX)
                .append(id).toString();
        // Returns null when no entry exists, for example after the entry was flushed.
        return (Future<?>) this.getCache().get(CACHE_NAME, key);
    }

    /**
     * @param id The key associated with the callable we want
     * @return Callable
     */
    public Callable<?> getCallableById(final String id) {
        StringBuilder key = new StringBuilder(VIRTUAL_INSTALLATION).append(_viUID).append(":").append(CALLABLE_PREFIX)
                .append(id);
        return (Callable<?>) this.getCache().get(CACHE_NAME, key.toString());
    }

    /**
     * @param id         The key name to be associated with the task
     * @param callable   the callable we are caching
     * @param taskFuture The Future Task we want to put in the cache
     */
    public void putTaskInCache(final String id, final Callable<?> callable, final Future<?> taskFuture) {
        String cacheKey = new StringBuilder().append(VIRTUAL_INSTALLATION).append(_viUID).append(":")
                .append(FUTURE_PREFIX).append(id).toString();
        StringBuilder callableKey = new StringBuilder(VIRTUAL_INSTALLATION).append(_viUID).append(":")
                .append(CALLABLE_PREFIX).append(id);
        // A task stores two entries, the future and the callable, under the same id with different
        // prefixes; flushTaskByTaskId removes both.
        this.getCache().put(CACHE_NAME, cacheKey, taskFuture);
        this.getCache().put(CACHE_NAME, callableKey.toString(), callable);
    }

    /**
     * Flush the given Future Task and Callable associated with the given task ID
     *
     * @param id The task id to flush
     */
    public void flushTaskByTaskId(final String id) {
        this.getCache().flush(CACHE_NAME,
                new StringBuilder().append(VIRTUAL_INSTALLATION).append(_viUID).append(":").append(FUTURE_PREFIX)
                        .append(id).toString());
        this.getCache().flush(CACHE_NAME,
                new StringBuilder().append(VIRTUAL_INSTALLATION).append(_viUID).append(":").append(CALLABLE_PREFIX)
                        .append(id).toString());
    }

    /**
     * Sets the virtual bbuid.
     * @param viUID The virtual bbuid to set
     */
    public void setVIBbUID(String viUID) {
        // Changing this after tasks are stored makes their existing keys unreachable through this
        // instance.
        _viUID = viUID;
    }
}
