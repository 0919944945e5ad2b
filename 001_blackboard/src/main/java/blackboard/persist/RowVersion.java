package blackboard.persist;

import java.io.Serializable;

/**
 * The version of a table row, used for optimistic locking and to find rows changed since a
 * version. It is a number; SQL Server's binary row version, read as a string ("0x" and 16 hex
 * digits), is taken as the unsigned number it spells.
 */
public class RowVersion implements Serializable, Comparable<RowVersion>
{
  private static final long serialVersionUID = 1L;

  private final long _value;

  public RowVersion( long version )
  {
    _value = version;
  }

  /**
   * @param version a decimal number, or a hex number starting with "0x"
   * @throws NumberFormatException if the string is neither
   */
  public RowVersion( String version )
  {
    // A null version throws NullPointerException here.
    String v = version.trim();
    if ( v.startsWith( "0x" ) || v.startsWith( "0X" ) )
    {
      // Unsigned parse, so 16 hex digits with the top bit set still fit: "0xFFFFFFFFFFFFFFFF" is
      // stored as -1. More than 16 digits throw NumberFormatException.
      _value = Long.parseUnsignedLong( v.substring( 2 ), 16 );
    }
    else
    {
      _value = Long.parseLong( v );
    }
  }

  /**
   * Copies a version.
   */
  public RowVersion( RowVersion version )
  {
    _value = version._value;
  }

  /**
   * @return the version number
   */
  public long getValue()
  {
    return _value;
  }

  @Override
  public int compareTo( RowVersion other )
  {
    // Unsigned, matching the hex reading. A signed compare would put 0xFFFFFFFFFFFFFFFF below
    // 0x01.
    return Long.compareUnsigned( _value, other._value );
  }

  @Override
  public boolean equals( Object obj )
  {
    return obj instanceof RowVersion && ( (RowVersion) obj )._value == _value;
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode( _value );
  }

  @Override
  public String toString()
  {
    return Long.toString( _value );
  }
}
