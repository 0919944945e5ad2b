package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The setting of one content handler (content type) in one course: whether it may be used
 * there.
 */
public class CourseContentHandler extends BbObject
{
  private static final long serialVersionUID = 615798401252740781L;

  public static final DataType DATA_TYPE = new DataType( CourseContentHandler.class );

  /**
   * A new row has unset course and handler ids and no handle. It starts available, so the handler
   * is allowed in the course until this is set to false.
   */
  public CourseContentHandler()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "ContentHandlerId", Id.UNSET_ID );
    _bbAttributes.setString( "Handle", null );
    _bbAttributes.setBoolean( "IsAvailable", true );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id courseId )
  {
    _bbAttributes.setId( "CourseId", courseId );
  }

  /**
   * Returns the id of the content handler (of the platform) this setting is for.
   */
  public Id getContentHandlerId()
  {
    return _bbAttributes.getSafeId( "ContentHandlerId" );
  }

  public void setContentHandlerId( Id contentHandlerId )
  {
    _bbAttributes.setId( "ContentHandlerId", contentHandlerId );
  }

  public String getHandle()
  {
    return _bbAttributes.getString( "Handle" );
  }

  public void setHandle( String handle )
  {
    _bbAttributes.setString( "Handle", handle );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }
}
