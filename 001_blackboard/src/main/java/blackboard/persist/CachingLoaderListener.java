package blackboard.persist;

/**
 * Adapts a CachingLoader to a CacheListener: the listener is named by the loader's class name,
 * observes the loader's cache token and refreshes the loader's cache on a signal.
 */
public class CachingLoaderListener implements CacheListener
{
  private final CachingLoader _loader;

  public CachingLoaderListener( CachingLoader loader )
  {
    _loader = loader;
  }

  @Override
  public String getName()
  {
    // Named by class, so two loaders of the same class share one listener name.
    return _loader.getClass().getName();
  }

  @Override
  public String[] getTokens()
  {
    return new String[] { _loader.getCacheFileName() };
  }

  @Override
  public void refresh( String token )
  {
    try
    {
      _loader.refreshCache();
    }
    catch ( PersistenceException e )
    {
      // refresh declares no checked exception here, so the loader's failure is rethrown unchecked.
      throw new PersistenceRuntimeException( e );
    }
  }
}
