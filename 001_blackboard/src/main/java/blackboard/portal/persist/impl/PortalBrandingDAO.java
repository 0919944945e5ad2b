/*
 * Reads and deletes portal branding records through the single PortalBrandingDbMap.MAP mapping.
 * Each loader builds a cacheable SimpleSelectQuery with its own filter and order, then hands it to
 * loadChecked or loadListChecked, which rethrow the support layer's runtime persistence errors as
 * checked PersistenceException. safeLoadByVirtualHost builds on two loaders, trying the host
 * lookup first and falling back to the default branding. get() returns one memoized instance
 * created on first use.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.PortalBranding;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

public class PortalBrandingDAO
    extends SimpleDAO<PortalBranding>
{
  private static final Supplier<PortalBrandingDAO> DAO_SUPPLIER = Suppliers.memoize(() -> new PortalBrandingDAO());

  public static PortalBrandingDAO get()
  {
    return DAO_SUPPLIER.get();
  }
  
  public PortalBrandingDAO()
  {
    super(PortalBranding.class, PortalBrandingDbMap.MAP, Optional.absent());
  }

  @Override
  public void deleteById(Id id)
      throws PersistenceRuntimeException
  {
    // Deletion runs through a delete procedure query keyed by the "id" parameter, and the same id
    // is also passed to the support's delete call.
    final DeleteProcedureQuery deleteQuery = new DeleteProcedureQuery(PortalBrandingDbMap.MAP);
    deleteQuery.addParameter("id", id);
    getDAOSupport().delete(id, deleteQuery);
  }

  public final PortalBranding loadDefault()
      throws PersistenceException
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addWhere("DefaultInd", Boolean.TRUE);
    // Ordering by id fixes the row order when more than one row is flagged as default.
    query.addOrderBy("id");
    query.setCacheable(true);
    return loadChecked(query);
  }

  public final PortalBranding loadByName(String name)
      throws PersistenceException
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addWhere("Name", name);
    query.addOrderBy("Name");
    query.setCacheable(true);
    return loadChecked(query);
  }

  public final PortalBranding loadByVirtualHost(String vrtHost)
      throws PersistenceException
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    // The host is upper-cased before matching, so "Example.edu" and "EXAMPLE.EDU" produce the same
    // query value.
    query.addWhere("VirtualHost", vrtHost.toUpperCase());
    query.setCacheable(true);
    
    return loadChecked(query);
  }

  public final PortalBranding safeLoadByVirtualHost(String vrtHost)
      throws PersistenceException
  {
    PortalBranding value;

    try
    {
      value = loadByVirtualHost(vrtHost.toUpperCase());
    }
    catch (KeyNotFoundException knfe)
    {
      // Only a missing host row falls back to the default branding; any other PersistenceException
      // from the host lookup propagates, and loadDefault can throw too.
      value = loadDefault();
    }

    return value;
  }

  public List<PortalBranding> loadByColorPaletteId(Id paletteId)
      throws PersistenceException
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addWhere("ColorPaletteId", paletteId);
    query.setCacheable(true);
    
    // Returns every branding that uses this color palette, in no particular order since no
    // ordering is added.
    return loadListChecked(query);
  }

  public List<PortalBranding> loadByThemeId(Id themeId)
      throws PersistenceException
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    query.addWhere("ThemeId", themeId);
    query.setCacheable(true);
    
    return loadListChecked(query);
  }

  public List<PortalBranding> loadAllBrands()
      throws PersistenceException
  {
    final SimpleSelectQuery query = new SimpleSelectQuery(PortalBrandingDbMap.MAP);
    // All brandings come back sorted by virtual host, with no filter applied.
    query.addOrderBy("VirtualHost");
    query.setCacheable(true);
    
    return loadListChecked(query);
  }

  public void evictAll() 
  {
    // Drops what the DAO support has cached, so the next cacheable query goes back to the
    // database.
    getDAOSupport().evictAll();
  }
  
  /**
   * This method is basically a wrapper around load(SelectQuery) to just convert 
   * PersistenceRuntimeException into a checked exception PersistenceException
   */
  private PortalBranding loadChecked(final SelectQuery query)
      throws PersistenceException 
  {
    try
    {
      // Only the runtime exception is wrapped, keeping the cause, so callers handle one checked
      // type for every load in this class.
      return getDAOSupport().load(query);
    }
    catch (PersistenceRuntimeException e) 
    {
      throw new PersistenceException(e);
    }
  }

  /**
   * This method is basically a wrapper around loadList(SelectQuery) to just convert 
   * PersistenceRuntimeException into a checked exception PersistenceException
   */
  private List<PortalBranding> loadListChecked(final SelectQuery query)
      throws PersistenceException 
  {
    try
    {
      return getDAOSupport().loadList(query);
    }
    catch (PersistenceRuntimeException e) 
    {
      throw new PersistenceException(e);
    }
  }
  
}
