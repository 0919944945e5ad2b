package blackboard.platform.reporting.service.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.Converter;

/**
 * The values of a multi-select parameter travel as one string, separated by commas; a comma or
 * backslash inside a value is escaped with a backslash.
 */
public final class ValueListConcatenationUtils
{
  public static final char SEPARATOR = ',';
  public static final char ESCAPE = '\\';

  private ValueListConcatenationUtils()
  {
  }

  /**
   * Splits a concatenated value list and converts each value.
   * @param converter converts one value to the parameter type
   * @param type the parameter type
   * @param values the concatenated values (empty gives an empty array)
   * @return an array of that type
   */
  public static Object[] unconcatenate( Converter converter, Class<?> type, String values )
  {
    List<String> parts = new ArrayList<String>();
    // Null or empty input gives a zero-length array, not one empty value.
    if ( values != null && values.length() > 0 )
    {
      StringBuilder current = new StringBuilder();
      for ( int i = 0; i < values.length(); i++ )
      {
        char c = values.charAt( i );
        // A backslash keeps whatever character follows it. A backslash at the very end is kept as
        // it is.
        if ( c == ESCAPE && i + 1 < values.length() )
        {
          current.append( values.charAt( ++i ) );
        }
        else if ( c == SEPARATOR )
        {
          parts.add( current.toString() );
          current.setLength( 0 );
        }
        else
        {
          current.append( c );
        }
      }
      // The last part is always added: "a," gives "a" and "", and "," gives two empty values.
      parts.add( current.toString() );
    }
    // type must be a reference type. A primitive type gives a primitive array, which fails the
    // cast to Object[].
    Object[] result = (Object[]) Array.newInstance( type, parts.size() );
    for ( int i = 0; i < parts.size(); i++ )
    {
      // With no converter the strings are stored as they are, so type must accept String.
      result[ i ] = converter == null ? parts.get( i ) : converter.convert( type, parts.get( i ) );
    }
    return result;
  }
}
