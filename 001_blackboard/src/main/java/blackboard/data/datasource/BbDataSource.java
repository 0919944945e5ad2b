package blackboard.data.datasource;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A data source: the origin of records loaded by data integration (or the system itself). Each
 * user, course, membership... names the data source it came from.
 */
public class BbDataSource extends BbObject
{
  /**
   * Changing this value stops instances serialized with the old value from being read back.
   */
  private static final long serialVersionUID = -1386712590151284301L;

  public static final DataType DATA_TYPE = new DataType( BbDataSource.class );

  public BbDataSource()
  {
    // Both attributes start null, so getBatchUid and getDescription return null until a caller
    // sets them.
    _bbAttributes.setString( "BatchUid", null );
    _bbAttributes.setString( "Description", null );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns the key of the data source, such as "SYSTEM".
   */
  public String getBatchUid()
  {
    return _bbAttributes.getString( "BatchUid" );
  }

  public void setBatchUid( String batchUid )
  {
    _bbAttributes.setString( "BatchUid", batchUid );
  }

  public String getDescription()
  {
    return _bbAttributes.getString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }
}
