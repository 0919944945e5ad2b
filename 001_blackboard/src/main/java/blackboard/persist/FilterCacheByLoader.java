package blackboard.persist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Selects the cache entries that belong to one or more loaders: those whose key was made by a
 * {@link CacheKey} of one of the loader names.
 */
public class FilterCacheByLoader
{
  private final List<String> _loaderNames = new ArrayList<>();

  public FilterCacheByLoader( String loaderName )
  {
    _loaderNames.add( loaderName );
  }

  /**
   * Adds another loader whose entries are selected.
   */
  public void addLoaderName( String loaderName )
  {
    _loaderNames.add( loaderName );
  }

  /**
   * @return the loader names of this filter
   */
  public List<String> getLoaderNames()
  {
    return Collections.unmodifiableList( _loaderNames );
  }

  /**
   * @return true if the cache key starts with the prefix of one of the loaders
   */
  public boolean passesFilters( String key )
  {
    // A null key never passes.
    if ( key == null )
    {
      return false;
    }
    for ( String name : _loaderNames )
    {
      // The "." keeps a loader name from matching a longer one: with "User", "User.x" passes but
      // "UserRole.x" does not.
      if ( key.startsWith( name + "." ) )
      {
        return true;
      }
    }
    return false;
  }
}
