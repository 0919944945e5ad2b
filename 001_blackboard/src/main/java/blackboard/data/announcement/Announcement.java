/*
 * Holds an announcement's fields as named entries in the inherited _bbAttributes store rather than
 * in Java fields. The constructor seeds every persisted key with a starting value, and each getter
 * and setter reads or writes its entry by the same string key. Type and Priority are BbEnum
 * constant sets whose DEFAULT constants, COURSE and STANDARD, seed the "Type" and "Priority"
 * entries. The two-argument setPosition records the old position under an extra key and then
 * delegates to the one-argument form.
 */
package blackboard.data.announcement;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.data.Positionable;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * An announcement: a message shown in a course (COURSE) or to all users (SYSTEM), with its
 * priority, the window in which it is shown and where it appears.
 */
public class Announcement extends BbObject implements Positionable
{
  /**
   * Instances serialized under one value of this constant cannot be deserialized once it changes.
   */
  private static final long serialVersionUID = 282997776236948540L;

  /**
   * One shared DataType for the class, handed out by getDataType for every instance.
   */
  public static final DataType DATA_TYPE = new DataType( Announcement.class );

  public Announcement()
  {
    // Each accessor below names its entry with the same string used here, so a key spelled
    // differently in one place reads or writes a separate entry. Id entries start as Id.UNSET_ID
    // rather than null.
    _bbAttributes.setId( "CreatorUserId", Id.UNSET_ID );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "TitleColor", null );
    _bbAttributes.setFormattedText( "Body", null );
    _bbAttributes.setCalendar( "RestrictionStartDate", null );
    _bbAttributes.setCalendar( "RestrictionEndDate", null );
    _bbAttributes.setBoolean( "IsPermanent", false );
    // The position starts at -1 and keeps that value until setPosition is called.
    _bbAttributes.setInteger( "OrderNum", -1 );
    // Type starts as Type.DEFAULT, which is defined from COURSE; Priority starts as
    // Priority.DEFAULT, defined from STANDARD.
    _bbAttributes.setBbEnum( "Type", Type.DEFAULT );
    _bbAttributes.setBbEnum( "Priority", Priority.DEFAULT );
    _bbAttributes.setString( "Audience", null );
    _bbAttributes.setBoolean( "ShowOnLogin", false );
    _bbAttributes.setBoolean( "ShowOnCourses", false );
    _bbAttributes.setBoolean( "PushNotify", false );
    _bbAttributes.setBoolean( "IsDraft", false );
    // Both sent dates stay null until a setter stores a Calendar.
    _bbAttributes.setCalendar( "LastSmsSentDate", null );
    _bbAttributes.setCalendar( "LastTextToVoiceMsgSentDate", null );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Id getCreatorUserId()
  {
    return _bbAttributes.getSafeId( "CreatorUserId" );
  }

  public void setCreatorUserId( Id creatorUserId )
  {
    _bbAttributes.setId( "CreatorUserId", creatorUserId );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id courseId )
  {
    _bbAttributes.setId( "CourseId", courseId );
  }

  public String getTitle()
  {
    return _bbAttributes.getString( "Title" );
  }

  public void setTitle( String title )
  {
    _bbAttributes.setString( "Title", title );
  }

  public String getTitleColor()
  {
    return _bbAttributes.getString( "TitleColor" );
  }

  public void setTitleColor( String titleColor )
  {
    _bbAttributes.setString( "TitleColor", titleColor );
  }

  public FormattedText getBody()
  {
    return _bbAttributes.getSafeFormattedText( "Body" );
  }

  public void setBody( FormattedText body )
  {
    _bbAttributes.setFormattedText( "Body", body );
  }

  public Calendar getRestrictionStartDate()
  {
    return _bbAttributes.getCalendar( "RestrictionStartDate" );
  }

  public void setRestrictionStartDate( Calendar restrictionStartDate )
  {
    _bbAttributes.setCalendar( "RestrictionStartDate", restrictionStartDate );
  }

  public Calendar getRestrictionEndDate()
  {
    return _bbAttributes.getCalendar( "RestrictionEndDate" );
  }

  public void setRestrictionEndDate( Calendar restrictionEndDate )
  {
    _bbAttributes.setCalendar( "RestrictionEndDate", restrictionEndDate );
  }

  /**
   * Returns whether the announcement is shown with no time limit.
   */
  public boolean getIsPermanent()
  {
    return _bbAttributes.getSafeBoolean( "IsPermanent" );
  }

  public void setIsPermanent( boolean isPermanent )
  {
    _bbAttributes.setBoolean( "IsPermanent", isPermanent );
  }

  @Override
  public int getPosition()
  {
    // The Positionable position is the "OrderNum" entry that the constructor seeds with -1.
    return _bbAttributes.getSafeInteger( "OrderNum" );
  }

  @Override
  public void setPosition( int orderNum )
  {
    _bbAttributes.setInteger( "OrderNum", orderNum );
  }

  /**
   * Moves the announcement to a new position, keeping the position it had before as the attribute
   * "PreviousOrderNum" (not persisted), so that a move can be told from its starting point.
   */
  public void setPosition( int orderNum, int previousOrderNum )
  {
    // "PreviousOrderNum" is not among the keys the constructor seeds, so it is present only on
    // objects moved through this overload.
    _bbAttributes.setInteger( "PreviousOrderNum", previousOrderNum );
    // Delegating keeps "OrderNum" written in one place; for example, setPosition(2, 5) leaves
    // OrderNum 2 and PreviousOrderNum 5.
    setPosition( orderNum );
  }

  public Type getType()
  {
    // Within this class the "Type" entry is written only with Type values, by the constructor and
    // setType, which this cast relies on.
    return (Type) _bbAttributes.getBbEnum( "Type" );
  }

  public void setType( Type type )
  {
    _bbAttributes.setBbEnum( "Type", type );
  }

  public Priority getPriority()
  {
    // As with Type, the "Priority" entry is written only with Priority values, from the
    // constructor and setPriority.
    return (Priority) _bbAttributes.getBbEnum( "Priority" );
  }

  public void setPriority( Priority priority )
  {
    _bbAttributes.setBbEnum( "Priority", priority );
  }

  public String getAudience()
  {
    return _bbAttributes.getString( "Audience" );
  }

  public void setAudience( String audience )
  {
    _bbAttributes.setString( "Audience", audience );
  }

  public boolean getShowOnLogin()
  {
    return _bbAttributes.getSafeBoolean( "ShowOnLogin" );
  }

  public void setShowOnLogin( boolean showOnLogin )
  {
    _bbAttributes.setBoolean( "ShowOnLogin", showOnLogin );
  }

  public boolean getShowOnCourses()
  {
    return _bbAttributes.getSafeBoolean( "ShowOnCourses" );
  }

  public void setShowOnCourses( boolean showOnCourses )
  {
    _bbAttributes.setBoolean( "ShowOnCourses", showOnCourses );
  }

  public boolean getPushNotify()
  {
    return _bbAttributes.getSafeBoolean( "PushNotify" );
  }

  public void setPushNotify( boolean pushNotify )
  {
    _bbAttributes.setBoolean( "PushNotify", pushNotify );
  }

  public boolean getIsDraft()
  {
    return _bbAttributes.getSafeBoolean( "IsDraft" );
  }

  public void setIsDraft( boolean isDraft )
  {
    _bbAttributes.setBoolean( "IsDraft", isDraft );
  }

  public Calendar getLastSmsSentDate()
  {
    return _bbAttributes.getCalendar( "LastSmsSentDate" );
  }

  public void setLastSmsSentDate( Calendar lastSmsSentDate )
  {
    _bbAttributes.setCalendar( "LastSmsSentDate", lastSmsSentDate );
  }

  public Calendar getLastTextToVoiceMsgSentDate()
  {
    return _bbAttributes.getCalendar( "LastTextToVoiceMsgSentDate" );
  }

  public void setLastTextToVoiceMsgSentDate( Calendar lastTextToVoiceMsgSentDate )
  {
    _bbAttributes.setCalendar( "LastTextToVoiceMsgSentDate", lastTextToVoiceMsgSentDate );
  }

  /**
   * Where an announcement is shown.
   */
  public static final class Type extends BbEnum
  {
    private static final long serialVersionUID = 1690432291473360470L;

    /**
     * The external strings are the names passed here, "COURSE" and "SYSTEM".
     */
    public static final Type COURSE = new Type( "COURSE" );
    public static final Type SYSTEM = new Type( "SYSTEM" );
    /**
     * DEFAULT is the value defineDefault returns for COURSE, and the Announcement constructor uses
     * it as the initial type.
     */
    public static final Type DEFAULT = (Type) defineDefault( COURSE );

    /**
     * Because the constructor is private, code outside Type cannot create instances, so the only
     * Type instances are the constants declared above.
     */
    private Type( String fieldName )
    {
      super( fieldName );
    }

    public static Type[] getValues()
    {
      // Looks up the constants through the inherited getValues keyed by Type.class; the cast
      // expects an array of Type.
      return (Type[]) getValues( Type.class );
    }

    public static Type fromExternalString( String externalString )
    {
      // Resolves the string against the Type constants through the inherited lookup keyed by
      // Type.class.
      return (Type) fromExternalString( externalString, Type.class );
    }
  }

  /**
   * How important an announcement is.
   */
  public static final class Priority extends BbEnum
  {
    private static final long serialVersionUID = -2516386547281440779L;

    /**
     * Three levels are declared in the order STANDARD, IMPORTANT, URGENT.
     */
    public static final Priority STANDARD = new Priority( "STANDARD" );
    public static final Priority IMPORTANT = new Priority( "IMPORTANT" );
    public static final Priority URGENT = new Priority( "URGENT" );
    /**
     * STANDARD is the default, and the Announcement constructor uses it as the initial priority.
     */
    public static final Priority DEFAULT = (Priority) defineDefault( STANDARD );

    private Priority( String fieldName )
    {
      super( fieldName );
    }

    public static Priority[] getValues()
    {
      return (Priority[]) getValues( Priority.class );
    }

    public static Priority fromExternalString( String externalString )
    {
      return (Priority) fromExternalString( externalString, Priority.class );
    }
  }
}
