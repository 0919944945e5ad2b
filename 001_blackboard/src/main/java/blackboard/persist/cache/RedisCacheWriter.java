/*
 * Mirrors ehcache write-behind operations into a RedisCache. Single and batched writes store each
 * element's value under its String key, unwrapping any SoftReference first. Single and batched
 * deletes pass a key list to one delete call. Operations that ehcache discards are only logged,
 * and the writer keeps no state besides the target cache.
 */
package blackboard.persist.cache;

import blackboard.persist.cache.ehcache.SoftReferenceElement;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.redis.RedisCache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.operations.SingleOperationType;

/**
 * Write-Behind Cache writer that pushes changes to the redis cache
 *
 */
public class RedisCacheWriter implements CacheWriter {

    private final RedisCache _redisCache;

    RedisCacheWriter(RedisCache cache) {
        // Fails at construction rather than on the first write if no cache is given.
        Preconditions.checkNotNull(cache);
        _redisCache = cache;
    }

    @Override
    public CacheWriter clone(Ehcache cache) throws CloneNotSupportedException {
        // Cloning is refused, so this writer cannot be copied onto another cache.
        throw new CloneNotSupportedException();
    }

    @Override
    public void init() {
        // Do nothing
    }

    @Override
    public void dispose() throws CacheException {
        // Do nothing
    }

    @Override
    public void write(Element element) throws CacheException {
        // Keys must be Strings or the cast throws; the stored value is the referent when wrapped
        // in a SoftReference, otherwise the object itself.
        _redisCache.put((String) element.getObjectKey(), SoftReferenceElement.getValue(element));
    }

    @Override
    public void writeAll(Collection<Element> elements) throws CacheException {
        // The batch is gathered into one map so redis gets a single putAll; with duplicate keys
        // the later element wins.
        Map<String, Object> values = Maps.newHashMap();

        for (Element element : elements) {
            values.put((String) element.getObjectKey(), SoftReferenceElement.getValue(element));
        }

        _redisCache.putAll(values);
    }

    @Override
    public void delete(CacheEntry entry) throws CacheException {
        _redisCache.delete(Lists.newArrayList((String) entry.getKey()));
    }

    @Override
    public void deleteAll(Collection<CacheEntry> entries) throws CacheException {
        List<String> keys = Lists.newArrayList();

        for (CacheEntry entry : entries) {
            keys.add((String) entry.getKey());
        }

        _redisCache.delete(keys);
    }

    @Override
    public void throwAway(Element element, SingleOperationType operationType, RuntimeException e) {
        LogServiceFactory.getInstance().logWarning("Failed to " + operationType.name() + " to redis, Element is" + element, e);
    }

}
