/*
 * Keeps a course theme's values as named entries in the attribute map inherited from BbObject, not
 * in fields of its own. Each getter and setter reads or writes the entry with the same key string,
 * so a key must be spelled the same in the constructor, the getter and the setter.
 */
package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A visual theme that a course can use: a name and the location of its style sheet.
 */
public class CourseTheme extends BbObject
{
  private static final long serialVersionUID = -2146398911432508714L;

  public static final DataType DATA_TYPE = new DataType( CourseTheme.class );

  public CourseTheme()
  {
    // Registers every attribute key at creation: Name, ExtRef and CssPath start as null and
    // IsDefault starts as false. A new theme is therefore not the default until setIsDefault(true)
    // is called.
    _bbAttributes.setString( "Name", null );
    _bbAttributes.setString( "ExtRef", null );
    _bbAttributes.setString( "CssPath", null );
    _bbAttributes.setBoolean( "IsDefault", false );
  }

  @Override
  public DataType getDataType()
  {
    // Every theme returns the same static DATA_TYPE instance, so type checks can compare against
    // CourseTheme.DATA_TYPE.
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

  /**
   * Returns the external reference (key) of the theme.
   */
  public String getExtRef()
  {
    return _bbAttributes.getString( "ExtRef" );
  }

  public void setExtRef( String extRef )
  {
    _bbAttributes.setString( "ExtRef", extRef );
  }

  public String getCssPath()
  {
    return _bbAttributes.getString( "CssPath" );
  }

  public void setCssPath( String cssPath )
  {
    _bbAttributes.setString( "CssPath", cssPath );
  }

  public boolean getIsDefault()
  {
    return _bbAttributes.getSafeBoolean( "IsDefault" );
  }

  public void setIsDefault( boolean isDefault )
  {
    _bbAttributes.setBoolean( "IsDefault", isDefault );
  }
}
