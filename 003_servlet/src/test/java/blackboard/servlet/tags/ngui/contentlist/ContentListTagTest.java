/*
 * Creates a course with a unique batch id, enrolls the context's user in it and points the
 * thread's context at that course. It then saves one content item through CourseContentManager and
 * hands the stored item to ContentListTag. The tag's processed list must hold one item with the
 * content's external id, and its title must keep the text but not the embedded script tag. The
 * item's body must keep the chapter text. After all tests the resource-include instance is
 * released and PlatformTestSupport.start runs again, since the test switched the context to its
 * own course.
 */
package blackboard.servlet.tags.ngui.contentlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.Id;
import blackboard.platform.coursecontent.CourseContentManager;
import blackboard.platform.coursecontent.CourseContentManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.ngui.ContentListItem;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.MockPageContext;
import blackboard.test.servlet.ServletMocks;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A course's content items become the items of a content list: ContentListTag builds each item's
 * title, address and body through ContentRendererUtil.
 */
class ContentListTagTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @AfterAll
  static void restoreContext() throws Exception
  {
    JspResourceIncludeUtil.releaseThreadInstance();
    PlatformTestSupport.start();
  }

  @Test
  void contentItemsBecomeListItemsWithTitleAndBody() throws Exception
  {
    // System.nanoTime makes the course id and batch uid differ from run to run, so repeated runs
    // do not reuse an earlier course's id.
    String batch = "CL-" + System.nanoTime();
    Id courseId;
    try ( JdbcQueryHelper h = new JdbcQueryHelper( "INSERT INTO course_main (course_id, batch_uid, course_name) VALUES (?, ?, ?)", true ) )
    {
      // The same unique string serves as course id, batch uid and course name; the generated key
      // is read before try-with-resources closes the helper.
      h.setString( 1, batch ).setString( 2, batch ).setString( 3, batch ).executeUpdate();
      courseId = h.getGeneratedKey( Course.DATA_TYPE );
    }
    ContextManagerServerImpl cMgr = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    Context ctx = cMgr.getContext();
    // Role 'P' enrolls the context's user in the new course before the context is switched to that
    // course.
    new JdbcQueryHelper( "INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')" )
        .setId( 1, courseId ).setId( 2, ctx.getUserId() ).executeUpdate();
    // Keeps the virtual host and user, sets the new course, and leaves the last two ids unset.
    cMgr.setContext( ctx.getVirtualHost().getId(), courseId, ctx.getUserId(), Id.UNSET_ID, Id.UNSET_ID );

    Content content = new Content();
    content.setCourseId( courseId );
    // The title mixes text with a script tag, so the assertion below can require the list title to
    // keep "Week 1 reading" without "<script".
    content.setTitle( "Week 1 reading<script>steal()</script>" );
    content.setBody( new FormattedText( "<p>Chapter 1</p>", FormattedText.Type.HTML ) );
    content.setContentHandler( ContentHandlerInfo.Item.getHandle() );
    content.setIsAvailable( true );
    CourseContentManager manager = CourseContentManagerFactory.getInstance();
    // The saved item is read back, so the tag gets the stored content with its assigned id.
    Content saved = manager.getContent( manager.saveContent( content ) );

    ContentListTag tag = new ContentListTag();
    tag.setPageContext( new MockPageContext( new ServletMocks.Request( "GET", "/webapps/blackboard/content/listContent.jsp" ).proxy(),
                                             new ServletMocks.Response().proxy() ) );
    tag.setContentItems( List.of( saved ) );
    // processContentItems builds the list items that getContentListItems returns below.
    tag.processContentItems();

    List<ContentListItem> items = tag.getContentListItems();
    assertEquals( 1, items.size() );
    ContentListItem item = items.get( 0 );
    assertEquals( saved.getId().getExternalString(), item.getId() );
    assertTrue( item.getTitle().contains( "Week 1 reading" ) && !item.getTitle().contains( "<script" ), item.getTitle() );
    assertTrue( item.getBodyContents().contains( "Chapter 1" ), item.getBodyContents() );
  }
}
