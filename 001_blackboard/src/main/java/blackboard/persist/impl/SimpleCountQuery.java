package blackboard.persist.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Counts the rows of a (joined) select: "SELECT count(*) FROM ...". The count is the query's
 * result, as an Integer.
 */
public class SimpleCountQuery extends SimpleJoinQuery
{
  private final String _countExpression;

  public SimpleCountQuery( DbObjectMap map, String strTableAlias )
  {
    this( map, strTableAlias, "*" );
  }

  /**
   * @param countExpression what is counted, e.g. "ale.username" for "count(ale.username)" (rows
   *          where that column is not null)
   */
  public SimpleCountQuery( DbObjectMap map, String strTableAlias, String countExpression )
  {
    super( map, strTableAlias );
    _countExpression = countExpression;
    // Only the count column is selected, so single-object mode keeps included joins from being
    // unmarshalled.
    setSingleObject( true );
  }

  public SimpleCountQuery( DbObjectMap map )
  {
    // A map without an alias table name uses the empty alias.
    this( map, map.getAliasTableName() == null ? "" : map.getAliasTableName() );
  }

  @Override
  protected String getSelectColumns( BbDatabase database )
  {
    return "count(" + _countExpression + ")";
  }

  @Override
  protected void processRow( ResultSet rst ) throws SQLException, PersistenceException
  {
    // The count is read from the first column as an int and added as the single result.
    addResult( Integer.valueOf( rst.getInt( 1 ) ) );
  }

  /**
   * @return the count of the last run; 0 before it ran
   */
  public int getCount()
  {
    Object result = getResult();
    // Also 0 when the run returned no row.
    return result == null ? 0 : ( (Number) result ).intValue();
  }
}
