/*
 * Forwards each branding lookup to the PortalBrandingDAO returned by get(). Only loadById wraps a
 * PersistenceRuntimeException; the other methods let whatever the DAO throws pass through
 * unchanged.
 */
package blackboard.portal.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.PortalBrandingDbLoader;

import java.util.List;

/**
 * Loads brandings through {@link PortalBrandingDAO}, which caches them.
 */
public class PortalBrandingDbLoaderImpl extends NewBaseDbLoader<PortalBranding> implements PortalBrandingDbLoader
{
  @Override
  public PortalBranding loadById( Id id ) throws KeyNotFoundException, PersistenceException
  {
    try
    {
      return PortalBrandingDAO.get().loadById( id );
    }
    catch ( PersistenceRuntimeException e )
    {
      // Wraps the unchecked failure in the checked PersistenceException the interface declares,
      // keeping it as the cause.
      throw new PersistenceException( e );
    }
  }

  @Override
  public List<PortalBranding> loadAll() throws PersistenceException
  {
    return PortalBrandingDAO.get().loadAllBrands();
  }

  @Override
  public List<PortalBranding> loadByThemeId( Id themeId ) throws PersistenceException
  {
    return PortalBrandingDAO.get().loadByThemeId( themeId );
  }

  @Override
  public PortalBranding loadDefault() throws KeyNotFoundException, PersistenceException
  {
    // The interface promises KeyNotFoundException when no branding is the default; producing it is
    // left to the DAO.
    return PortalBrandingDAO.get().loadDefault();
  }
}
