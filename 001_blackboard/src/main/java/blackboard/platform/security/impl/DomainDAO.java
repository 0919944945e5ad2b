package blackboard.platform.security.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.platform.security.Domain;
import blackboard.platform.security.DomainCollection;
import blackboard.platform.security.DomainStatistics;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

import javax.annotation.Nullable;

/**
 * DAO for domains, kept in a full cache and a lightweight cache that must be evicted together.
 */
public final class DomainDAO extends SimpleDAO<Domain>
{
  /**
   * Separate support objects for the lightweight and statistics maps, each with its own map label
   * and cache.
   */
  private final DAOSupport<Domain> _lightweightDAOSupport = new DAOSupport<Domain>(Domain.class, DomainDbMap.LIGHTWEIGHT_MAP, Optional.of("lightweight"));
  private final DAOSupport<DomainStatistics> _statisticsDAOSupport = new DAOSupport<DomainStatistics>(DomainStatistics.class, DomainDbMap.STATISTICS_MAP, Optional.of("statistics"));

  /**
   * Memoized so all callers share one DAO and therefore one set of caches.
   */
  @SuppressWarnings("unchecked")
  private static final Supplier<DomainDAO> DAO_SUPPLIER =
  Suppliers.memoize( () -> new DomainDAO( Domain.class, DomainDbMap.MAP, Optional.absent() ) );

  public static DomainDAO get( )
  {
    return DAO_SUPPLIER.get();
  }

  public DomainDAO( Class<Domain> cls, DbObjectMap map, Optional<String> mapLabel )
  {
    super(cls, map, mapLabel);
  }

  public Domain loadByBatchUid(String batchUid) throws KeyNotFoundException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere("batchUid", batchUid);
    // Throws KeyNotFoundException when no domain has this batch uid, unlike getDomainByBatchUid.
    return getDAOSupport().load(query);
  }


  /**
   * Persists the domain and evicts it from the lightweight cache.
   * @param domain Domain to persist
   * @throws PersistenceRuntimeException
   */
  @Override
  public void persist(Domain domain) throws PersistenceRuntimeException
  {
    Optional<InsertProcedureQuery> insertQuery = Optional.of(new InsertProcedureQuery(DomainDbMap.MAP, domain));
    getDAOSupport().persist(domain, insertQuery, getDAOSupport().absentModificationQuery());
    // The lightweight cache holds the same domain, so it is evicted to avoid serving stale data
    // after a full save.
    _lightweightDAOSupport.evict(domain);
  }

  /**
   * Saves through the lightweight map and then evicts the full cached copy, mirroring persist.
   */
  public void persistLightweight(Domain domain) throws PersistenceRuntimeException
  {
    Optional<InsertProcedureQuery> insertQuery = Optional.of(new InsertProcedureQuery(DomainDbMap.LIGHTWEIGHT_MAP, domain));
    _lightweightDAOSupport.persist(domain, insertQuery, getDAOSupport().absentModificationQuery());
    getDAOSupport().evict(domain);
  }

  /**
   * Deletes the domain and evicts it from the lightweight cache.
   * @param id Domain id
   * @throws PersistenceRuntimeException
   */
  @Override
  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(DomainDbMap.MAP);
    query.addParameter("id", id);
    // Evicts from the lightweight cache too, since it may still hold the deleted domain.
    getDAOSupport().delete(id, query);
    _lightweightDAOSupport.evict(id);
  }

  /**
   * Evicts one domain from both caches.
   */
  public void evict(Id domainId)
  {
    getDAOSupport().evict(domainId);
    _lightweightDAOSupport.evict(domainId);
  }

  /**
   * Empties both caches.
   */
  public void clearCache()
  {
    getDAOSupport().evictAll();
    _lightweightDAOSupport.evictAll();
  }

  public List<Domain> getDomains(boolean excludeManual)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    // The default domain is always left out of this list.
    query.addWhere("isDefault", Boolean.FALSE);
    if (excludeManual) {
      query.addWhere("isManual", Boolean.FALSE);
    }
    return getDAOSupport().loadList(query);
  }

  public boolean domainExists(String batchUid)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere("batchUid", batchUid);
    // A missing domain is reported as false rather than as an exception.
    return null != loadOrReturnNull(query);
  }

  /**
   * Get domain by the batch uid. If the domain does not exist, null is returned
   * @param batchUid domain batch uid
   * @return domain for the batchUid. If the domain does not exist, null is returned
   */
  @Nullable
  public Domain getDomainByBatchUid(String batchUid)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere("batchUid", batchUid);
    return loadOrReturnNull(query);
  }

  @Nullable
  public Domain getDefaultDomain()
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.MAP);
    query.addWhere("isDefault", true);
    return loadOrReturnNull(query);
  }

  /**
   * Turns a not-found into null; any other failure still propagates.
   */
  private Domain loadOrReturnNull(SelectQuery query)
  {
    try {
      return getDAOSupport().load(query);
    } catch (KeyNotFoundException ex) {
      // intentionally empty
    }
    return null;
  }

  /**
   * Get domains where the object is in for the given domain collection type
   * @param id Object id
   * @param type Domain collection type
   * @return Domains where the object is for the domain collection type
   */
  public List<Domain> getDomainsForObject(Id id, DomainCollection.Type type)
  {
    // Equal queries can be served from cache; rows load through the lightweight map, so only
    // lightweight fields are filled.
    UnmarshallSelectQuery query = new LoadObjectDomainsQuery(id, type);
    query.setCacheable(true);
    return _lightweightDAOSupport.loadList(query);
  }

  /**
   * Get statistics for the domains where the statistics include the number of the 
   * associations for each domain
   * @param excludeManual Flag indicating if manual domain needs to be excluded
   * @return The list of the domain statistics
   */
  public List<DomainStatistics> getDomainStatistics(boolean excludeManual)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(DomainDbMap.STATISTICS_MAP);
    // As in getDomains, the default domain is never included in the statistics.
    query.addWhere("isDefault", Boolean.FALSE);
    if (excludeManual)
    {
      query.addWhere("isManual", Boolean.FALSE);
    }
    return _statisticsDAOSupport.loadList(query);
  }
}
