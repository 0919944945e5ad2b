package blackboard.persist.impl;

import java.util.List;

/**
 * Combines the objects read from one row (one per map of the query, in the order the maps were
 * added) into the row's result.
 */
@FunctionalInterface
public interface RowTransformer
{
  /**
   * Entries may be null. A null return adds no result for the row.
   */
  Object transformRow( List<Object> objects );
}
