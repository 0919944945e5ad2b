package blackboard.data;

import java.io.Serializable;

/**
 * The time limit accommodation of a course member, stored as a number like the due date
 * accommodation: no value means no accommodation ({@link #NORMAL}), zero or a negative number an
 * unlimited time ({@link #UNLIMITED}) and a positive number a limited extra time ({@link #LIMITED}).
 * The string form is one of those three names, matched without regard to case.
 */
public class TimeLimitExceptionType implements Serializable
{
  private static final long serialVersionUID = -6010939410419720165L;

  public static final String NORMAL = "Normal";
  public static final String UNLIMITED = "Unlimited";
  public static final String LIMITED = "Limited";

  /**
   * The number stored for {@link #LIMITED} when it is set by name.
   */
  public static final int DEFAULT_LIMITED_VALUE = 1;

  /**
   * Null means NORMAL. The number is kept as given, so LIMITED may hold any positive value.
   */
  private final Integer _numValue;

  /**
   * No accommodation.
   */
  public TimeLimitExceptionType()
  {
    _numValue = null;
  }

  /**
   * @param numValue the stored number; null for no accommodation
   */
  public TimeLimitExceptionType( Integer numValue )
  {
    _numValue = numValue;
  }

  /**
   * @param strValue one of {@link #NORMAL}, {@link #UNLIMITED}, {@link #LIMITED} (any case); any
   *          other value, null included, means no accommodation
   */
  public TimeLimitExceptionType( String strValue )
  {
    if ( UNLIMITED.equalsIgnoreCase( strValue ) )
    {
      // Zero is stored for UNLIMITED; any value of 0 or below reads back as UNLIMITED.
      _numValue = 0;
    }
    else if ( LIMITED.equalsIgnoreCase( strValue ) )
    {
      // The actual extra time is lost through the name. Example: a value of 5 reads as "Limited",
      // and building from "Limited" gives 1.
      _numValue = DEFAULT_LIMITED_VALUE;
    }
    else
    {
      _numValue = null;
    }
  }

  /**
   * Returns the stored number, or null for no accommodation.
   */
  public Integer getNumValue()
  {
    return _numValue;
  }

  /**
   * Returns {@link #NORMAL}, {@link #UNLIMITED} or {@link #LIMITED}.
   */
  public String getStrValue()
  {
    if ( _numValue == null )
    {
      return NORMAL;
    }
    // Example: null gives Normal, -3 and 0 give Unlimited, 15 gives Limited.
    return _numValue.intValue() <= 0 ? UNLIMITED : LIMITED;
  }

  @Override
  public String toString()
  {
    return getStrValue();
  }
}
