package blackboard.persist;

import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The operators of a search on a field.
 */
public enum SearchOperator
{
  Equals, NotEquals, Contains, StartsWith, Like, GreaterThan, GreaterOrEquals, LessThan, LessOrEquals, IsNull,
  /**
   * NotBlank takes no value, so it is built with requiresInput false. Every other constant
   * defaults to true.
   */
  NotBlank( false );

  /**
   * Unmodifiable because the one set is returned to every caller.
   */
  private static final Set<SearchOperator> DEFAULT_SEARCH_BAR_OPERATORS =
      Collections.unmodifiableSet( EnumSet.of( Contains, Equals, StartsWith, NotBlank ) );

  private final boolean _requiresInput;

  SearchOperator()
  {
    this( true );
  }

  SearchOperator( boolean requiresInput )
  {
    _requiresInput = requiresInput;
  }

  /**
   * @return true if the operator compares against a value the user enters
   */
  public boolean requiresInput()
  {
    // IsNull is excluded here instead of through its constructor, so both IsNull and NotBlank
    // return false.
    return _requiresInput && this != IsNull;
  }

  /**
   * Formats a search value for this operator: Contains gives "%value%", StartsWith "value%"; the
   * other operators keep the value.
   */
  public String formatValue( String value )
  {
    if ( value == null )
    {
      return null;
    }
    switch ( this )
    {
      case Contains:
        // Contains on "ab" gives "%ab%". StartsWith gives "ab%". Like keeps the value, so callers
        // supply their own wildcards.
        return "%" + value + "%";
      case StartsWith:
        return value + "%";
      default:
        return value;
    }
  }

  /**
   * @return true if the operator compares text values
   */
  public boolean textOperator()
  {
    // Equals is both a text and a date operator.
    return this == Equals || this == NotEquals || this == Contains || this == StartsWith || this == Like
           || this == NotBlank || this == IsNull;
  }

  /**
   * @return true if the operator compares dates
   */
  public boolean dateOperator()
  {
    return this == Equals || this == GreaterThan || this == GreaterOrEquals || this == LessThan
           || this == LessOrEquals;
  }

  /**
   * @return the condition of this operator on the property for the values (the first value for
   *         the single-value operators); text values are formatted for the LIKE operators
   */
  public Criterion buildCriteria( CriterionBuilder builder, String name, Object[] values )
  {
    // Only the first value is used. A null or empty array gives a null value.
    Object value = ( values == null || values.length == 0 ) ? null : values[0];
    switch ( this )
    {
      case Equals:
        return builder.equal( name, value );
      case NotEquals:
        return builder.notEqual( name, value );
      case Contains:
      case StartsWith:
      case Like:
        return builder.like( name, formatValue( String.valueOf( value ) ), true );
      case GreaterThan:
        return builder.greaterThan( name, value );
      case GreaterOrEquals:
        return builder.greaterThanEqual( name, value );
      case LessThan:
        return builder.lessThan( name, value );
      case LessOrEquals:
        return builder.lessThanEqual( name, value );
      case IsNull:
        return builder.isNull( name );
      case NotBlank:
        // NotBlank is built as a not-null condition on the property.
        return builder.isNotNull( name );
      default:
        // Reached only by a constant that has no case here.
        throw new IllegalStateException( "Unhandled operator " + this );
    }
  }

  /**
   * @return the operators offered by the search bar: Contains, Equals, StartsWith and NotBlank
   */
  public static Set<SearchOperator> getDefaultSearchBarOperators()
  {
    return DEFAULT_SEARCH_BAR_OPERATORS;
  }
}
