package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.SimpleCache;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Cache for {@link ContextualizedNodeAffiliate}s (cas = contextualized affiliates). Since the cache
 * interface only allows <key, cache object> pairs, this cache stores one {@code AffiliateBolus} per
 * node and affiliate group, holding all cas for that pair. This reduces the number of gets and puts
 * compared to caching each ca individually.
 */
public class ContextualizedNodeAffiliateCache extends SimpleCache
{
  private static final String CACHE_NAME = "contextualizedNodeAffiliates";

  private static final String CACHE_KEY_DELIMITER = "::";

  /**
   * The cache instance is created lazily on first get() and then reused, so every caller shares
   * one instance.
   */
  private static final Supplier<ContextualizedNodeAffiliateCache> CACHE_SUPPLIER =
      Suppliers.memoize(() -> new ContextualizedNodeAffiliateCache());

  public static ContextualizedNodeAffiliateCache get()
  {
    return CACHE_SUPPLIER.get();
  }

  /**
   * Get an individual contextualized node affiliate by affiliate ID and object type.
   *
   * @param nodeId the node to query by
   * @param affiliateGroupId the affiliate group to query by
   * @param affiliateId the affiliate ID to query by
   * @param objectType the object type for the contextualized affiliate (may be <code>null</code>)
   * @return a copy of the cached ContextualizedNodeAffiliate, or null if there is no cache entry
   */
  public ContextualizedNodeAffiliate<?> getContextualizedNodeAffiliate(Id nodeId, String affiliateGroupId, 
      String affiliateId, AssociatedObjectType objectType)
  {
    // load contextualized node affiliates for this node
    AffiliateBolus bolus = getNodeBolus(nodeId, affiliateGroupId);

    // getNodeBolus caches an empty bolus on a miss, so a lookup for an uncached node leaves an
    // entry behind and never returns null here.
    ContextualizedNodeAffiliate<?> cachedAffiliate = bolus.getAffiliate(affiliateId, objectType);

    // if there was no cache entry, bail out
    if (null != cachedAffiliate)
    {
      // A copy is returned so callers cannot change the object stored in the shared bolus.
      return new ContextualizedNodeAffiliate<>(cachedAffiliate);
    }

    return null;
  }

  /**
   * Get all {@link ContextualizedNodeAffiliate}s for a given node and affiliate group.
   * 
   * @param nodeId the node to query by
   * @param affiliateGroupId the affiliate group Id to filter by
   * @param objectType the object type to filter by
   * @return the contextualized node affiliates for the given node and affiliate group, an empty list if none
   */
  public List<ContextualizedNodeAffiliate<?>> getContextualizedNodeAffiliates(Id nodeId, String affiliateGroupId,
      AssociatedObjectType objectType)
  {
    AffiliateBolus bolus = getNodeBolus(nodeId, affiliateGroupId);

    // all the affiliates, or the affiliates for an object type?
    if (null == objectType)
    {
      // Copied into a new list because getAllAffiliates may return the live map values; an
      // incomplete bolus gives an empty list even if single affiliates were cached.
      return new ArrayList<>(bolus.getAllAffiliates());
    }

    // This returns the bolus's own list, so callers must not modify it.
    return bolus.getAllAffiliatesForObjectType(objectType);
  }

  /**
   * Cache the contextualized node affiliate in the appropriate map.
   *
   * @param nodeId the node identifier where the affiliate is requested (not the node the affiliate applies to)
   * @param ca the ContextualizedNodeAffiliate to cache
   */
  public void cacheNodeAffiliate(Id nodeId, ContextualizedNodeAffiliate<?> ca)
  {
    // get the cache entry for this node and affiliate group
    String affiliateGroupId = ca.getContext().getAffiliateGroupId();
    // The bolus is never changed in place; a copy with the new entry replaces it, so readers
    // holding the old bolus see a consistent snapshot.
    AffiliateBolus cachedBolus = getCachedNodeBolus(nodeId, affiliateGroupId);

    // build a new bolus copied from the cached one, with the affiliate added
    AffiliateBolus bolus = new AffiliateBolus(cachedBolus, ca);

    // cache the new bolus
    cacheNodeBolus(bolus, nodeId, affiliateGroupId);
  }

  /**
   * Cache, for the given node, the given affiliates. Entries with the same affiliate ID and object type
   * overwrite each other within the bolus for the node and affiliate group.
   * 
   * The List of cas must be homogeneous. That is all cas in the list must be for the same node and same affiliate group.
   *
   * @param nodeId the selected node for the list of contextualized node affiliates
   * @param cas the list of contextualized node affiliates to cache, may be empty (non-null)
   * @throws IllegalArgumentException if a null list is passed for cas
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void cacheNodeAffiliates(Id nodeId, List<ContextualizedNodeAffiliate<? extends NodeAffiliate>> cas)
  {
    // null list passed?
    if (null == cas)
    {
      // A null list is rejected, but an empty list is a no-op and does not mark the bolus
      // complete.
      throw new IllegalArgumentException("The list of contextualized affiliates must not be null");
    }
    // elements exist in the list?
    else if (!CollectionUtils.isEmpty(cas))
    {
      // input is homogeneous, so it is not necessary to check the node and affiliate group for each entry.
      ContextualizedNodeAffiliate<?> ca = cas.iterator().next();
      // Only the first element's group is used, so a mixed-group list would be filed under that
      // group.
      NodeAffiliateContext c = ca.getContext();
      String affiliateGroupId = c.getAffiliateGroupId();

      // get the map contained in the cache entry for the specified node and affiliate group
      AffiliateBolus cachedBolus = getCachedNodeBolus(nodeId, affiliateGroupId);

      // create a new bolus copied from the cached one rather than changing the cached entry in place
      AffiliateBolus bolus = new AffiliateBolus(cachedBolus, (Collection) cas);

      // create a new cache entry with the new bolus
      cacheNodeBolus(bolus, nodeId, affiliateGroupId);
    }
  }

  /**
   * Removes, for the given node, all affiliates for that group. This is done by flushing the
   * cache for all children of the given node ID. It is necessary to do this because this cache
   * has the property of building a cache for a node and affiliate group, but it is possible that
   * node has no affiliates contextual to it. Calls to flush on keys that are not in the cache are
   * ignored.
   *
   * @param nodeId the selected node for the list of contextualized node affiliates
   * @param affiliateGroupId the affiliate group ID to clear the cache of (non-null)
   */
  public void clearForNode(Id nodeId, String affiliateGroupId)
  {
    try
    {
      // Every child node's entry for the group is flushed, because each child caches affiliates it
      // inherits from this node.
      List<Node> nodes = NodeManagerFactory.getHierarchyManager().loadAllChildren(nodeId);
      for (Node node : nodes)
      {
        getCache().flush(CACHE_NAME, getCacheKey(node.getNodeId(), affiliateGroupId));
      }
    }
    catch (PersistenceException e)
    {
      // On a load failure nothing is flushed and stale entries remain until clear() or expiry.
      LogServiceFactory.getInstance().logError("Error getting the list of nodes to clear cache for", e);
    }
  }

  @Override
  public void clear()
  {
    getCache().flushAll(CACHE_NAME);
  }

  private ContextualizedNodeAffiliateCache()
  {
    super(CACHE_NAME);
  }

  private String getCacheKey(Id nodeId, String affiliateGroupId)
  {
    // The key is the node's external ID, then "::", then the group ID, so one node can hold a
    // separate bolus per affiliate group.
    return nodeId.getExternalString() + CACHE_KEY_DELIMITER + affiliateGroupId;
  }

  /**
   * If a cache entry already exists for the parameters, return the cached object
   * typecast as an AffiliateBolus. If no cache exists for these parameters,
   * cache and return a new AffiliateBolus.
   *
   * @param nodeId the node to filter by
   * @param affiliateGroupId the affiliate group to filter by
   * @return the map entry for the specified node and affiliate group pair
   */
  @SuppressWarnings("unchecked")
  private AffiliateBolus getNodeBolus(Id nodeId, String affiliateGroupId)
  {
    AffiliateBolus cachedBolus = getCachedNodeBolus(nodeId, affiliateGroupId);

    // if a cache entry already exists, return it as is
    if (null != cachedBolus)
    {
      return cachedBolus;
    }

    // construct a default bolus with no contextualized affiliates
    AffiliateBolus bolus = new AffiliateBolus(null, false);
    cacheNodeBolus(bolus, nodeId, affiliateGroupId);

    return bolus;
  }

  /**
   * Get from the cache the bolus of affiliates cached for the given node and affiliate group.
   *
   * @param nodeId the node to filter by
   * @param affiliateGroupId the affiliate group to filter by
   * @return the cached bolus of affiliates, <code>null</code> if there is no cached entry for the specified values
   */
  @SuppressWarnings("unchecked")
  private AffiliateBolus getCachedNodeBolus(Id nodeId, String affiliateGroupId)
  {
    String mapKey = getCacheKey(nodeId, affiliateGroupId);
    return (AffiliateBolus)getCache().get(CACHE_NAME, mapKey);
  }

  /**
   * Store the bolus of affiliates into the cache.
   *
   * @param bolus the affiliates to store
   * @param nodeId the node to filter by
   * @param affiliateGroupId the affiliate group to filter by
   */
  private void cacheNodeBolus(AffiliateBolus bolus, Id nodeId, String affiliateGroupId)
  {
    // A null bolus is rejected here instead of being put into the cache.
    Preconditions.checkNotNull(bolus);
    String mapKey = getCacheKey(nodeId, affiliateGroupId);
    getCache().put(CACHE_NAME, mapKey, bolus);
  }

  /**
   * Map of _contextualized affiliate_ IDs to _contextualized affiliate_ objects and a Map of _associated object type_
   * keys to _contextualized affiliate_ lists. The cache stores one of these Bolus objects for a given node and affiliate
   * group.
   */
  private static class AffiliateBolus
  {
    /** Map linking <affiliate ID, object type> pairs to _contextualized affiliate_ objects */
    private final Map<String, ContextualizedNodeAffiliate<?>> _map;

    /** Map linking <object type> keys to list of _contextualized affiliate_ objects */
    private final Map<AssociatedObjectType, List<ContextualizedNodeAffiliate<?>>> _mapByObjectType;

    /**
     * Flag indicating whether this bolus should be treated as authoritative. If so, then calls to {@link #getAllAffiliates()}
     * will return the internal map values. If not, then they will return an empty list.
     */
    private final boolean _bolusComplete;

    /**
     * Constructs a new bolus for a cache entry. The internal maps are new concurrent maps.
     *
     * @param existing the existing bolus to copy affiliates from, or <code>null</code> to create a new bolus
     * with no affiliates
     * @param bolusComplete flag indicating whether the constructed bolus should be treated as possessing all
     * affiliates for the node and affiliate group it's cached for
     */
    private AffiliateBolus(AffiliateBolus existing, boolean bolusComplete)
    {
      if (null == existing)
      {
        // Concurrency level 1 assumes few concurrent writers, since whole boluses are replaced
        // rather than updated.
        _map = new ConcurrentHashMap<>(16, 0.9f, 1);
        _mapByObjectType = new ConcurrentHashMap<>(16, 0.9f, 1);
        _bolusComplete = bolusComplete;
      }
      else
      {
        _map = new ConcurrentHashMap<>(existing._map);
        // The copy is shallow, so the per-type lists are shared with the existing bolus; the
        // collection constructor replaces them before adding, so the old bolus is not changed.
        _mapByObjectType = new ConcurrentHashMap<>(existing._mapByObjectType);
        // Completeness is never lost: once a bolus is complete, any bolus copied from it stays
        // complete.
        _bolusComplete = bolusComplete || existing._bolusComplete;
      }
    }

    /**
     * Construct a new bolus for an incomplete list and add a ContextualizedNodeAffiliate
     * @param existing the bolus to copy from, <code>null</code> if none
     * @param ca a contextualized node affiliate to add to the bolus
     */
    public AffiliateBolus(AffiliateBolus existing, ContextualizedNodeAffiliate<?> ca)
    {
      this(existing, false);
      // A single add does not update the by-object-type map, so per-type lookups only reflect
      // affiliates cached as a complete list.
      addAffiliate(ca);
    }

    /**
     * Construct a new bolus for a complete list of all affiliates for node and affiliate group and
     * add all entries in the collection.
     * @param existing the bolus to copy from, <code>null</code> if none
     * @param caList a collection of ContextualizedNodeAffiliates
     */
    public AffiliateBolus(AffiliateBolus existing, Collection<ContextualizedNodeAffiliate<?>> caList)
    {
      this(existing, true);
      // per-type lists copied from the existing bolus are shared with it, so the types in this list start fresh
      for (ContextualizedNodeAffiliate<?> ca : caList)
      {
        if (null != ca.getContext().getAssociatedObjectType())
        {
          _mapByObjectType.remove(ca.getContext().getAssociatedObjectType());
        }
      }
      for (ContextualizedNodeAffiliate<?> ca : caList)
      {
        addAffiliate(ca);
        addAffiliateForObjectType(ca);
      }
    }

    private void addAffiliate(ContextualizedNodeAffiliate<?> ca)
    {
      Preconditions.checkNotNull(ca);
      NodeAffiliate a = ca.getNodeAffiliate();
      Preconditions.checkNotNull(a);
      // The key uses the affiliate's applicable node object type, which may differ from the
      // context's associated object type used by the per-type map.
      String key = buildCacheKey(a.getAffiliateIdentifier(), a.getApplicableNodeObjectType());

      // A later affiliate with the same ID and type replaces the earlier one.
      _map.put(key, ca);
    }

    private void addAffiliateForObjectType(ContextualizedNodeAffiliate<?> ca)
    {
      AssociatedObjectType associatedObjectType = ca.getContext().getAssociatedObjectType();

      // add to the by-object-type map only if there is an object type
      if (null == associatedObjectType)
      {
        return;
      }

      // An empty existing list is treated like a missing one and is replaced with a fresh list.
      List<ContextualizedNodeAffiliate<?>> list = getAllAffiliatesForObjectType(associatedObjectType);
      if (CollectionUtils.isEmpty(list))
      {
        list = new ArrayList<>();
       _mapByObjectType.put(ca.getContext().getAssociatedObjectType(), list);
      }
      list.add(ca);
    }

    private String buildCacheKey(String affiliateId, AssociatedObjectType objectType)
    {
      // key format is <affiliate ID> when object type is null; <affiliate ID> '::' <object type name> otherwise
      StringBuilder sb = new StringBuilder(affiliateId);
      // For example, "a1" with type User becomes "a1::User", and with a null type it stays "a1".
      if (null != objectType)
      {
        sb.append(CACHE_KEY_DELIMITER);
        sb.append(objectType.name());
      }
      return sb.toString();
    }

    /**
     * Get the cached affiliate, identified by affiliate ID and the object type to which it applies
     *
     * @param affiliateId the affiliate ID to query by
     * @param objectType the object type for the contextualized affiliate (may be <code>null</code>)
     * @return the ContextualizedNodeAffiliate, or null if the cache has no entry
     */
    public ContextualizedNodeAffiliate<?> getAffiliate(String affiliateId, AssociatedObjectType objectType)
    {
      return _map.get(buildCacheKey(affiliateId, objectType));
    }

    /**
     * Get the collection backing the mapping of all affiliates for this bolus. If the internal
     * flag has not been set, this method will return an empty list.
     * 
     * @return the internal "all affiliates" map values, or an empty collection if this bolus is not flagged complete
     */
    public Collection<ContextualizedNodeAffiliate<?>> getAllAffiliates()
    {
      if (_bolusComplete)
      {
        return _map.values();
      }
      return Collections.emptyList();
    }

    /**
     * Get a list of all the affiliates for a given object type.
     *
     * @param objectType the object type to look up
     * @return the cached list of affiliates for the object type, or an empty list if there is none
     */
    public List<ContextualizedNodeAffiliate<?>> getAllAffiliatesForObjectType(AssociatedObjectType objectType)
    {
      // A null type, or a type with no entry, returns an immutable empty list.
      if (null != objectType && _mapByObjectType.containsKey(objectType))
      {
        return _mapByObjectType.get(objectType);
      }
      return Collections.emptyList();
    }
  }
}
