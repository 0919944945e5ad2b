package blackboard.platform.query;

/**
 * A condition value that is another column of the query: the property of a table alias. It is
 * written into the SQL instead of being bound.
 */
public class Reference
{
  private final String _alias;
  private final String _name;

  /**
   * A null alias means the query's main table, as in QueryContext.getColumns.
   */
  public Reference( String alias, String name )
  {
    _alias = alias;
    _name = name;
  }

  public String getAlias()
  {
    return _alias;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * @return the column the reference stands for in the query of the criteria
   */
  public String generateSql( Criteria criteria )
  {
    String[] columns = criteria.getQueryContext().getColumns( _alias, _name );
    // The reference is written where a single value would go, so a property mapped to several
    // columns cannot stand in for it.
    if ( columns.length != 1 )
    {
      throw new IllegalArgumentException( "A reference must stand for one column: " + _alias + "." + _name );
    }
    return columns[0];
  }
}
