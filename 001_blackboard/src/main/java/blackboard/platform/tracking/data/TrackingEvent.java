package blackboard.platform.tracking.data;

import blackboard.data.BbAttributes;
import blackboard.data.BbObject;
import blackboard.data.content.Content;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Calendar;

/**
 * One recorded user activity (a row of activity_accumulator): what happened ({@link Type}), whether
 * it succeeded ({@link Status}), who did it, where (course, group, content) and when, with free
 * text data that depends on the type.
 */
public class TrackingEvent extends BbObject implements Cloneable
{
  /**
   * Fixed, so serialized events stay readable while the class changes. Changing it breaks reading
   * events serialized earlier.
   */
  private static final long serialVersionUID = 6180414335409164744L;

  public static final DataType DATA_TYPE = new DataType( TrackingEvent.class );

  /**
   * The kinds of activity. The name is what is stored in the event_type column.
   */
  public enum Type
  {
    /**
     * The name is stored, not the position. Reordering is harmless, but renaming a constant
     * changes what new rows hold.
     */
    PAGE_ACCESS, COURSE_ACCESS, CONTENT_ACCESS, MODULE_ACCESS, TAB_ACCESS, LOGIN_ATTEMPT, LOGOUT,
    SESSION_TIMEOUT, START_IMPERSONATION;
  }

  /**
   * The outcome of the activity; the code is what is stored in the status column.
   */
  public enum Status
  {
    /**
     * These codes, 0 and 1, are what the status column holds.
     */
    FAILURE( 0 ), SUCCESS( 1 );

    private final int _code;

    Status( int code )
    {
      _code = code;
    }

    public int getCode()
    {
      return _code;
    }

    /**
     * @return the status stored under the code; any code but 0 is a success
     */
    public static Status fromCode( int code )
    {
      return code == 0 ? FAILURE : SUCCESS;
    }
  }

  /**
   * The content the event is about; kept for listeners, not stored.
   */
  private transient Content _content;

  public TrackingEvent()
  {
    // The type starts as null and must be set: TrackingEventManagerImpl rejects an event without
    // one.
    _bbAttributes.setJavaEnum( "Type", null );
    _bbAttributes.setJavaEnum( "Status", Status.SUCCESS );
    // The ids start as Id.UNSET_ID rather than null.
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "GroupId", Id.UNSET_ID );
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setString( "Data", null );
    _bbAttributes.setLong( "SessionId", null );
    // This is the creation time. An event built now and posted later records when it was built.
    _bbAttributes.setCalendar( "Timestamp", Calendar.getInstance() );
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public Type getType()
  {
    return (Type) _bbAttributes.getJavaEnum( "Type" );
  }

  public void setType( Type type )
  {
    _bbAttributes.setJavaEnum( "Type", type );
  }

  /**
   * @return the outcome; SUCCESS unless set otherwise
   */
  public Status getStatus()
  {
    return (Status) _bbAttributes.getJavaEnum( "Status" );
  }

  public void setStatus( Status status )
  {
    _bbAttributes.setJavaEnum( "Status", status );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id userId )
  {
    _bbAttributes.setId( "UserId", userId );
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

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id contentId )
  {
    _bbAttributes.setId( "ContentId", contentId );
  }

  /**
   * @return the type-dependent text: a message, an id in external form, or JSON
   */
  public String getData()
  {
    return _bbAttributes.getString( "Data" );
  }

  public void setData( String data )
  {
    _bbAttributes.setString( "Data", data );
  }

  /**
   * @return the key of the session the activity happened in, or null
   */
  public Long getSessionId()
  {
    return _bbAttributes.getLong( "SessionId" );
  }

  public void setSessionId( Long sessionId )
  {
    _bbAttributes.setLong( "SessionId", sessionId );
  }

  /**
   * @return when the activity happened; the time the event was made unless set otherwise
   */
  public Calendar getTimestamp()
  {
    return _bbAttributes.getCalendar( "Timestamp" );
  }

  public void setTimestamp( Calendar timestamp )
  {
    _bbAttributes.setCalendar( "Timestamp", timestamp );
  }

  public Content getContent()
  {
    return _content;
  }

  public void setContent( Content content )
  {
    _content = content;
  }

  /**
   * @return a copy with its own attributes (and the same content object), so that changing the copy
   *         leaves this event as it is
   */
  @Override
  public Object clone()
  {
    try
    {
      TrackingEvent copy = (TrackingEvent) super.clone();
      // super.clone copies only the reference to the attributes. Without this line, setType on the
      // copy would also change the original.
      copy._bbAttributes = (BbAttributes) _bbAttributes.clone();
      return copy;
    }
    catch ( CloneNotSupportedException e )
    {
      throw new IllegalStateException( e );
    }
  }
}
