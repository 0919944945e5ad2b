package blackboard.persist;

import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Hands out the persister bound under a type name, typed as the persister interface. The persister
 * is looked up in the default persistence manager on every call, so it always comes from the
 * manager of the current installation.
 *
 * @param <T> the persister interface
 */
public final class DbPersisterFactory<T>
{
  private final Class<T> _persisterClass;
  private final String _type;

  private DbPersisterFactory( Class<T> persisterClass, String type )
  {
    _persisterClass = persisterClass;
    _type = type;
  }

  /**
   * @param persisterClass the persister interface
   * @param type the type name the persister is bound under
   */
  public static <T> DbPersisterFactory<T> newInstance( Class<T> persisterClass, String type )
  {
    return new DbPersisterFactory<T>( persisterClass, type );
  }

  /**
   * @return the persister bound under the type name
   * @throws PersistenceException if it cannot be created, or does not implement the interface
   */
  public T getInstance() throws PersistenceException
  {
    Persister persister = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getPersister( _type );
    // Checked before the cast so a wrongly bound persister gives a PersistenceException naming
    // both classes instead of a ClassCastException at the caller.
    if ( !_persisterClass.isInstance( persister ) )
    {
      throw new PersistenceException( "Persister bound to " + _type + " (" + persister.getClass().getName()
                                      + ") does not implement " + _persisterClass.getName() );
    }
    // Safe after the isInstance check; cast via the Class object because T is erased at runtime.
    return _persisterClass.cast( persister );
  }
}
