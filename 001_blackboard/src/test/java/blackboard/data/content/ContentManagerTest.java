/*
 * Setup starts the platform and creates a course and an enrolled student. It then persists a
 * hidden folder holding an available item and reloads both. The tests check availability and
 * visibility, register content handlers by direct SQL inserts, and compare the URLs
 * ContentHandlerWrapper builds for the item, the folder and an unregistered handle. They also
 * check the handlers offered in the course.
 */
package blackboard.data.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbPersister;
import blackboard.persist.course.CourseDbLoader;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.navigation.CourseContentHandlersDbLoader;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Availability and visibility of course content (ContentManager) and the URLs that
 * ContentHandlerWrapper builds for it, on a hidden folder holding an available item.
 */
class ContentManagerTest
{
  /**
   * The nano-time suffix makes course, user and handler names new on each run, so rows left by
   * earlier runs do not collide.
   */
  private static final String S = Long.toString( System.nanoTime() );
  private static Id _courseId;
  private static Id _studentId;
  private static Content _folder;
  private static Content _item;

  @BeforeAll
  static void rows() throws Exception
  {
    PlatformTestSupport.start();
    _courseId = GradebookTestData.course( "cm-" + S, null );
    _studentId = GradebookTestData.user( "cm-student-" + S, "Student" );
    GradebookTestData.student( _courseId, _studentId );
    _folder = content( null, true, false, "Hidden folder" );
    // The item is available, but its parent folder is not. The "%" in its title shows up later as
    // "%25" in the remove URL.
    _item = content( _folder.getId(), false, true, "Week 1 50% done" );
  }

  private static Content content( Id parentId, boolean folder, boolean available, String title ) throws Exception
  {
    Content c = new Content();
    c.setCourseId( _courseId );
    c.setTitle( title );
    c.setIsFolder( folder );
    c.setIsAvailable( available );
    // Items get a per-run handle; handlerUrls registers a modify URL for that handle.
    c.setContentHandler( folder ? ContentHandlerInfo.Folder.getHandle() : "resource/x-h10pd-" + S );
    if ( parentId != null )
    {
      c.setParentId( parentId );
    }
    ContentDbPersister.Default.getInstance().persist( c );
    // Reloading returns the stored row with the id that persisting assigned.
    return ContentDbLoader.Default.getInstance().loadById( c.getId() );
  }

  @Test
  void availabilityAndVisibility() throws Exception
  {
    assertTrue( ContentManager.checkAvailability( _item ) );
    // Checked on its own, the item is available. With true the check fails, because its parent
    // folder is hidden.
    assertFalse( ContentManager.checkAvailability( _item, true ) );
    assertFalse( ContentManager.checkAvailability( _folder ) );

    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add( Calendar.DAY_OF_MONTH, 1 );
    // A fresh copy is loaded so that setting the start date does not change _item. The copy is not
    // persisted; a start date of tomorrow alone makes it unavailable.
    Content notYet = ContentDbLoader.Default.getInstance().loadById( _item.getId() );
    notYet.setStartDate( tomorrow );
    assertFalse( ContentManager.checkAvailability( notYet ) );

    // Visibility follows the same rule: the item is visible to the student unless the parent check
    // is asked for, and the hidden folder itself is hidden.
    assertEquals( Content.ContentVisibility.VISIBLE, ContentManager.checkVisibility( _item.getId(), _studentId, false ) );
    assertEquals( Content.ContentVisibility.HIDDEN, ContentManager.checkVisibility( _item.getId(), _studentId, true ) );
    assertEquals( Content.ContentVisibility.HIDDEN, ContentManager.checkVisibility( _folder.getId(), _studentId, false ) );
  }

  @Test
  void handlerUrls() throws Exception
  {
    new JdbcQueryHelper( "INSERT INTO content_handlers (handle, name, http_actn_modify) VALUES (?, 'Test item', ?)" )
        .setString( 1, "resource/x-h10pd-" + S )
        .setString( 2, "/webapps/test/modify?content_id=@X@content.pk_string@X@&course_id=@X@course.pk_string@X@" )
        .executeUpdate();
    Course course = CourseDbLoader.Default.getInstance().loadById( _courseId );
    ContentHandlerWrapper wrapper = ContentHandlerWrapper.getInstance( course, null );
    String cid = _courseId.toExternalString();
    String iid = _item.getId().toExternalString();
    String fid = _folder.getId().toExternalString();

    assertEquals( "/webapps/test/modify?content_id=" + iid + "&course_id=" + cid, wrapper.getModifyUrl( _item ) );
    // A handle with no content_handlers row gets the admin plugin types page, with the handle as a
    // parameter.
    Content unregistered = new Content();
    unregistered.setContentHandler( "resource/x-none-" + S );
    assertEquals( "/webapps/blackboard/admin/plugin_types.jsp?content-handler=resource/x-none-" + S,
                  wrapper.getModifyUrl( unregistered ) );

    // The item's view URL lists its parent folder's contents and ends with an anchor on the item's
    // id. A folder's view URL has no anchor.
    String itemView = wrapper.getContentViewUrl( _item );
    assertTrue( itemView.startsWith( "/webapps/blackboard/content/listContent.jsp?" ), itemView );
    assertTrue( itemView.contains( "content_id=" + fid ) && itemView.contains( "course_id=" + cid ), itemView );
    assertTrue( itemView.endsWith( "#" + iid ), itemView );
    assertFalse( wrapper.getContentViewUrl( _folder ).contains( "#" ) );

    // The remove URL is a JavaScript call. The @hrefTabParams@ token stays as it is, and the
    // title's "%" is encoded as "%25".
    assertEquals( "javascript:submitContentItemRemovalForm('/webapps/blackboard/execute/content/removeItem?cmd=remove"
                  + "&content_id=" + iid + "&course_id=" + cid + "@hrefTabParams@','Week 1 50%25 done',false)",
                  wrapper.getRemoveUrl( _item ) );
  }

  @Test
  void availableHandlersOfTheCourse() throws Exception
  {
    String handle = "resource/x-avail-" + S;
    // A handle whose application is 'content' should be offered in the course, and its course
    // handler row should be available.
    new JdbcQueryHelper( "INSERT INTO content_handlers (handle, name, application) VALUES (?, 'Offered', 'content')" )
        .setString( 1, handle ).executeUpdate();
    Course course = CourseDbLoader.Default.getInstance().loadById( _courseId );

    assertTrue( ContentHandlerWrapper.getInstance( course, null ).getAvailableContentHandlers().stream()
                    .anyMatch( ch -> handle.equals( ch.getHandle() ) ) );
    assertTrue( CourseContentHandlersDbLoader.Default.getInstance().loadByHandleAndCourseId( handle, _courseId )
                    .getIsAvailable() );
  }
}
