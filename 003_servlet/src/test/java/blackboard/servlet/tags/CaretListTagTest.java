/*
 * Seeds a 'h9web_tools' navigation item and three more items in its family, one of them with
 * visible_ind 'N'. It then runs CaretListTag for that handle on a mock page. The two visible items
 * must appear as links with their hrefs and labels, and the hidden one must not appear. Every
 * seeded handle starts with "h9web_", so a single LIKE delete clears them before the inserts and
 * again after all tests.
 */
package blackboard.servlet.tags;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.MockPageContext;
import blackboard.test.servlet.ServletMocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A caret list named by a navigation item shows the item's children from the database as carets,
 * leaving out the hidden ones.
 */
class CaretListTagTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
    // a context of its own, outside any course an earlier test may have entered
    ContextManagerFactory.getInstance().purgeContext();
    // Deleting first keeps rows left by an earlier run out of the list this test checks.
    cleanUp();
    update( "INSERT INTO navigation_item (internal_handle, label, family) VALUES ('h9web_tools', 'Tools', 'h9web_tools')" );
    update( "INSERT INTO navigation_item (internal_handle, label, description, href, family) VALUES"
            + " ('h9web_grades', 'Grades', 'Course grades', '/webapps/gradebook/list', 'h9web_tools'),"
            + " ('h9web_roster', 'Roster', 'Who takes part', '/webapps/roster/list', 'h9web_tools')" );
    update( "INSERT INTO navigation_item (internal_handle, label, href, family, visible_ind) VALUES"
            + " ('h9web_hidden', 'Hidden tool', '/webapps/hidden', 'h9web_tools', 'N')" );
  }

  @AfterAll
  static void cleanUp()
  {
    update( "DELETE FROM navigation_item WHERE internal_handle LIKE 'h9web_%'" );
    // Releases this thread's resource-include instance so later tests on the thread start without
    // the one enabled here.
    JspResourceIncludeUtil.releaseThreadInstance();
  }

  @Test
  void navigationItemChildrenBecomeCarets() throws Exception
  {
    // Resource includes are switched on for this thread before the tag is given its page.
    JspResourceIncludeUtil.getThreadInstance().setEnabled( true );
    MockPageContext page = new MockPageContext( new ServletMocks.Request( "GET", "/webapps/blackboard/tools.jsp" ).proxy(),
                                                new ServletMocks.Response().proxy() );
    CaretListTag tag = new CaretListTag();
    tag.setPageContext( page );
    tag.setNavItem( "h9web_tools" );
    tag.setDescription( "Course tools" );
    tag.doStartTag();
    tag.doEndTag();

    String html = page.getOutput();
    assertTrue( html.contains( "<a href=\"/webapps/gradebook/list\">Grades</a>" ), html );
    assertTrue( html.contains( "<a href=\"/webapps/roster/list\">Roster</a>" ), html );
    assertTrue( !html.contains( "Hidden tool" ), html );
  }

  private static void update( String sql )
  {
    new JdbcQueryHelper( sql ).executeUpdate();
  }
}
