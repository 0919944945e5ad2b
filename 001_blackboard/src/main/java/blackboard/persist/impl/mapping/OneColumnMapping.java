package blackboard.persist.impl.mapping;

/**
 * A mapping stored in a single column.
 */
public abstract class OneColumnMapping extends AbstractMapping
{
  protected String _strColumnName;

  protected OneColumnMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse,
                              boolean bPrimaryKey )
  {
    super( strName, eInsertUse, eUpdateUse, bPrimaryKey );
    _strColumnName = strColumnName;
  }

  public String getColumnName()
  {
    return _strColumnName;
  }

  @Override
  public String[] getColumns()
  {
    // A new array on each call, so callers may change it freely.
    return new String[] { _strColumnName };
  }

  /**
   * @return the label the column has in a result set selected under the table alias
   */
  protected String getFullColumnName( String strTableAlias )
  {
    return MappingUtils.buildColumnAlias( strTableAlias, _strColumnName );
  }

  /**
   * Parses a value of this mapping from its string form (XML import and similar).
   */
  public Object fromString( String value )
  {
    // Null passes through here, so convertToObject and convertToString never receive null.
    return ( value == null ) ? null : convertToObject( value );
  }

  /**
   * Formats a value of this mapping as a string (XML export and similar).
   */
  public String toString( Object value )
  {
    // A null value formats as null, not as an empty string.
    return ( value == null ) ? null : convertToString( value );
  }

  protected abstract Object convertToObject( String value );

  protected abstract String convertToString( Object value );
}
