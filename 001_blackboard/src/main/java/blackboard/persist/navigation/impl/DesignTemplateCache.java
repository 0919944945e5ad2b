/*
 * Keeps DesignTemplate objects in the shared CoreCache, keyed by template uid. Lookup, add and
 * remove all build the key through createCacheKey, so an entry added by one call can be found or
 * flushed by another. The loader treats a null from getValue as a miss and fills the entry.
 */
package blackboard.persist.navigation.impl;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.CacheKey;
import blackboard.persist.cache.CoreCache;

public class DesignTemplateCache
{
  
  public static void removeTemplateFromCache(DesignTemplate template)
  {
    CoreCache cache = CoreCache.getInstance();
    cache.flushEntry(createCacheKey(template.getTemplateUid()));
  }
  
  public static DesignTemplate getValue(String templateUid)
  {
    CoreCache cache = CoreCache.getInstance();
    return (DesignTemplate)cache.getValue(createCacheKey(templateUid));
  }
  
  public static void addToCache(DesignTemplate template)
  {
    CoreCache cache = CoreCache.getInstance();
    cache.addEntry(createCacheKey(template.getTemplateUid()), template);
  }

  private static CacheKey createCacheKey(String templateUid) {
    // Changing the fixed first key part would leave existing entries unreachable by these helpers.
    return new CacheKey("DesignTemplateDbLoader", templateUid);
  }  

}
