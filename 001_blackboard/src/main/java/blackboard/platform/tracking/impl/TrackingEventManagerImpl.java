/*
 * postWebTrackingEvent builds an event from the page context and hands it to the one-argument
 * postTrackingEvent. That method forwards to the two-argument form with isTracked true, which does
 * the insert. A missing timestamp or status is filled with now or SUCCESS. A missing type is
 * rejected before any database work, so that exception, unlike write failures, reaches the caller.
 */
package blackboard.platform.tracking.impl;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.tracking.TrackingEventManager;
import blackboard.platform.tracking.data.TrackingEvent;

import java.sql.Types;
import java.util.Calendar;

/**
 * Writes tracking events to the activity_accumulator table, one row per event. A failure to write
 * is logged and does not reach the caller: tracking must never break the activity it records.
 */
public class TrackingEventManagerImpl implements TrackingEventManager
{
  /**
   * Placeholder order matches the parameter indexes 1 to 9 set in postTrackingEvent; reordering
   * columns means renumbering those calls.
   */
  private static final String INSERT_EVENT =
      "INSERT INTO activity_accumulator (event_type, user_pk1, course_pk1, group_pk1, content_pk1, data, timestamp, "
      + "status, session_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

  @Override
  public void postTrackingEvent( TrackingEvent event )
  {
    postTrackingEvent( event, true );
  }

  @Override
  public void postTrackingEvent( TrackingEvent event, boolean isTracked )
  {
    if ( !isTracked )
    {
      return;
    }
    if ( event.getType() == null )
    {
      // Thrown outside the try below, so it is not swallowed by the logging catch.
      throw new IllegalArgumentException( "A tracking event needs a type" );
    }
    // The constructor sets a timestamp, but setTimestamp(null) can clear it, hence the fallback.
    Calendar timestamp = event.getTimestamp() == null ? Calendar.getInstance() : event.getTimestamp();
    TrackingEvent.Status status = event.getStatus() == null ? TrackingEvent.Status.SUCCESS : event.getStatus();
    try
    {
      JdbcQueryHelper helper = new JdbcQueryHelper( INSERT_EVENT )
          .setString( 1, event.getType().name() )
          .setId( 2, event.getUserId() )
          .setId( 3, event.getCourseId() )
          .setId( 4, event.getGroupId() )
          .setId( 5, event.getContentId() )
          .setString( 6, event.getData() )
          .setCalendar( 7, timestamp )
          .setInt( 8, status.getCode() );
      // SQL NULL is bound explicitly, because passing a null Long to setLong would unbox it and
      // throw.
      if ( event.getSessionId() == null )
      {
        helper.setNull( 9, Types.BIGINT );
      }
      else
      {
        helper.setLong( 9, event.getSessionId() );
      }
      helper.executeUpdate();
    }
    catch ( RuntimeException e )
    {
      // Only runtime exceptions are caught and logged here.
      LogServiceFactory.getInstance().logError( "Could not record tracking event " + event.getType(), e );
    }
  }

  @Override
  public void postWebTrackingEvent( String navItemHandle, blackboard.data.navigation.NavigationItemControl nic,
                                    blackboard.platform.context.Context ctx, javax.servlet.jsp.PageContext pageContext,
                                    TrackingEvent.Type type )
  {
    TrackingEvent event = new TrackingEvent();
    event.setType( type );
    event.setUserId( ctx.getUserId() );
    event.setCourseId( ctx.getCourseId() );
    event.setGroupId( ctx.getGroupId() );
    // Data is chosen in order: the control's handle, then the given handle, then the request URI;
    // with no control and a null handle, a request URI is recorded instead.
    String data = nic != null ? nic.getHandle() : navItemHandle;
    // If the request is not an HTTP request, or there is no page context, data stays null.
    if ( data == null && pageContext != null
         && pageContext.getRequest() instanceof javax.servlet.http.HttpServletRequest )
    {
      data = ( (javax.servlet.http.HttpServletRequest) pageContext.getRequest() ).getRequestURI();
    }
    event.setData( data );
    if ( ctx.getSession() != null )
    {
      // With no session, SessionId stays null and is written as SQL NULL.
      event.setSessionId( (long) ctx.getSession().getBbSessionId() );
    }
    postTrackingEvent( event );
  }
}
