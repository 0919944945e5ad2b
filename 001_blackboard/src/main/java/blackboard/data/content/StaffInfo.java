/*
 * Keeps one staff information entry as named slots in the inherited _bbAttributes store, each read
 * and written through a getter and setter pair. The constructor seeds every slot, so a new entry
 * is available, not a folder, at position -1, has a black title colour and an unset image file,
 * and holds no text. The course and parent ids place the entry within a course's staff information
 * tree. StaffInfoFolder keeps all of this, only setting the folder flag and adding a child list.
 */
package blackboard.data.content;

import blackboard.base.FormattedText;
import blackboard.data.Available;
import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * An entry of a course's staff information: a person (name, contact details, office hours,
 * photo, biography) or, as {@link StaffInfoFolder}, a folder of entries.
 */
public class StaffInfo extends BbObject implements Available, Positionable
{
  private static final long serialVersionUID = 402950412528443144L;

  public static final DataType DATA_TYPE = new DataType( StaffInfo.class );

  public StaffInfo()
  {
    // Both ids start unset, so getCourseId and getParentId read back Id.UNSET_ID until a setter
    // stores a real id.
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "ParentId", Id.UNSET_ID );
    _bbAttributes.setBoolean( "IsAvailable", true );
    _bbAttributes.setBoolean( "IsFolder", false );
    // -1 is the position before any setPosition call; setPosition stores any int without a range
    // check.
    _bbAttributes.setInteger( "Position", -1 );
    // Hex colour string for the title; #000000 is black, and setTitleColor stores any string
    // unchecked.
    _bbAttributes.setString( "TitleColor", "#000000" );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "Phone", null );
    _bbAttributes.setString( "Sirtitle", null );
    _bbAttributes.setString( "GivenName", null );
    _bbAttributes.setString( "FamilyName", null );
    _bbAttributes.setString( "Email", null );
    _bbAttributes.setString( "OfficeHours", null );
    _bbAttributes.setString( "OfficeAddress", null );
    // The image slot holds the BbFile.UNSET_FILE marker rather than null, so getImageFile returns
    // that marker for an entry without a photo; setImageFile still accepts null.
    _bbAttributes.setObject( "ImageFile", BbFile.UNSET_FILE );
    _bbAttributes.setString( "HomePageUrl", null );
    // Biography starts null, but getBiography reads it through getSafeFormattedText, unlike the
    // String getters, which return the stored value through plain getString.
    _bbAttributes.setFormattedText( "Biography", null );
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

  public Id getParentId()
  {
    return _bbAttributes.getSafeId( "ParentId" );
  }

  public void setParentId( Id parentId )
  {
    _bbAttributes.setId( "ParentId", parentId );
  }

  /**
   * Part of Available; the flag defaults to true, so a new entry counts as available until
   * setIsAvailable(false) is called.
   */
  @Override
  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" );
  }

  @Override
  public void setIsAvailable( boolean isAvailable )
  {
    _bbAttributes.setBoolean( "IsAvailable", isAvailable );
  }

  /**
   * Returns only the stored flag; StaffInfoFolder sets it to true in its constructor, but nothing
   * in this class ties the flag to the object's class.
   */
  public boolean getIsFolder()
  {
    return _bbAttributes.getSafeBoolean( "IsFolder" );
  }

  public void setIsFolder( boolean isFolder )
  {
    _bbAttributes.setBoolean( "IsFolder", isFolder );
  }

  /**
   * Part of Positionable; returns -1 until a position has been set.
   */
  @Override
  public int getPosition()
  {
    return _bbAttributes.getSafeInteger( "Position" );
  }

  @Override
  public void setPosition( int position )
  {
    _bbAttributes.setInteger( "Position", position );
  }

  public String getTitleColor()
  {
    return _bbAttributes.getString( "TitleColor" );
  }

  public void setTitleColor( String titleColor )
  {
    _bbAttributes.setString( "TitleColor", titleColor );
  }

  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public String getPhone()
  {
    return _bbAttributes.getString( "Phone" );
  }

  public void setPhone( String phone )
  {
    _bbAttributes.setString( "Phone", phone );
  }

  /**
   * Returns the person's form of address (Mr., Dr. ...).
   */
  public String getSirtitle()
  {
    return _bbAttributes.getString( "Sirtitle" );
  }

  public void setSirtitle( String sirtitle )
  {
    _bbAttributes.setString( "Sirtitle", sirtitle );
  }

  public String getGivenName()
  {
    return _bbAttributes.getString( "GivenName" );
  }

  public void setGivenName( String givenName )
  {
    _bbAttributes.setString( "GivenName", givenName );
  }

  public String getFamilyName()
  {
    return _bbAttributes.getString( "FamilyName" );
  }

  public void setFamilyName( String familyName )
  {
    _bbAttributes.setString( "FamilyName", familyName );
  }

  public String getEmail()
  {
    return _bbAttributes.getString( "Email" );
  }

  public void setEmail( String email )
  {
    _bbAttributes.setString( "Email", email );
  }

  public String getOfficeHours()
  {
    return _bbAttributes.getString( "OfficeHours" );
  }

  public void setOfficeHours( String officeHours )
  {
    _bbAttributes.setString( "OfficeHours", officeHours );
  }

  public String getOfficeAddress()
  {
    return _bbAttributes.getString( "OfficeAddress" );
  }

  public void setOfficeAddress( String officeAddress )
  {
    _bbAttributes.setString( "OfficeAddress", officeAddress );
  }

  public BbFile getImageFile()
  {
    return (BbFile) _bbAttributes.getObject( "ImageFile" );
  }

  public void setImageFile( BbFile imageFile )
  {
    _bbAttributes.setObject( "ImageFile", imageFile );
  }

  public String getHomePageUrl()
  {
    return _bbAttributes.getString( "HomePageUrl" );
  }

  public void setHomePageUrl( String homePageUrl )
  {
    _bbAttributes.setString( "HomePageUrl", homePageUrl );
  }

  public FormattedText getBiography()
  {
    return _bbAttributes.getSafeFormattedText( "Biography" );
  }

  public void setBiography( FormattedText biography )
  {
    _bbAttributes.setFormattedText( "Biography", biography );
  }
}
