package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.SQLException;

/**
 * Tells whether a (joined) select finds any row: "SELECT 1 FROM ... WHERE ...", reading at most
 * one row. The query's result is a Boolean, true when a row was found.
 */
public class SimpleExistsQuery extends SimpleJoinQuery
{
  public SimpleExistsQuery( DbObjectMap map, String strTableAlias )
  {
    super( map, strTableAlias );
    setSingleObject( true );
    // At most one row is fetched, and the constant select list means no column is read.
    setMaxRows( 1 );
  }

  public SimpleExistsQuery( DbObjectMap map )
  {
    this( map, map.getAliasTableName() == null ? "" : map.getAliasTableName() );
  }

  @Override
  protected String getSelectColumns( BbDatabase database )
  {
    return "1";
  }

  @Override
  protected void processResults() throws SQLException, PersistenceException
  {
    // Only the existence of a first row is checked, so after a run the result is always exactly
    // one Boolean.
    addResult( Boolean.valueOf( _rst.next() ) );
  }

}
