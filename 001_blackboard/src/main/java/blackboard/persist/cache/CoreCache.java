package blackboard.persist.cache;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every method reads and writes the single region named by CACHE_NAME; CacheKey overloads use the
 * key's hash key, so a String key and a CacheKey address the same entry only when the string
 * equals that hash key.
 */
public class CoreCache extends SimpleCache {
    private static final LogService LOG = LogServiceFactory.getInstance();

    private static final String CACHE_NAME = "coreCache";

    private static CoreCache INSTANCE;

    private CoreCache() {
        super(CACHE_NAME);
    }

    /**
     * Lazily created with no synchronization, so two threads racing on first use may each
     * construct an instance.
     */
    public static CoreCache getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new CoreCache();
        }
        return INSTANCE;
    }

    /**
     * Get value from the core Bb cache
     *
     * @param key the cache key
     */
    public Object getValue(String key) {
        return getCache().get(CACHE_NAME, key);
    }

    /**
     * Get value from the core Bb cache
     *
     * @param key the cache key; its hash key is used for the lookup
     */
    public Object getValue(CacheKey key) {
        return getCache().get(CACHE_NAME, key.getHashKey());
    }

    public void putInCache(String key, Object value) {
        getCache().put(CACHE_NAME, key, value);
    }

    public void addEntry(CacheKey key, Object value) {
        getCache().put(CACHE_NAME, key.getHashKey(), value);
    }

    public void flushEntry(String key) {
        getCache().flush(CACHE_NAME, key);
    }

    public void flushEntry(CacheKey key) {
        getCache().flush(CACHE_NAME, key.getHashKey());
    }

    public void flushStartsWith(String prefix) {
        getCache().flushStartsWith(CACHE_NAME, prefix);
    }

    public void flushAll() {
        LOG.log("Default Cache flushing all", LogService.Verbosity.DEBUG);

        getCache().flushAll(CACHE_NAME);
    }

    /**
     * Keys are collected first and flushed in a second pass, so the cache is not modified while
     * its key list is being walked.
     */
    public void clear(FilterCacheByLoader filter) {
        List<String> keys = getCache().getKeys(CACHE_NAME);
        String str = null;
        List<String> keysToRemove = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            str = keys.get(i);

            // entries passing the filters are removed no matter what
            if (filter.passesFilters(str)) {
                keysToRemove.add(str);
            } else {
                // other entries are removed only if they contain one of the tracked loader names
                Iterator<String> it = filter.getLoaderNames().iterator();
                while (it.hasNext()) {
                    String loadername = it.next();
                    // A key matching several loader names is added once per match; flushing it
                    // again has no further effect.
                    if (str.contains(loadername)) {
                        keysToRemove.add(str);
                    }
                }
            }
        }

        CacheEh cache = getCache();
        for (String key : keysToRemove) {
            cache.flush(CACHE_NAME, key);
        }
    }
}
