/*
 * Maps DataType properties to text. Before StringMapping binds a value it is unwrapped to the type
 * name, and a name read from a result set or parsed from text is wrapped in a new DataType.
 */
package blackboard.persist.impl.mapping;

import blackboard.persist.DataType;

/**
 * Handles persistence of DataType properties, stored as the type name.
 */
public class DataTypeMapping extends StringMapping
{
  public DataTypeMapping( String strName, String strColumnName, Use eInsertUse, Use eUpdateUse, boolean bPrimaryKey )
  {
    super( strName, strColumnName, eInsertUse, eUpdateUse, bPrimaryKey );
  }

  @Override
  public Object unmarshall( blackboard.persist.Container container, java.sql.ResultSet rst, String strTableAlias )
      throws java.sql.SQLException, blackboard.persist.PersistenceException
  {
    String name = (String) super.unmarshall( container, rst, strTableAlias );
    // A NULL column gives null rather than a DataType with a null name.
    return name == null ? null : new DataType( name );
  }

  @Override
  public int marshall( blackboard.persist.Container container, java.sql.PreparedStatement stmt, int nStartPos,
                       Object obj ) throws java.sql.SQLException, blackboard.persist.PersistenceException
  {
    // A null property is passed on as null text, so StringMapping decides how it is bound.
    return super.marshall( container, stmt, nStartPos, obj == null ? null : ( (DataType) obj ).getName() );
  }

  @Override
  protected Object convertToObject( String value )
  {
    return new DataType( value );
  }

  @Override
  protected String convertToString( Object value )
  {
    return ( (DataType) value ).getName();
  }
}
