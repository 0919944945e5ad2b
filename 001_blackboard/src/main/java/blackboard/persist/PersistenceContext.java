package blackboard.persist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named values shared by the loaders and persisters of one BbPersistenceManager.
 */
public class PersistenceContext
{
  /**
   * ConcurrentHashMap lets loaders and persisters on different threads share values. It rejects
   * null names, so get with a null name throws.
   */
  private final Map<String, Object> _attributes = new ConcurrentHashMap<>();

  /**
   * @return the value stored under the name, or null
   */
  public Object getAttribute( String name )
  {
    return _attributes.get( name );
  }

  /**
   * Stores a value under the name; a null value removes the name.
   */
  public void setAttribute( String name, Object value )
  {
    // ConcurrentHashMap cannot hold null values, so null is stored as the absence of the name.
    if ( value == null )
    {
      _attributes.remove( name );
    }
    else
    {
      _attributes.put( name, value );
    }
  }
}
