/*
 * Drives three script tags against this thread's JspResourceIncludeUtil and then reads back what
 * they queued. These are the JS file with a version query, messages keyed by bundle key or unique
 * key, and the on-load snippet. The JSP block tag gets a mock page context and is checked by what
 * it writes there. The instance is released after each test, so queued entries do not carry into
 * the next.
 */
package blackboard.servlet.tags.ngui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.MockPageContext;
import blackboard.test.servlet.ServletMocks;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The script tags of a page (JS include, bundle message, on-load block) queue their parts in the
 * page's JspResourceIncludeUtil, which the page tag writes into the head; the JSP block tag writes
 * its body where it stands.
 */
class ScriptTagsTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @AfterEach
  void releasePage()
  {
    JspResourceIncludeUtil.releaseThreadInstance();
  }

  @Test
  void scriptTagsQueueFilesMessagesAndOnLoadSnippetsAndBlockWritesBody() throws Exception
  {
    JspResourceIncludeUtil page = JspResourceIncludeUtil.getThreadInstance();
    page.setEnabled( true );

    JavascriptFileTag file = new JavascriptFileTag();
    file.setHref( "/javascript/calendar.js" );
    file.setResourceBundle( BundleManagerFactory.getInstance().getBundle( "common" ) );
    // The keys are comma separated with spaces around them, and the expected key set requires them
    // trimmed to "date.today" and "date.tomorrow".
    file.setKeys( "date.today , date.tomorrow" );
    file.doTag();

    JavascriptBundleMessageTag message = new JavascriptBundleMessageTag();
    message.setUniqueKey( "greeting" );
    message.setValue( "Welcome back" );
    message.doTag();

    JavascriptOnLoadBlockTag onLoad = new JavascriptOnLoadBlockTag();
    // The body is handed over as a buffered BodyContent, as the container would give it to a body
    // tag.
    onLoad.setBodyContent( MockPageContext.bodyContent( "calendar.init();" ) );
    onLoad.doStartTag();
    onLoad.doEndTag();

    // The response is null; the test reads only the out writer.
    MockPageContext pageContext = new MockPageContext( new ServletMocks.Request( "GET", "/page.jsp" ).proxy(), null );
    JspBlockTag block = new JspBlockTag();
    block.setPageContext( pageContext );
    block.setBodyContent( MockPageContext.bodyContent( "<div id=\"widget\">Hello</div>" ) );
    block.doStartTag();
    block.doEndTag();

    String script = page.getJsFiles().get( "/javascript/calendar.js" );
    // The file map is keyed by the plain path, and its value must add a "?v=" query to that path.
    assertTrue( script != null && script.startsWith( "/javascript/calendar.js?v=" ), String.valueOf( page.getJsFiles() ) );
    assertEquals( Set.of( "date.today", "date.tomorrow", "greeting" ), page.getJsMessages().keySet() );
    // Bundle keys are resolved to text, so the value for "date.today" must hold the word "Today".
    assertTrue( page.getJsMessages().get( "date.today" ).contains( "Today" ) );
    assertTrue( page.getOnLoadJsSnippets().contains( "calendar.init();" ), String.valueOf( page.getOnLoadJsSnippets() ) );
    assertEquals( "<div id=\"widget\">Hello</div>", pageContext.getOutput() );
  }
}
