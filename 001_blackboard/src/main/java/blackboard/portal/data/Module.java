/*
 * Holds a portal module's title, description, external reference, type and availability as named
 * entries in the inherited attribute store. Each getter and setter reads or writes one key, and
 * ModuleDbMap binds these same keys to portal_modules columns. Renaming a key on only one side
 * would split the data object from its stored column.
 */
package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A module of the portal: a box of content on a portal (module) tab, such as a list of
 * announcements or of the user's courses.
 */
public class Module extends BbObject
{
  private static final long serialVersionUID = 329072137466073404L;

  public static final DataType DATA_TYPE = new DataType( Module.class );

  /**
   * Registers every key up front, with the text fields null and availability on, so a new module
   * counts as available until setIsAvailable(false) is called.
   */
  public Module()
  {
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "ExtRef", null );
    _bbAttributes.setString( "Type", null );
    _bbAttributes.setBoolean( "IsAvailable", true );
  }

  /**
   * Returns the class-wide DATA_TYPE, which ModuleDbMap also passes to type the module's id
   * mapping.
   */
  @Override
  public DataType getDataType()
  {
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

  public String getDescription()
  {
    return _bbAttributes.getString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }

  public String getExtRef()
  {
    return _bbAttributes.getString( "ExtRef" );
  }

  public void setExtRef( String extRef )
  {
    _bbAttributes.setString( "ExtRef", extRef );
  }

  public String getType()
  {
    return _bbAttributes.getString( "Type" );
  }

  public void setType( String type )
  {
    _bbAttributes.setString( "Type", type );
  }

  /**
   * Reads through getSafeBoolean, unlike the plain getString of the text getters.
   */
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }
}
