/*
 * A classification record kept as named attributes in the inherited BbObject map: a title, a batch
 * uid, a parent id that places it in the tree, and a data source id.
 */
package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A subject classification that courses can be filed under (for example in the course catalog).
 * Classifications form a tree through their parent ids.
 */
public class Classification extends BbObject
{
  private static final long serialVersionUID = 4009318730546215549L;

  public static final DataType DATA_TYPE = new DataType( Classification.class );

  public Classification()
  {
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "BatchUid", null );
    // Both ids begin as UNSET_ID rather than null, so a new classification sits under no parent
    // until setParentId is called.
    _bbAttributes.setId( "ParentId", Id.UNSET_ID );
    _bbAttributes.setId( "DataSourceId", Id.UNSET_ID );
  }

  @Override
  public DataType getDataType()
  {
    // The shared DATA_TYPE is what identifies this class to the persistence layer.
    return DATA_TYPE;
  }

  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public String getBatchUid()
  {
    return _bbAttributes.getString( "BatchUid" );
  }

  public void setBatchUid( String batchUid )
  {
    _bbAttributes.setString( "BatchUid", batchUid );
  }

  public Id getParentId()
  {
    return _bbAttributes.getSafeId( "ParentId" );
  }

  public void setParentId( Id parentId )
  {
    _bbAttributes.setId( "ParentId", parentId );
  }

  public Id getDataSourceId()
  {
    return _bbAttributes.getSafeId( "DataSourceId" );
  }

  public void setDataSourceId( Id dataSourceId )
  {
    _bbAttributes.setId( "DataSourceId", dataSourceId );
  }
}
