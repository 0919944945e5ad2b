/*
 * Builds the object-relational map for TrackingEvent once, in the static block, when the class is
 * initialized. It adds one mapping per attribute, and the names given (Type, UserId, Data,
 * SessionId and so on) are the same keys TrackingEvent uses for its attributes, so renaming either
 * side breaks the link. The id column pk1 is configured differently from the others, which are all
 * marked INPUT for both uses. The status needs its own StatusMapping because it is stored as an
 * integer code rather than by name.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.JavaEnumMapping;
import blackboard.persist.impl.mapping.LongMapping;
import blackboard.persist.impl.mapping.Mapping.Use;
import blackboard.persist.impl.mapping.OneColumnMapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.tracking.data.TrackingEvent;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Maps {@link TrackingEvent} to the activity_accumulator table: the event type by name, the status
 * by its code (1 success, 0 failure).
 */
public final class TrackingEventDbMap
{
  /**
   * Created before the static block runs, since static initializers execute in text order.
   */
  public static final DbObjectMap MAP = new DbBbObjectMap( TrackingEvent.class, "activity_accumulator" );

  static
  {
    MAP.addMapping( new IdMapping( "id", TrackingEvent.DATA_TYPE, "pk1", Use.OUTPUT, Use.NONE, true ) );
    // Given every Type constant, so a stored name can be turned back into its enum value.
    MAP.addMapping( new JavaEnumMapping<TrackingEvent.Type>( "Type", "event_type", Use.INPUT, Use.INPUT,
                                                             TrackingEvent.Type.values() ) );
    MAP.addMapping( new IdMapping( "UserId", User.DATA_TYPE, "user_pk1", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "CourseId", Course.DATA_TYPE, "course_pk1", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "GroupId", Group.DATA_TYPE, "group_pk1", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new IdMapping( "ContentId", Content.DATA_TYPE, "content_pk1", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new StringMapping( "Data", "data", Use.INPUT, Use.INPUT, false ) );
    MAP.addMapping( new CalendarMapping( "Timestamp", "timestamp", Use.INPUT, Use.INPUT, false ) );
    // A custom mapping, because the status column holds the integer code, not the enum name.
    MAP.addMapping( new StatusMapping() );
    MAP.addMapping( new LongMapping( "SessionId", "session_id", Use.INPUT, Use.INPUT, false ) );
  }

  /**
   * Never instantiated; only the static MAP is used.
   */
  private TrackingEventDbMap()
  {
  }

  /**
   * The status column holds {@link TrackingEvent.Status#getCode()}.
   */
  private static final class StatusMapping extends OneColumnMapping
  {
    StatusMapping()
    {
      super( "Status", "status", Use.INPUT, Use.INPUT, false );
    }

    @Override
    public Object unmarshall( Container container, ResultSet rst, String strTableAlias ) throws SQLException,
        PersistenceException
    {
      // getInt returns 0 for SQL NULL, which fromCode would read as FAILURE, so wasNull keeps a
      // NULL column as a null status.
      int code = rst.getInt( getFullColumnName( strTableAlias ) );
      return rst.wasNull() ? null : TrackingEvent.Status.fromCode( code );
    }

    @Override
    public Object unmarshall( Container container, CallableStatement stmt, int nStartPos ) throws SQLException,
        PersistenceException
    {
      // The same NULL check as the ResultSet form, for values read from a callable statement.
      int code = stmt.getInt( nStartPos );
      return stmt.wasNull() ? null : TrackingEvent.Status.fromCode( code );
    }

    @Override
    public int marshall( Container container, PreparedStatement stmt, int nStartPos, Object obj ) throws SQLException,
        PersistenceException
    {
      // A null status is written as SUCCESS, code 1, the same default a new TrackingEvent has.
      TrackingEvent.Status status = obj == null ? TrackingEvent.Status.SUCCESS : (TrackingEvent.Status) obj;
      stmt.setInt( nStartPos, status.getCode() );
      return 1;
    }

    @Override
    public void registerOutParameter( CallableStatement stmt, int nStartPos ) throws SQLException, PersistenceException
    {
      // Registered as INTEGER to match the integer codes written by marshall.
      stmt.registerOutParameter( nStartPos, Types.INTEGER );
    }

    @Override
    protected Object convertToObject( String value )
    {
      // The string is trimmed before parsing: " 0 " gives FAILURE, while "7" gives SUCCESS, since
      // any non-zero code is a success; non-numeric text throws NumberFormatException.
      return TrackingEvent.Status.fromCode( Integer.parseInt( value.trim() ) );
    }

    @Override
    protected String convertToString( Object value )
    {
      // The inverse of convertToObject: SUCCESS becomes "1" and FAILURE becomes "0".
      return String.valueOf( ( (TrackingEvent.Status) value ).getCode() );
    }
  }
}
