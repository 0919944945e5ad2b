package blackboard.data.course;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

/**
 * A style of the navigation buttons of a course: a description and the image set of the buttons.
 */
public class ButtonStyle extends BbObject
{
  private static final long serialVersionUID = -6815247520131542736L;

  public static final DataType DATA_TYPE = new DataType( ButtonStyle.class );

  public ButtonStyle()
  {
    // Description and image folder start unset. A new style is not the default until
    // setIsDefault(true) is called.
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "ImageDirectory", null );
    _bbAttributes.setBoolean( "IsDefault", false );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getDescription()
  {
    return _bbAttributes.getString( "Description" );
  }

  public void setDescription( String description )
  {
    _bbAttributes.setString( "Description", description );
  }

  /**
   * Returns the folder that holds the button images of this style.
   */
  public String getImageDirectory()
  {
    return _bbAttributes.getString( "ImageDirectory" );
  }

  public void setImageDirectory( String imageDirectory )
  {
    _bbAttributes.setString( "ImageDirectory", imageDirectory );
  }

  public boolean getIsDefault()
  {
    return _bbAttributes.getSafeBoolean( "IsDefault" );
  }

  /**
   * Only this style's flag is stored. Nothing here clears the flag on other styles.
   */
  public void setIsDefault( boolean isDefault )
  {
    _bbAttributes.setBoolean( "IsDefault", isDefault );
  }
}
