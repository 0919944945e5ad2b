/*
 * Posts two course-access events for a made-up user, one 100 days old and one current. It then
 * runs the purge-live command with 30 and a logger that keeps messages in a list. Afterwards only
 * the current row stays in activity_accumulator, while both are found in system_tracking. Both the
 * logger and purge_sync_log must record the skipped stats sync.
 */
package blackboard.platform.tracking.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.logging.Logger;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.test.PlatformTestSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PurgeAccumulatorUtilTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void purgeLiveKeepsRecentActivityCopiesOldAndSkipsUnlicensedStatsSync() throws Exception
  {
    // 800000000 plus nanoTime modulo one million keeps this run's user apart from others.
    long user = 800000000L + ( System.nanoTime() % 1000000L );
    Calendar old = Calendar.getInstance();
    old.add( Calendar.DATE, -100 );
    post( user, old );
    post( user, Calendar.getInstance() );

    List<String> messages = new ArrayList<>();
    Logger logger = new Logger()
    {
      @Override
      public void log( String message, Verbosity verbosity )
      {
        messages.add( message );
      }

      @Override
      public void close()
      {
      }
    };
    PurgeAccumulatorUtil.processExecution( PurgeAccumulatorUtil.PURGE_LIVE_COMMAND,
                                           BbDatabase.getDefaultInstanceName(), null, 30, logger );

    assertEquals( 1L, count( "activity_accumulator", user ) );
    assertEquals( 2L, count( "system_tracking", user ) );
    assertTrue( messages.stream().anyMatch( m -> m.endsWith( "Skipped sync with stats database" ) ) );
    assertTrue( count( "purge_sync_log WHERE job_type = 'PURGE' AND message LIKE '%Skipped sync%' AND 0 <> ?", 1 ) > 0 );
  }

  private static void post( long user, Calendar when ) throws Exception
  {
    TrackingEvent e = new TrackingEvent();
    e.setType( TrackingEvent.Type.COURSE_ACCESS );
    e.setUserId( Id.generateId( User.DATA_TYPE, user ) );
    e.setTimestamp( when );
    TrackingEventManagerFactory.getInstance().postTrackingEvent( e );
  }

  private static long count( String from, long user )
  {
    // A from part that already has a WHERE gets none added, but it must then hold its own ? for
    // setLong; this is why the purge_sync_log query ends in 0 <> ?, which is true for the 1
    // passed.
    String where = from.contains( " WHERE " ) ? "" : " WHERE user_pk1 = ?";
    return new JdbcQueryHelper( "SELECT count(*) FROM " + from + where ).setLong( 1, user ).getFirstLong( 0L );
  }
}
