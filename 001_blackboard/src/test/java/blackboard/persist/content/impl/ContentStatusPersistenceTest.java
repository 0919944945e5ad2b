/*
 * Integration tests for each user's review status on a course content item. Each test makes its
 * own course, saves an item in it through ContentDbPersister, changes review marks with that
 * persister and reads the results back through ContentStatusDbLoader. The first test checks that a
 * mark gives a status with a reviewed date and that unmarking leaves the loader with nothing for
 * that user. The second checks that listing an item's statuses returns both enrolled students, and
 * that only the one who marked it has a reviewed date.
 */
package blackboard.persist.content.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContentStatusPersistenceTest
{
  /**
   * Runs once before any test, because both tests read and write the database through the
   * platform's persisters and loaders.
   */
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void reviewedMarkIsStoredAndRemoved() throws Exception
  {
    // The nanoTime suffix gives each run a new course id and batch uid, so no run reuses a value
    // that an earlier run left in course_main.
    String courseId = "REVIEW-" + System.nanoTime();
    Id course;
    // The true argument goes with the getGeneratedKey call below, which reads the new row's key as
    // a course Id.
    try ( JdbcQueryHelper h = new JdbcQueryHelper(
        "INSERT INTO course_main (course_id, batch_uid, course_name, service_level) VALUES (?, ?, ?, 'F')", true ) )
    {
      h.setString( 1, courseId ).setString( 2, courseId ).setString( 3, courseId ).executeUpdate();
      course = h.getGeneratedKey( Course.DATA_TYPE );
    }
    Content item = new Content();
    item.setCourseId( course );
    item.setTitle( "Reading" );
    item.setContentHandler( ContentHandlerInfo.Item.getHandle() );
    ContentDbPersister persister = ContentDbPersister.Default.getInstance();
    persister.persist( item );
    // The review is recorded against the built-in administrator account, which the test expects to
    // exist already.
    User admin = UserDbLoader.Default.getInstance().loadByUserName( "administrator" );

    persister.markReviewed( item.getId(), admin.getId() );
    ContentStatus status = ContentStatusDbLoader.Default.getInstance().loadByContentIdAndUserId( item.getId(), admin.getId() );
    // Marking creates a status that the loader finds by content and user, and its reviewed date is
    // filled in.
    assertNotNull( status.getReviewedDate() );

    persister.markUnreviewed( item.getId(), admin.getId() );
    // After unmarking, the test expects null from the loader, not a status with a cleared date.
    assertNull( ContentStatusDbLoader.Default.getInstance().loadByContentIdAndUserId( item.getId(), admin.getId() ) );
  }

  @Test
  void statusesOfAnItemListTheCourseMembers() throws Exception
  {
    // One suffix is shared by the course and both user names, so this run's rows can be told apart
    // from rows left by other runs.
    String s = Long.toString( System.nanoTime() );
    Id course = GradebookTestData.course( "members-" + s, null );
    Id reader = GradebookTestData.user( "reader-" + s, "Reader" );
    GradebookTestData.student( course, reader );
    // This second student never marks the item, yet it must still appear in the status list.
    GradebookTestData.student( course, GradebookTestData.user( "other-" + s, "Other" ) );
    Content item = new Content();
    item.setCourseId( course );
    item.setTitle( "Reading" );
    item.setContentHandler( ContentHandlerInfo.Item.getHandle() );
    ContentDbPersister.Default.getInstance().persist( item );
    ContentDbPersister.Default.getInstance().markReviewed( item.getId(), reader );

    List<ContentStatus> statuses = ContentStatusDbLoader.Default.getInstance().loadByContentId( item.getId() );
    // The assertions index the list by position, so they rely on the loader putting the unmarked
    // student Other ahead of the reader.
    assertEquals( 2, statuses.size() );
    assertEquals( "Other", statuses.get( 0 ).getUser().getFamilyName() );
    assertNull( statuses.get( 0 ).getReviewedDate() );
    assertEquals( "reader-" + s, statuses.get( 1 ).getUser().getUserName() );
    assertNotNull( statuses.get( 1 ).getReviewedDate() );
    // The status of the student who marked the item also reports the item as visible to that
    // student.
    assertTrue( statuses.get( 1 ).getIsVisible() );
  }
}
