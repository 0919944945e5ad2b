package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.impl.external.ExternalQueryHelper;
import blackboard.persist.impl.external.StatementPreparer;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.impl.SimpleCriteria;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for building IN conditions within the database's limit of parameters per list.
 */
public final class QueryUtil
{
  /** Used when the database reports no limit. */
  private static final int DEFAULT_GROUP_SIZE = 1000;

  private QueryUtil()
  {
  }

  private static int getInLimit()
  {
    int limit = DEFAULT_GROUP_SIZE;
    try
    {
      int dbLimit = BbDatabase.getDefaultInstance().getType().getDML().getDefaultInExpressionParameterLimit();
      // A limit of 0 or less is taken as no limit reported, and the default of 1000 is kept.
      if ( dbLimit > 0 )
      {
        limit = dbLimit;
      }
    }
    catch ( RuntimeException e )
    {
      // no current database: keep the default size
    }
    // Any runtime failure while asking the database, such as no default instance, also leaves the
    // default of 1000.
    return limit;
  }

  /**
   * Splits values into groups no larger than the database's IN list limit.
   */
  public static <T> List<List<T>> createGroupsForInClause( Collection<T> values )
  {
    if ( values == null || values.isEmpty() )
    {
      // A null or empty input gives an empty, modifiable list, so callers build no IN list without
      // values.
      return new ArrayList<>();
    }
    // The groups are views of the copy made here, so later changes to the input do not reach them.
    // For example, 2500 values with a limit of 1000 give groups of 1000, 1000 and 500.
    return Lists.partition( new ArrayList<>( values ), getInLimit() );
  }

  /**
   * @return criteria holding "property IN (?, ...)" on the table of the alias (null for an
   *         unqualified table), over the given values
   */
  public static Criteria createInCriteria( DbObjectMap map, String alias, String name, Collection<?> values )
  {
    SimpleDbMappingQueryContext context = new SimpleDbMappingQueryContext();
    // The map is registered under the alias in a fresh context, so the name resolves against this
    // map only.
    context.registerMap( alias, map );
    Criteria criteria = new SimpleCriteria( context, alias );
    criteria.add( buildInClause( criteria, name, values ) );
    return criteria;
  }

  /**
   * @return a preparer that binds the values of the criteria into the statement of a named query,
   *         after the query's own values
   */
  public static StatementPreparer createStatementPreparer( ExternalQueryHelper helper, Criteria[] criteria )
  {
    return helper.createStatementPreparer( criteria );
  }

  /**
   * Like {@link #createStatementPreparer(ExternalQueryHelper, Criteria[])}; with skipNullCriteria
   * false, a null criteria is refused instead of skipped.
   *
   * @throws IllegalArgumentException for a null criteria when skipNullCriteria is false
   */
  public static StatementPreparer createStatementPreparer( ExternalQueryHelper helper, boolean skipNullCriteria,
                                                           Criteria... criteria )
  {
    // A null array is passed on unchecked; only null elements are refused, and only when
    // skipNullCriteria is false.
    if ( !skipNullCriteria && criteria != null )
    {
      for ( Criteria c : criteria )
      {
        if ( c == null )
        {
          throw new IllegalArgumentException( "A criteria of the statement is null" );
        }
      }
    }
    return helper.createStatementPreparer( criteria );
  }

  /**
   * @return "property IN (?, ...)" built by the builder over the given values
   */
  public static Criterion buildInClause( CriterionBuilder builder, String name, Collection<?> values )
  {
    // The values must not be null. They go into a single list, so callers split large collections
    // first with createGroupsForInClause.
    return builder.in( name, values.toArray() );
  }
}
