/*
 * Keeps a tab group's label, description, position and enabled flag as named entries of the
 * inherited attribute bag rather than in fields, and reports its own data type.
 */
package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A group of portal tabs shown together in the tab bar.
 */
public class TabGroup extends BbObject
{
  private static final long serialVersionUID = 111085425476474237L;

  public static final DataType DATA_TYPE = new DataType( TabGroup.class );

  /**
   * Every key is put into the bag up front, so a new group starts with a null label and
   * description, position 0 and enabled true.
   */
  public TabGroup()
  {
    _bbAttributes.setString( "Label", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setInteger( "Position", 0 );
    _bbAttributes.setBoolean( "IsEnabled", true );
  }

  @Override
  public DataType getDataType()
  {
    // Every group returns the same shared DATA_TYPE instance.
    return DATA_TYPE;
  }

  public String getLabel()
  {
    return _bbAttributes.getString( "Label" );
  }

  public void setLabel( String label )
  {
    _bbAttributes.setString( "Label", label );
  }

  public String getDescription()
  {
    return _bbAttributes.getString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }

  public int getPosition()
  {
    return _bbAttributes.getSafeInteger( "Position" );
  }

  public void setPosition( int position )
  {
    _bbAttributes.setInteger( "Position", position );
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
