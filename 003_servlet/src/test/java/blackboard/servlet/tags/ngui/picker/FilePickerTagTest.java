package blackboard.servlet.tags.ngui.picker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.MockPageContext;
import blackboard.test.servlet.ServletMocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;

/**
 * An inline content-system file picker renders its field and starts, on load, with the address of
 * the content system's picker that the navigation manager gives for its mode, media type and
 * starting folder; a full local file picker shows the texts of its bundle and starts with a script
 * that compiles.
 */
class FilePickerTagTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @AfterEach
  void releasePage()
  {
    // Released after each test, so the on-load snippets of one picker never show up in the other
    // test.
    JspResourceIncludeUtil.releaseThreadInstance();
  }

  @Test
  void inlineContentSystemPickerStartsWithPickerAddress() throws Exception
  {
    JspResourceIncludeUtil page = JspResourceIncludeUtil.getThreadInstance();
    page.setEnabled( true );
    MockPageContext pageContext = new MockPageContext( new ServletMocks.Request( "GET", "/webapps/blackboard/execute/manageCourseItem" ).proxy(),
                                                       new ServletMocks.Response().proxy() );
    FilePickerTag tag = new FilePickerTag();
    tag.setPageContext( pageContext );
    tag.setBaseElementName( "syllabusImage" );
    // Both tests set this flag before doStartTag.
    tag.setBypassStepCheck( true );
    tag.setMode( "INLINE_SINGLE_CS_FILE_ONLY" );
    tag.setPickerMimeType( "IMAGE" );
    // The path must reach the picker address URL-encoded, with each "/" turned into %2F:
    // "/courses/BIO-101/images" becomes %2Fcourses%2FBIO-101%2Fimages.
    tag.setStartingFolderPath( "/courses/BIO-101/images" );
    tag.doStartTag();
    tag.doEndTag();

    // The field name and the picker address are checked in the queued on-load script. The field
    // name is also checked in the page output.
    String onLoad = String.valueOf( page.getOnLoadJsSnippets() );
    assertTrue( onLoad.contains( "syllabusImage" ), onLoad );
    assertTrue( onLoad.contains( "/webapps/cmsmain/webui/picker?pickerType=FILE&mimeType=IMAGE&path=%2Fcourses%2FBIO-101%2Fimages" ), onLoad );
    assertTrue( pageContext.getOutput().contains( "syllabusImage" ), pageContext.getOutput() );
  }

  @Test
  void localFilePickerShowsItsTextsAndStartsWithValidScript() throws Exception
  {
    JspResourceIncludeUtil page = JspResourceIncludeUtil.getThreadInstance();
    page.setEnabled( true );
    MockPageContext pageContext = new MockPageContext( new ServletMocks.Request( "GET", "/webapps/blackboard/examples/bbNG.jsp" ).proxy(),
                                                       new ServletMocks.Response().proxy() );
    FilePickerTag tag = new FilePickerTag();
    tag.setPageContext( pageContext );
    tag.setBaseElementName( "exampleFile" );
    tag.setBypassStepCheck( true );
    tag.setMode( "LOCAL_FILE_ONLY" );
    tag.doStartTag();
    tag.doEndTag();

    // The bundle's label text is expected directly before the file input.
    assertTrue( pageContext.getOutput().contains( ">Attach File <input" ), pageContext.getOutput() );
    // The snippets are joined with newlines so that all of them compile as one script.
    String onLoad = String.join( "\n", page.getOnLoadJsSnippets() );
    assertTrue( onLoad.contains( "exampleFile_FilePickerObject = new widget.FilePicker(" ), onLoad );
    // This is Rhino's Context, not the servlet context. The script is only compiled, never run,
    // and exit() pairs with enter() even when compiling throws.
    try
    {
      // compiling throws on a statement where an argument belongs
      Context.enter().compileString( onLoad, "onload", 1, null );
    }
    finally
    {
      Context.exit();
    }
  }
}
