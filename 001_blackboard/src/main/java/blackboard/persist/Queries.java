package blackboard.persist;

import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * Shortcuts for loading named queries ("area/file/name") with typed results.
 */
public final class Queries
{
  private Queries()
  {
  }

  /**
   * @return the named select query, its results typed as T
   */
  public static <T> TypedExternalSelectQuery<T> createSelect( String key )
  {
    // The explicit type argument binds T, which no argument of loadTypedSelect carries.
    return ExternalQueryFactory.getInstance().<T> loadTypedSelect( key );
  }

  /**
   * @return the named select query whose rows are read with the map
   */
  public static <T> TypedExternalSelectQuery<T> createSelect( String key, DbObjectMap map )
  {
    TypedExternalSelectQuery<T> query = createSelect( key );
    // The map is added to a freshly loaded query, and the same query is returned.
    query.addMap( map );
    return query;
  }
}
