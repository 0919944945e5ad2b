/*
 * Builds a page frame from separately rendered parts (a success receipt, an alert list, a caret
 * list and a page header) and checks that GenericPageRenderer puts each part's markup into the
 * page. Each part is rendered to a string first and handed to the frame renderer as an argument.
 * The page can hold that markup only if the frame renderer copies those arguments into its output.
 */
package blackboard.servlet.renderer.ngui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.ReceiptMessage;
import blackboard.servlet.data.CaretBean;
import blackboard.servlet.data.CaretGroup;
import blackboard.servlet.renderer.ngui.caretlist.CaretListRenderer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The page frame's renderers fill their Velocity templates (from the class path) with what the
 * page tags hand them.
 */
class PageFrameRenderersTest
{
  @Test
  void pageFrameWrapsBodyWithReceiptAlertsAndCarets()
  {
    String receipt = new InlineReceiptRenderer( Collections.singletonList(
        new ReceiptMessage( "Saved.", ReceiptMessage.Type.SUCCESS ) ) ).render();
    String alerts = new AlertRenderer( Arrays.asList( "This course is not available to students." ) ).render();
    String carets = new CaretListRenderer( Collections.singletonList( new CaretGroup( "1", Arrays.asList(
        new CaretBean( "Help", "Opens help", "/help", "_blank", null ) ) ) ), null, false ).render();
    // The caret markup is appended to the body string and does not get its own argument, and the
    // receipt and alert markup are joined into one argument. The assertions below still find each
    // piece in the final page.
    String page = new GenericPageRenderer( "<p>body</p>" + carets, null, null,
                                           new PageHeaderRenderer( "Title", null ).render(), receipt + alerts,
                                           null, null, null, "page", null, true, false, false, null, null ).render();

    // Each assertion passes the whole page as its failure message, so a failing run prints the
    // rendered markup.
    assertTrue( page.contains( "<h1 id=\"pageTitleHeader\"><span id=\"pageTitleText\">Title</span></h1>" ), page );
    assertTrue( page.contains( "class=\"receipt good\" role=\"alert\">Saved.</div>" ), page );
    assertTrue( page.contains( "<li>This course is not available to students.</li>" ), page );
    assertTrue( page.contains( "<a href=\"/help\" target=\"_blank\">Help</a>" ), page );
    assertTrue( page.contains( "<p>body</p>" ), page );
  }
}
