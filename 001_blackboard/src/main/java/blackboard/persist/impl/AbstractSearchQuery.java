package blackboard.persist.impl;

import blackboard.persist.SearchOperator;

/**
 * The query of a search: a paged select whose where clause is written from search parameters.
 */
public abstract class AbstractSearchQuery extends PagedUnmarshallSelectQuery
{
  public AbstractSearchQuery()
  {
  }

  /**
   * Appends a case-insensitive "LOWER(column) LIKE ?" and registers the value formatted for the
   * operator (for example "%value%" for Contains).
   */
  protected void appendCaseInsensitiveLike( StringBuilder sql, String column, String value, SearchOperator operator )
  {
    sql.append( "LOWER(" ).append( column ).append( ") LIKE ? " );
    // Null becomes "". toLowerCase() uses the JVM default locale, which can disagree with the
    // database's LOWER. With no operator, the value is bound as is, so it must carry its own
    // wildcards.
    String v = value == null ? "" : value.toLowerCase();
    addParameter( operator == null ? v : operator.formatValue( v ) );
  }
}
