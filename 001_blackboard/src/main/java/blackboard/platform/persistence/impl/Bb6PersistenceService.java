package blackboard.platform.persistence.impl;

import blackboard.base.InitializationException;
import blackboard.db.BbDatabase;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceManager;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.vxi.data.VirtualInstallation;

/**
 * Persistence service handing out one {@link BbPersistenceManager} per database: the administrative
 * one works on the default database, the others on the database of a virtual installation.
 */
public class Bb6PersistenceService implements PersistenceService
{
  /**
   * The field is volatile so that other threads see the manager set by init and cleared by
   * shutdown without locking.
   */
  private volatile BbPersistenceManager _adminManager;

  /**
   * Creates the persistence manager of the default database; needs the JDBC service.
   */
  @Override
  public void serviceInit(ConfigurationService config) throws InitializationException
  {
    // No context is set while the services start, so the default database is named directly.
    _adminManager = BbPersistenceManager.getInstance(DatabaseContainer.getNamedInstance(BbDatabase.getDefaultInstanceName()));
  }

  @Override
  public void serviceShutdown()
  {
    // After shutdown, getAdministrativeDbPersistenceManager throws until init runs again.
    _adminManager = null;
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return PersistenceService.class;
  }

  /**
   * @return the persistence manager of the default database, which holds the tables of the
   *         virtual installations
   */
  public BbPersistenceManager getAdministrativeDbPersistenceManager()
  {
    // Reads the field once, so the null check and the return see the same value even if shutdown
    // runs between them.
    BbPersistenceManager mgr = _adminManager;
    if (mgr == null)
    {
      throw new RuntimeBbServiceException("Persistence service is not initialized");
    }
    return mgr;
  }

  /**
   * Returns the persistence manager of the virtual installation of the thread's context; without a
   * context (for example while the services start) the administrative one.
   */
  @Override
  public BbPersistenceManager getDbPersistenceManager()
  {
    // Asks for the context manager only after its service has started. Before that, the
    // administrative manager is returned.
    if (BbServiceManager.isServiceInitialized(ContextManager.class.getName()))
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      if (cm.isContextSet())
      {
        try
        {
          VirtualInstallation vi = cm.getContext().getVirtualInstallation();
          // A context without a virtual installation falls through to the administrative manager.
          if (vi != null)
          {
            return BbPersistenceManager.getInstance(vi);
          }
        }
        catch (InitializationException | PersistenceException e)
        {
          // Wraps the checked failures so the interface method needs no throws clause.
          throw new RuntimeBbServiceException("No persistence manager for the current context", e);
        }
      }
    }
    return getAdministrativeDbPersistenceManager();
  }
}
