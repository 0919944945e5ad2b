package blackboard.persist;

import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Hands out the loader bound under a type name, typed as the loader interface. The loader is looked
 * up in the default persistence manager on every call, so it always comes from the manager of the
 * current installation.
 *
 * @param <T> the loader interface
 */
public final class DbLoaderFactory<T>
{
  private final Class<T> _loaderClass;
  private final String _type;

  private DbLoaderFactory( Class<T> loaderClass, String type )
  {
    _loaderClass = loaderClass;
    _type = type;
  }

  /**
   * @param loaderClass the loader interface
   * @param type the type name the loader is bound under
   */
  public static <T> DbLoaderFactory<T> newInstance( Class<T> loaderClass, String type )
  {
    return new DbLoaderFactory<T>( loaderClass, type );
  }

  /**
   * @return the loader bound under the type name
   * @throws PersistenceException if it cannot be created, or does not implement the interface
   */
  public T getInstance() throws PersistenceException
  {
    Loader loader = PersistenceServiceFactory.getInstance().getDbPersistenceManager().getLoader( _type );
    // Checked before the cast so a wrongly bound loader gives a PersistenceException naming both
    // classes instead of a ClassCastException at the caller.
    if ( !_loaderClass.isInstance( loader ) )
    {
      throw new PersistenceException( "Loader bound to " + _type + " (" + loader.getClass().getName()
                                      + ") does not implement " + _loaderClass.getName() );
    }
    // Safe after the isInstance check; cast via the Class object because T is erased at runtime.
    return _loaderClass.cast( loader );
  }
}
