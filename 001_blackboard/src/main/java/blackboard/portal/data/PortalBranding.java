package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A branding of the portal: a theme and color palette, how course names are shown, and the
 * virtual host it applies to. One branding is the default.
 */
public class PortalBranding extends BbObject
{
  private static final long serialVersionUID = 441141381933519854L;

  public static final DataType DATA_TYPE = new DataType( PortalBranding.class );

  /**
   * A new branding is not the default, has unset theme and palette ids, and shows both course name
   * and id.
   */
  public PortalBranding()
  {
    _bbAttributes.setString( "Name", null );
    _bbAttributes.setString( "VirtualHost", null );
    _bbAttributes.setId( "ThemeId", Id.UNSET_ID );
    _bbAttributes.setId( "ColorPaletteId", Id.UNSET_ID );
    _bbAttributes.setBoolean( "DefaultInd", false );
    _bbAttributes.setJavaEnum( "CourseNameUsage", CourseNameUsageType.COURSENAMEANDID );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getName()
  {
    return _bbAttributes.getString( "Name" );
  }

  public void setName( String name )
  {
    _bbAttributes.setString( "Name", name );
  }

  public String getVirtualHost()
  {
    return _bbAttributes.getString( "VirtualHost" );
  }

  public void setVirtualHost( String virtualHost )
  {
    _bbAttributes.setString( "VirtualHost", virtualHost );
  }

  public Id getThemeId()
  {
    return _bbAttributes.getSafeId( "ThemeId" );
  }

  public void setThemeId( Id themeId )
  {
    _bbAttributes.setId( "ThemeId", themeId );
  }

  public Id getColorPaletteId()
  {
    return _bbAttributes.getSafeId( "ColorPaletteId" );
  }

  public void setColorPaletteId( Id colorPaletteId )
  {
    _bbAttributes.setId( "ColorPaletteId", colorPaletteId );
  }

  public boolean isDefault()
  {
    return _bbAttributes.getSafeBoolean( "DefaultInd" );
  }

  /**
   * Changes only this object's flag; nothing here clears the flag on other brandings, though
   * loadDefault expects one default.
   */
  public void setIsDefault( boolean defaultInd )
  {
    _bbAttributes.setBoolean( "DefaultInd", defaultInd );
  }

  public CourseNameUsageType getCourseNameUsage()
  {
    // The cast relies on this attribute holding a CourseNameUsageType, as the constructor and
    // setter store.
    return (CourseNameUsageType) _bbAttributes.getJavaEnum( "CourseNameUsage" );
  }

  public void setCourseNameUsage( CourseNameUsageType courseNameUsage )
  {
    _bbAttributes.setJavaEnum( "CourseNameUsage", courseNameUsage );
  }

  /**
   * How a course is named in the page header: by id, by name, or both in either order.
   */
  public enum CourseNameUsageType
  {
    /**
     * Each constant names the parts shown and their order; for example, COURSEIDANDNAME puts the
     * id first.
     */
    COURSEID, COURSENAME, COURSENAMEANDID, COURSEIDANDNAME
  }
}
