/*
 * Builds WysiwygText from HTML text, a TempFileLocation made from a mocked request, and that
 * request, then checks two outputs. In the display text, WEB_LOC_TOKEN before a file name is
 * replaced by the location's file URL stub. In the legacy editable text, the boolean chooses
 * whether apostrophes become a numeric entity.
 */
package blackboard.servlet.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Editor text keeps its embedded files as @X@ tokens; shown, the tokens become the files' URL.
 */
class WysiwygTextTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void displayTextResolvesEmbeddedFileTokens()
  {
    ServletMocks.Request request = new ServletMocks.Request( "POST", "/webapps/blackboard/execute/editor" );
    TempFileLocation location = new TempFileLocation( request.proxy() );
    // The token is put directly before pic.png, so the shown text should hold the stub followed by
    // that same name.
    FormattedText text = new FormattedText( "<p>A picture <img src=\"" + WysiwygText.WEB_LOC_TOKEN + "pic.png\"></p>",
                                            FormattedText.Type.HTML );
    String shown = new WysiwygText( text, location, request.proxy() ).getDisplayTextNoHtmlWrap();

    // Passing shown as the message prints the produced text when the check fails.
    assertFalse( shown.contains( "@X@" ), shown );
    assertTrue( shown.contains( location.getFileUrlStub() + "pic.png" ), shown );
  }

  @Test
  void legacyTextEncodesTicksOnlyWhenAsked()
  {
    ServletMocks.Request request = new ServletMocks.Request( "POST", "/webapps/blackboard/execute/editor" );
    FormattedText text = new FormattedText( "<p>It's due today</p>", FormattedText.Type.HTML );
    WysiwygText wt = new WysiwygText( text, new TempFileLocation( request.proxy() ), request.proxy() );

    // true encodes the apostrophe as &#039;; false leaves the text exactly as written.
    assertEquals( "<p>It&#039;s due today</p>", wt.getLegacyEditableText( true ) );
    assertEquals( "<p>It's due today</p>", wt.getLegacyEditableText( false ) );
  }
}
