package blackboard.portal.persist.impl;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.portal.data.PortalBranding;
import blackboard.portal.persist.BrandAssociationDbLoader;
import blackboard.portal.persist.PortalBrandingDbPersister;

import java.util.Calendar;

/**
 * Saves and removes brandings through {@link PortalBrandingDAO}, so that the DAO's cache follows
 * the changes. Removing a branding removes its brand associations too (the database cascades the
 * delete).
 */
public class PortalBrandingDbPersisterImpl extends NewBaseDbPersister<PortalBranding> implements
    PortalBrandingDbPersister
{
  @Override
  public void persist( PortalBranding branding ) throws ValidationException, PersistenceException
  {
    // Validation runs first, so an invalid branding is rejected before its modified date is
    // touched.
    branding.validate();
    // The modified date is the time of this save, whatever the caller set.
    branding.setModifiedDate( Calendar.getInstance() );
    try
    {
      // The save goes through the DAO rather than doPersist, so the DAO's cache sees the change.
      PortalBrandingDAO.get().persist( branding );
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new PersistenceException( e );
    }
  }

  @Override
  public void deleteById( Id id ) throws PersistenceException
  {
    try
    {
      PortalBrandingDAO.get().deleteById( id );
    }
    catch ( PersistenceRuntimeException e )
    {
      throw new PersistenceException( e );
    }
    finally
    {
      // This is in finally, so the association cache is reloaded whether or not the delete
      // succeeded. The cascaded delete of associations would not reach the cache otherwise.
      BrandAssociationDbLoader.Default.getInstance().refreshCache();
    }
  }
}
