/*
 * Describes one course menu entry through attributes in the inherited map. These cover the owning
 * course, what the entry points at (a content id, an internal handle or a URL, chosen by its
 * Target), its label and position, and access and launch flags. The two flags about a content
 * area's availability and emptiness are not given defaults by the constructor, unlike every other
 * attribute.
 */
package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * An entry of a course menu (table of contents): a link to a content area, a tool (application),
 * a module page or a URL, at a position in the menu.
 */
public class CourseToc extends BbObject
{
  private static final long serialVersionUID = 862014987198949896L;

  public static final DataType DATA_TYPE = new DataType( CourseToc.class );

  public CourseToc()
  {
    // Both ids start unset, so a new entry belongs to no course and links to no content until the
    // setters run.
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setString( "Label", null );
    _bbAttributes.setString( "InternalHandle", null );
    _bbAttributes.setString( "Url", null );
    // Every new entry gets position 0, so several entries added without a position share the same
    // value until positions are assigned.
    _bbAttributes.setInteger( "Position", 0 );
    _bbAttributes.setBoolean( "IsEnabled", true );
    _bbAttributes.setBoolean( "IsEntryPoint", false );
    // Unlike a course's tool row, a menu entry starts open to guests and observers. It also starts
    // enabled, not an entry point, and not launching in a new window.
    _bbAttributes.setBoolean( "AllowGuests", true );
    _bbAttributes.setBoolean( "AllowObservers", true );
    _bbAttributes.setBoolean( "LaunchInNewWindow", false );
    // The target starts as Target.DEFAULT, which is defined as CONTENT.
    _bbAttributes.setBbEnum( "TargetType", Target.DEFAULT );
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
   * For a content area loaded for a user: whether the user can see its content (the area's
   * content item passes its availability rules).
   */
  public boolean getContentAvailable()
  {
    // ContentAvailable has no entry from the constructor, so a value is only meaningful after
    // setContentAvailable has run.
    return _bbAttributes.getSafeBoolean( "ContentAvailable" );
  }

  public void setContentAvailable( boolean contentAvailable )
  {
    _bbAttributes.setBoolean( "ContentAvailable", contentAvailable );
  }

  /**
   * For a content area loaded for a user: whether the area holds no items.
   */
  public boolean getContentEmpty()
  {
    // ContentEmpty also has no constructor default and carries a value only once setContentEmpty
    // runs.
    return _bbAttributes.getSafeBoolean( "ContentEmpty" );
  }

  public void setContentEmpty( boolean contentEmpty )
  {
    _bbAttributes.setBoolean( "ContentEmpty", contentEmpty );
  }

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id contentId )
  {
    _bbAttributes.setId( "ContentId", contentId );
  }

  public String getLabel()
  {
    return _bbAttributes.getString( "Label" );
  }

  public void setLabel( String label )
  {
    _bbAttributes.setString( "Label", label );
  }

  public String getInternalHandle()
  {
    return _bbAttributes.getString( "InternalHandle" );
  }

  public void setInternalHandle( String internalHandle )
  {
    _bbAttributes.setString( "InternalHandle", internalHandle );
  }

  public String getUrl()
  {
    return _bbAttributes.getString( "Url" );
  }

  public void setUrl( String url )
  {
    _bbAttributes.setString( "Url", url );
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

  public boolean getIsEntryPoint()
  {
    return _bbAttributes.getSafeBoolean( "IsEntryPoint" );
  }

  public void setIsEntryPoint( boolean isEntryPoint )
  {
    _bbAttributes.setBoolean( "IsEntryPoint", isEntryPoint );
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

  public boolean getLaunchInNewWindow()
  {
    return _bbAttributes.getSafeBoolean( "LaunchInNewWindow" );
  }

  public void setLaunchInNewWindow( boolean launchInNewWindow )
  {
    _bbAttributes.setBoolean( "LaunchInNewWindow", launchInNewWindow );
  }

  public Target getTargetType()
  {
    // The stored BbEnum is cast back to Target. setTargetType accepts only Target, so the cast
    // holds for values set through this class.
    return (Target) _bbAttributes.getBbEnum( "TargetType" );
  }

  public void setTargetType( Target targetType )
  {
    _bbAttributes.setBbEnum( "TargetType", targetType );
  }

  /**
   * What a course menu entry links to.
   */
  public static final class Target extends BbEnum
  {
    private static final long serialVersionUID = -1867440104637917409L;

    public static final Target CONTENT = new Target( "CONTENT" );
    public static final Target CONTENT_ITEM = new Target( "CONTENT_ITEM" );
    public static final Target APPLICATION = new Target( "APPLICATION" );
    public static final Target MODULE = new Target( "MODULE" );
    public static final Target URL = new Target( "URL" );
    public static final Target DIVIDER = new Target( "DIVIDER" );
    public static final Target SUBHEADER = new Target( "SUBHEADER" );
    /**
     * DEFAULT is CONTENT as registered by defineDefault. The line has to follow CONTENT's
     * declaration, because static fields are initialized in order.
     */
    public static final Target DEFAULT = (Target) defineDefault( CONTENT );

    /**
     * The constructor is private, so the seven constants above are the only Target instances, with
     * DEFAULT naming one of them.
     */
    private Target( String fieldName )
    {
      super( fieldName );
    }

    public static Target[] getValues()
    {
      // Fetches the registered values for Target from BbEnum and casts them to a Target array.
      return (Target[]) getValues( Target.class );
    }

    public static Target fromExternalString( String externalString )
    {
      // Resolves an external string back to one of these targets through BbEnum's lookup for this
      // class.
      return (Target) fromExternalString( externalString, Target.class );
    }
  }
}
