/*
 * Serves every brand-association lookup from one list read from brand_association in id order. The
 * first call after startup, or after refreshCache, fills that list. Each load method scans it
 * front to back, so when several rows match, the one first in id order wins.
 * BrandAssociationDbPersisterImpl calls refreshCache after each save or delete.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.portal.data.BrandAssociation;
import blackboard.portal.persist.BrandAssociationDbLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads brand associations. All associations are read at once and kept in memory until
 * {@link #refreshCache()}; every lookup filters that list. Host names match without regard to
 * case.
 */
public class BrandAssociationDbLoaderImpl extends NewBaseDbLoader<BrandAssociation> implements BrandAssociationDbLoader
{
  /**
   * Null means not yet loaded. The field is volatile so a list stored by one thread is seen by
   * others. The list itself is unmodifiable, so every caller can share it.
   */
  private volatile List<BrandAssociation> _all;

  private List<BrandAssociation> all() throws PersistenceException
  {
    // Reads the field once into a local so a concurrent refreshCache cannot make this call return
    // null. Two threads that both find it empty each run the query; the later write simply
    // replaces an equal list.
    List<BrandAssociation> all = _all;
    if ( all == null )
    {
      SimpleSelectQuery query = new SimpleSelectQuery( BrandAssociationDbMap.MAP );
      query.addOrderBy( "id" );
      all = Collections.unmodifiableList( new ArrayList<>( loadList( query, null ) ) );
      _all = all;
    }
    return all;
  }

  /**
   * Treats an unset role id as no role. Such rows reach loadByHostNameWithNullRole and never
   * loadByHostAndRoleId.
   */
  private static boolean hasRole( BrandAssociation ba )
  {
    return Id.isValid( ba.getPortalRoleId() );
  }

  /**
   * Rows without a host name never match, and a null argument matches nothing because
   * equalsIgnoreCase returns false for null. Example: stored "HOST" matches "host".
   */
  private static boolean sameHost( BrandAssociation ba, String hostName )
  {
    return ba.getHostName() != null && ba.getHostName().equalsIgnoreCase( hostName );
  }

  @Override
  public BrandAssociation loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    for ( BrandAssociation ba : all() )
    {
      if ( ba.getId().equals( id ) )
      {
        return ba;
      }
    }
    throw new KeyNotFoundException( "No brand association " + id );
  }

  @Override
  public List<BrandAssociation> loadAll() throws PersistenceException
  {
    // Returns a copy so the caller may change it without touching the shared cached list.
    return new ArrayList<>( all() );
  }

  @Override
  public BrandAssociation loadByVirtualHost( Id portalBrandingId ) throws KeyNotFoundException, PersistenceException
  {
    // Matches on branding id and returns that branding's first association in id order.
    for ( BrandAssociation ba : all() )
    {
      if ( ba.getPortalBrandingId().equals( portalBrandingId ) )
      {
        return ba;
      }
    }
    throw new KeyNotFoundException( "No brand association for branding " + portalBrandingId );
  }

  @Override
  public BrandAssociation loadByHostAndRoleId( String hostName, Id portalRoleId ) throws KeyNotFoundException,
      PersistenceException
  {
    for ( BrandAssociation ba : all() )
    {
      if ( sameHost( ba, hostName ) && hasRole( ba ) && ba.getPortalRoleId().equals( portalRoleId ) )
      {
        return ba;
      }
    }
    throw new KeyNotFoundException( "No brand association for host " + hostName + " and role " + portalRoleId );
  }

  @Override
  public List<BrandAssociation> loadByHostNameWithNullRole( String hostName ) throws PersistenceException
  {
    List<BrandAssociation> result = new ArrayList<>();
    for ( BrandAssociation ba : all() )
    {
      if ( sameHost( ba, hostName ) && !hasRole( ba ) )
      {
        result.add( ba );
      }
    }
    return result;
  }

  @Override
  public void refreshCache()
  {
    // Only clears the field; the next lookup rereads the whole table.
    _all = null;
  }
}
