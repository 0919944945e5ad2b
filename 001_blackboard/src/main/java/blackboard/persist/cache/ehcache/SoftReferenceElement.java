package blackboard.persist.cache.ehcache;

import java.lang.ref.SoftReference;

import net.sf.ehcache.Element;

/**
 * Helper for 'unwrapping' SoftReferences in cache
 *
 */
public class SoftReferenceElement {

    /**
     * Creates an element wrapping the object in a {@link SoftReference}.
     */
    public static Element create(Object key, Object value) {
        // Null values and values already wrapped are stored as given, so a reference is never
        // wrapped twice.
        if (value != null && !(value instanceof SoftReference)) {
            value = new SoftReference<Object>(value);
        }
        return new Element(key, value);
    }

    /**
     * @return true if the wrapped SoftReference is empty.
     */
    public static boolean isEmpty(Element element) {
        Object value = element.getObjectValue();

        // Plain values are never reported empty; only a collected SoftReference counts.
        if (value instanceof SoftReference) {
            return ((SoftReference) value).get() == null;
        } else {
            return false;
        }
    }

    /**
     * @return Object (unwrapped SoftReference)
     */
    public static Object getValue(Element element) {
        Object value = element.getObjectValue();

        if (value instanceof SoftReference) {
            return ((SoftReference) value).get();
        } else {
            return value;
        }
    }

    /**
     * Convenience method to handle deleting any elements with empty wrapped SoftReferences.
     * An empty element is given a time to live of 1 so it expires, and null is returned.
     */
    public static Element removeIfEmpty(Element element) {
        // A time to live of 1 second lets the cache expire the entry itself; the caller sees null
        // as if it were a miss.
        if (element != null && isEmpty(element)) {
            element.setTimeToLive(1);
            return null;
        } else {
            return element;
        }
    }

    /**
     * Returns a new element with a non-wrapped value if the provided element contains a SoftReference.
     */
    public static Element unwrap(Element element) {
        // Unwrapped elements come back unchanged; otherwise a new element keeps version,
        // timestamps, hit count and lifespan settings so only the value differs.
        if (!(element.getObjectValue() instanceof SoftReference)) {
            return element;
        }

        Object unwrappedValue = getValue(element);

        return buildElement(element, unwrappedValue);
    }

    private static Element buildElement(Element el, Object unwrappedValue) {
        return new Element(el.getObjectKey(), unwrappedValue, el.getVersion(), el.getCreationTime(), el.getLastAccessTime(),
                el.getHitCount(), el.usesCacheDefaultLifespan(), el.getTimeToLive(), el.getTimeToIdle(), el.getLastUpdateTime());
    }

}
