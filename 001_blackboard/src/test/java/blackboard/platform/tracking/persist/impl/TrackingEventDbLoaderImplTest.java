/*
 * Posts two tracking events for one made-up user id through the tracking event manager, and reads
 * them back with the loader, which must return them oldest first. The later event is posted first,
 * so the order checked comes from the timestamps and not from the order of insertion.
 */
package blackboard.platform.tracking.persist.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.user.User;
import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbLoader;
import blackboard.test.PlatformTestSupport;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrackingEventDbLoaderImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void eventsOfAUserLoadInTimeOrder() throws Exception
  {
    // The user id is 900000000 plus nanoTime modulo one million, so each run sees only its own
    // events; for example, a nanoTime ending in 123456 gives 900123456. No users row is inserted
    // for it.
    Id userId = Id.generateId( User.DATA_TYPE, 900000000L + ( System.nanoTime() % 1000000L ) );
    Calendar later = Calendar.getInstance();
    Calendar earlier = (Calendar) later.clone();
    earlier.add( Calendar.MINUTE, -5 );
    post( userId, TrackingEvent.Type.LOGOUT, TrackingEvent.Status.SUCCESS, later );
    post( userId, TrackingEvent.Type.LOGIN_ATTEMPT, TrackingEvent.Status.FAILURE, earlier );

    DataList<TrackingEvent> events = TrackingEventDbLoader.Default.getInstance().loadByUserId( userId );

    // The count of two expects both posts to be stored by the time postTrackingEvent returns.
    assertEquals( 2, events.size() );
    assertEquals( TrackingEvent.Type.LOGIN_ATTEMPT, events.get( 0 ).getType() );
    assertEquals( TrackingEvent.Status.FAILURE, events.get( 0 ).getStatus() );
    assertEquals( TrackingEvent.Type.LOGOUT, events.get( 1 ).getType() );
    assertEquals( userId, events.get( 1 ).getUserId() );
  }

  private static void post( Id userId, TrackingEvent.Type type, TrackingEvent.Status status, Calendar when )
  {
    TrackingEvent e = new TrackingEvent();
    e.setType( type );
    e.setStatus( status );
    e.setUserId( userId );
    e.setTimestamp( when );
    TrackingEventManagerFactory.getInstance().postTrackingEvent( e );
  }
}
