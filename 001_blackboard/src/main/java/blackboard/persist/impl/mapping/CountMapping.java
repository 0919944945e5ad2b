package blackboard.persist.impl.mapping;

import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The count of the values of a mapping's column: "count(alias.column)", read as an Integer under
 * the name "count".
 */
public class CountMapping extends AggregateMapping
{
  public static final String NAME = "count";

  private final String _tableAlias;
  private final Mapping _counted;
  private final String _label;

  /**
   * @param tableAlias the alias of the counted column's table; null for none
   * @param counted the mapping whose (first) column is counted
   */
  public CountMapping( String tableAlias, Mapping counted )
  {
    super( NAME );
    _tableAlias = tableAlias;
    _counted = counted;
    // The label comes from the alias, e.g. alias u gives u__cnt and no alias gives cnt, so counts
    // over different tables in one select do not clash.
    _label = ( tableAlias == null || tableAlias.isEmpty() ) ? "cnt" : tableAlias + "__cnt";
  }

  @Override
  public String[] getColumns()
  {
    // Only the counted mapping's first column is used.
    return new String[] { "count(" + MappingUtils.getSelectColumnSql( _tableAlias, _counted.getColumns()[0], false )
                          + ")" };
  }

  @Override
  public String[] getAliases()
  {
    return new String[] { _label };
  }

  @Override
  public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
      PersistenceException
  {
    int n = rst.getInt( _label );
    // A NULL count reads as 0 and never as null.
    return rst.wasNull() ? Integer.valueOf( 0 ) : Integer.valueOf( n );
  }
}
