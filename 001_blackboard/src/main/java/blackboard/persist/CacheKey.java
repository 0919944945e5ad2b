package blackboard.persist;

import java.util.ArrayList;
import java.util.List;

/**
 * The key of a loader's cache entry: the loader name, the load method and its parameters. The hash
 * key has the form "loader.method(param1,param2)", so all entries of a loader share the prefix
 * "loader.".
 */
public class CacheKey
{
  private final String _loaderName;
  private final String _methodName;
  private final List<Object> _params = new ArrayList<>();

  public CacheKey( String loaderName, String methodName )
  {
    _loaderName = loaderName;
    _methodName = methodName;
  }

  /**
   * Adds the next parameter of the load call. Ids take part through their external string.
   */
  public void addParameter( Object param )
  {
    _params.add( param );
  }

  public String getLoaderName()
  {
    return _loaderName;
  }

  /**
   * @return the string that identifies the entry in the cache
   */
  public String getHashKey()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( _loaderName ).append( '.' ).append( _methodName ).append( '(' );
    for ( int i = 0; i < _params.size(); i++ )
    {
      if ( i > 0 )
      {
        sb.append( ',' );
      }
      Object p = _params.get( i );
      // Ids are rendered by external string so equal Ids give equal keys. Other values use
      // String.valueOf: null becomes "null", and a comma inside a value renders like two
      // parameters.
      sb.append( p instanceof Id ? ( (Id) p ).toExternalString() : String.valueOf( p ) );
    }
    return sb.append( ')' ).toString();
  }

  @Override
  public boolean equals( Object obj )
  {
    // Equality and hash both go through the rendered key, rebuilt on each call, so keys with the
    // same loader, method and rendered parameters are equal.
    return obj instanceof CacheKey && getHashKey().equals( ( (CacheKey) obj ).getHashKey() );
  }

  @Override
  public int hashCode()
  {
    return getHashKey().hashCode();
  }

  @Override
  public String toString()
  {
    return getHashKey();
  }
}
