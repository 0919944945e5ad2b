package blackboard.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Free name/value pairs stored with a data object (for example a cached icon URL of a content
 * item).
 */
public class ExtendedData implements Serializable
{
  private static final long serialVersionUID = -3086124562217931380L;

  /**
   * Insertion order is kept, so getValues and toString list pairs in the order each key was first
   * set.
   */
  private final Map<String, String> _values = new LinkedHashMap<String, String>();

  public ExtendedData()
  {
  }

  /**
   * Returns the value stored under the key, or null.
   */
  public String getValue( String key )
  {
    return _values.get( key );
  }

  /**
   * Stores the value under the key; a null value removes the key.
   */
  public void setValue( String key, String value )
  {
    if ( value == null )
    {
      // Null is never stored, so getValue returns null only for an absent key.
      _values.remove( key );
    }
    else
    {
      _values.put( key, value );
    }
  }

  /**
   * Returns all pairs (read only).
   */
  public Map<String, String> getValues()
  {
    // A read-only view, not a copy: later setValue calls show through it.
    return Collections.unmodifiableMap( _values );
  }

  /**
   * Replaces all pairs with the given ones.
   */
  public void setValues( Map<String, String> values )
  {
    // A null argument empties the pairs, and null values in the argument are skipped.
    _values.clear();
    if ( values != null )
    {
      for ( Map.Entry<String, String> entry : values.entrySet() )
      {
        setValue( entry.getKey(), entry.getValue() );
      }
    }
  }

  public boolean isEmpty()
  {
    return _values.isEmpty();
  }

  @Override
  public boolean equals( Object obj )
  {
    // Map equality: same pairs in any order.
    return obj instanceof ExtendedData && ( (ExtendedData) obj )._values.equals( _values );
  }

  @Override
  public int hashCode()
  {
    return _values.hashCode();
  }

  @Override
  public String toString()
  {
    return _values.toString();
  }
}
