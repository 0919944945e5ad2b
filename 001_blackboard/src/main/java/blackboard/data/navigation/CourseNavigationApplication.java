/*
 * Holds one course's row for a tool, keyed by the course id and the tool's application handle,
 * with flags for enabled, guests, observers and visibility. Values live in the inherited attribute
 * map, and each getter and setter pair must use the same string key.
 */
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The settings of one tool (application) in one course: whether it is enabled there, open to
 * guests and observers, and shown in the course's tool list.
 */
public class CourseNavigationApplication extends BbObject
{
  private static final long serialVersionUID = 712263074374580796L;

  public static final DataType DATA_TYPE = new DataType( CourseNavigationApplication.class );

  public CourseNavigationApplication()
  {
    // The course id starts unset and the handle null, so a new object names no course or tool
    // until both setters run.
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setString( "Application", null );
    // A new row starts enabled and visible but closed to guests and observers. Course menu entries
    // start the other way, open to both.
    _bbAttributes.setBoolean( "IsEnabled", true );
    _bbAttributes.setBoolean( "AllowGuests", false );
    _bbAttributes.setBoolean( "AllowObservers", false );
    _bbAttributes.setBoolean( "IsVisible", true );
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
   * The handle can be matched to a CourseNavigationApplicationType through fromApplicationString,
   * which returns null for a handle that enum doesn't list.
   */
  public String getApplication()
  {
    return _bbAttributes.getString( "Application" );
  }

  public void setApplication( String application )
  {
    _bbAttributes.setString( "Application", application );
  }

  public boolean getIsEnabled()
  {
    return _bbAttributes.getSafeBoolean( "IsEnabled" );
  }

  public void setIsEnabled( boolean isEnabled )
  {
    _bbAttributes.setBoolean( "IsEnabled", isEnabled );
  }

  public boolean getAllowGuests()
  {
    return _bbAttributes.getSafeBoolean( "AllowGuests" );
  }

  public void setAllowGuests( boolean allowGuests )
  {
    _bbAttributes.setBoolean( "AllowGuests", allowGuests );
  }

  public boolean getAllowObservers()
  {
    return _bbAttributes.getSafeBoolean( "AllowObservers" );
  }

  public void setAllowObservers( boolean allowObservers )
  {
    _bbAttributes.setBoolean( "AllowObservers", allowObservers );
  }

  public boolean getIsVisible()
  {
    return _bbAttributes.getSafeBoolean( "IsVisible" );
  }

  public void setIsVisible( boolean isVisible )
  {
    _bbAttributes.setBoolean( "IsVisible", isVisible );
  }
}
