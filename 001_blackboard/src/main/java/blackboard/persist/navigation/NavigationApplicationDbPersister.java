/*
 * Declares the persister contract for navigation applications. Default.getInstance asks the
 * database persistence manager for the persister registered under TYPE and casts it to this
 * interface.
 */
package blackboard.persist.navigation;

import blackboard.data.ValidationException;
import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Saves navigation applications (tools).
 */
public interface NavigationApplicationDbPersister extends Persister
{
  /** Key under which the persistence manager registers this persister. */
  public static final String TYPE = "NavigationApplicationDbPersister";

  void persist(NavigationApplication app) throws ValidationException, PersistenceException;

  /**
   * Static accessor for the registered persister.
   */
  public static final class Default
  {
    public static NavigationApplicationDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The lookup goes by the TYPE key alone; if something other than an implementation of this
      // interface is registered there, the cast throws ClassCastException.
      return (NavigationApplicationDbPersister) pm.getPersister(NavigationApplicationDbPersister.TYPE);
    }
  }
}
