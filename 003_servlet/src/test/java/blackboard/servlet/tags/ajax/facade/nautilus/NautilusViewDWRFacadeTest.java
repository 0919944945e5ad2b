/*
 * Seeds a course, one notification item for it and a recipient row for the administrator user. It
 * then asks the DWR facade for the course's notification views, removes the item for the user and
 * asks again. The static fields carry the generated primary keys from setup into the test, which
 * turns them into external id strings. Clean-up deletes the seeded rows by their fixed source id
 * and course id, both before seeding and after all tests.
 */
package blackboard.servlet.tags.ajax.facade.nautilus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The notification dashboard (the facade that DWR exposes) shows the session user's notification of
 * a course from the notification store, and removes it for the user.
 */
class NautilusViewDWRFacadeTest
{
  private static long _coursePk;
  private static long _itemPk;

  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    cleanUp();
    update( "INSERT INTO course_main (course_id, course_name, available_ind) VALUES ('h9web-course', 'Chemistry', 'Y')" );
    _coursePk = number( "SELECT pk1 FROM course_main WHERE course_id = 'h9web-course'" );
    // The notification is tied to the new course through its primary key, and its source id
    // 'h9web-grade' is the key that clean-up deletes by.
    update( "INSERT INTO notification_item (crsmain_pk1, title, source_id, source_type, event_type, item_type, date_added)"
            + " VALUES (" + _coursePk + ", 'Lab report graded', 'h9web-grade', 'GB', 'GB_GRA_UPDATED', 'AVAILABLE', now())" );
    _itemPk = number( "SELECT pk1 FROM notification_item WHERE source_id = 'h9web-grade'" );
    // INSERT ... SELECT creates the recipient row only if a user with id 'administrator' exists.
    // Type 'R' is what the view below must report as RECEIVER.
    update( "INSERT INTO notification_item_recipient (notification_item_pk1, users_pk1, recipient_type, status)"
            + " SELECT " + _itemPk + ", pk1, 'R', 'NOTIFIED' FROM users WHERE user_id = 'administrator'" );
  }

  @AfterAll
  static void cleanUp()
  {
    update( "DELETE FROM notification_item WHERE source_id = 'h9web-grade'" );
    update( "DELETE FROM course_main WHERE course_id = 'h9web-course'" );
  }

  @AfterAll
  static void leaveCourse()
  {
    // the facade enters the course in this thread's context
    ContextManagerFactory.getInstance().purgeContext();
  }

  @Test
  void dashboardShowsCourseNotificationAndRemovesItForUser() throws Exception
  {
    // External ids take the form "_<pk>_1", so a course pk of 42 gives "_42_1".
    String courseId = "_" + _coursePk + "_1";
    // Only the "GB" source type is requested, matching the seeded item's source_type.
    NautilusViewInfo info = NautilusViewDWRFacade.getViewInfo( courseId, null, new String[] { "GB" }, "course", false );

    assertEquals( 1, info.getViews().length );
    NotificationItemView view = info.getViews()[ 0 ];
    assertEquals( "Lab report graded", view.getTitle() );
    assertEquals( "GB_GRA_UPDATED", view.getEventType() );
    assertEquals( "RECEIVER", view.getRecipientType() );

    // The call returns the ids that failed, so an empty list means the item was removed for the
    // user. The view count then drops from 1 to 0.
    List<?> failures = NautilusViewDWRFacade.removeNotificationsFromUser( List.of( "_" + _itemPk + "_1" ) );
    assertTrue( failures.isEmpty(), String.valueOf( failures ) );
    assertEquals( 0, NautilusViewDWRFacade.getViewInfo( courseId, null, new String[] { "GB" }, "course", false ).getViews().length );
  }

  private static void update( String sql )
  {
    new JdbcQueryHelper( sql ).executeUpdate();
  }

  private static long number( String sql )
  {
    // Reads the first column of the first row as a long and closes the helper even when the read
    // throws.
    JdbcQueryHelper q = new JdbcQueryHelper( sql );
    try
    {
      q.next();
      return q.getLong( 1 );
    }
    finally
    {
      q.close();
    }
  }
}
