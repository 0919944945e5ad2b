/*
 * Stores one course's row for a navigation item: the course id, the item id, the item's internal
 * handle and an enabled flag, each under a fixed attribute key.
 */
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The state of one navigation item in one course: whether it is enabled there.
 */
public class CourseNavigationItem extends BbObject
{
  private static final long serialVersionUID = 719510970376629563L;

  public static final DataType DATA_TYPE = new DataType( CourseNavigationItem.class );

  public CourseNavigationItem()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    // Both ids start as UNSET_ID and the handle as null, and the item counts as enabled until
    // setIsEnabled(false) is called.
    _bbAttributes.setId( "NavigationItemId", Id.UNSET_ID );
    _bbAttributes.setString( "InternalHandle", null );
    _bbAttributes.setBoolean( "IsEnabled", true );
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

  public Id getNavigationItemId()
  {
    return _bbAttributes.getSafeId( "NavigationItemId" );
  }

  public void setNavigationItemId( Id navigationItemId )
  {
    _bbAttributes.setId( "NavigationItemId", navigationItemId );
  }

  /**
   * The handle is a plain string kept next to the item id, and nothing in this class checks that
   * the two agree.
   */
  public String getInternalHandle()
  {
    return _bbAttributes.getString( "InternalHandle" );
  }

  public void setInternalHandle( String internalHandle )
  {
    _bbAttributes.setString( "InternalHandle", internalHandle );
  }

  public boolean getIsEnabled()
  {
    return _bbAttributes.getSafeBoolean( "IsEnabled" );
  }

  public void setIsEnabled( boolean isEnabled )
  {
    _bbAttributes.setBoolean( "IsEnabled", isEnabled );
  }
}
