package blackboard.data.navigation;

import java.io.Serializable;

/**
 * A set of flags packed in an integer, as the navigation tables store them (for example enabled
 * and visible flags of a navigation item).
 */
public class Mask implements Serializable
{
  private static final long serialVersionUID = -7340716602139829187L;

  private final int _value;

  public Mask( int value )
  {
    _value = value;
  }

  /**
   * Returns the packed flags.
   */
  public int getValue()
  {
    return _value;
  }

  /**
   * Returns whether all the given flag bits are set.
   */
  public boolean isSet( int bits )
  {
    // With bits of 0 this is always true; with 3 it needs both bit 1 and bit 2, so a value of 1
    // gives false.
    return ( _value & bits ) == bits;
  }

  @Override
  public boolean equals( Object obj )
  {
    return obj instanceof Mask && ( (Mask) obj )._value == _value;
  }

  @Override
  public int hashCode()
  {
    // Equal masks have equal values, so the value itself serves as a hash consistent with equals.
    return _value;
  }

  @Override
  public String toString()
  {
    return Integer.toString( _value );
  }
}
