package blackboard.persist.impl;

import blackboard.persist.impl.mapping.DbObjectMap;

/**
 * "DELETE FROM table WHERE property = value AND ...", the conditions added by
 * {@link #addWhere(String, Object)}.
 */
public class SimpleDeleteQuery extends DeleteQuery
{
  public SimpleDeleteQuery( DbObjectMap map )
  {
    super( map );
  }

  /**
   * Adds the condition "property = value" (IS NULL for a null value).
   */
  public void addWhere( String name, Object value )
  {
    // Each call adds to the same criteria, so conditions accumulate over calls.
    getCriteria().add( getCriteria().equal( name, value ) );
  }
}
