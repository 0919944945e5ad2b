/*
 * Holds a discussion board's attributes in the inherited _bbAttributes store, keyed by name. The
 * constructor seeds each key with its default, and every getter and setter reads or writes that
 * same key, so a misspelt key would read or write a different attribute. getDataType returns the
 * shared DATA_TYPE, which tells persistence code what kind of object it is handling.
 */
package blackboard.data.discussionboard;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A discussion board: the container of the forums of a course or group.
 */
public class Conference extends BbObject
{
  private static final long serialVersionUID = 694701500647879323L;

  public static final DataType DATA_TYPE = new DataType( Conference.class );

  public Conference()
  {
    // A new board has neither a course id nor a group id; both start as Id.UNSET_ID until a caller
    // sets one of them.
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "GroupId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setFormattedText( "Description", null );
    // A new board starts available, and getIsAvailable returns true until setIsAvailable(false) is
    // called.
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

  public Id getGroupId()
  {
    return _bbAttributes.getSafeId( "GroupId" );
  }

  public void setGroupId( Id groupId )
  {
    _bbAttributes.setId( "GroupId", groupId );
  }

  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public FormattedText getDescription()
  {
    return _bbAttributes.getSafeFormattedText( "Description" );
  }

  public void setDescription( FormattedText description )
  {
    _bbAttributes.setFormattedText( "Description", description );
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
