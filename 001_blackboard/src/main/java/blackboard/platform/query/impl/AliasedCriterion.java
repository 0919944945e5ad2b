package blackboard.platform.query.impl;

import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;

import java.util.Objects;

/**
 * A condition on the properties of one table alias, optionally compared case-insensitively.
 */
public abstract class AliasedCriterion implements Criterion
{
  private final String _alias;
  private final boolean _ignoreCase;

  protected AliasedCriterion( String alias, boolean ignoreCase )
  {
    _alias = alias;
    _ignoreCase = ignoreCase;
  }

  public String getAlias()
  {
    return _alias;
  }

  public boolean isIgnoreCase()
  {
    return _ignoreCase;
  }

  /**
   * @return true if column and value are compared in lower case
   */
  protected boolean needsConversionToLowerCase( Criteria criteria )
  {
    // Subclasses may override this to decide per criteria. Here only the ignore-case flag counts.
    return _ignoreCase;
  }

  @Override
  public boolean equals( Object obj )
  {
    // The classes must match exactly, so instances of different subclasses are never equal even
    // with equal fields. hashCode includes the class to match.
    if ( obj == null || obj.getClass() != getClass() )
    {
      return false;
    }
    AliasedCriterion o = (AliasedCriterion) obj;
    return Objects.equals( _alias, o._alias ) && _ignoreCase == o._ignoreCase;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash( getClass(), _alias, _ignoreCase );
  }
}
