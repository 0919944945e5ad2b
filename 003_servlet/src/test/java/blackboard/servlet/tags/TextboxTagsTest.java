/*
 * Runs the legacy TextboxTag and the data-collection TextboxTag, which share a simple name,
 * against separate mock pages. Each must write a textarea carrying its name and its starting text.
 * Each tag gets its own page context, so the two outputs are checked apart. After each test the
 * thread's resource-include instance is released.
 */
package blackboard.servlet.tags;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.MockPageContext;
import blackboard.test.servlet.ServletMocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both text box tags (the legacy one and the data-collection field) render the editor's text area
 * with the text it starts with.
 */
class TextboxTagsTest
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

  /**
   * Enables the thread's resource-include instance and returns a page context for a GET of an edit
   * page, with an empty buffered out writer.
   */
  private static MockPageContext page()
  {
    JspResourceIncludeUtil.getThreadInstance().setEnabled( true );
    return new MockPageContext( new ServletMocks.Request( "GET", "/webapps/blackboard/content/edit.jsp" ).proxy(),
                                new ServletMocks.Response().proxy() );
  }

  @Test
  void bothTextboxTagsRenderTheirTextArea() throws Exception
  {
    MockPageContext legacyPage = page();
    TextboxTag legacy = new TextboxTag();
    legacy.setPageContext( legacyPage );
    legacy.setName( "descr" );
    legacy.setLabel( "Description" );
    legacy.setText( "Lab safety rules" );
    legacy.doStartTag();
    legacy.doEndTag();
    String legacyHtml = legacyPage.getOutput();
    // Name and text are checked separately because the assertions depend only on their presence,
    // not on attribute order.
    assertTrue( legacyHtml.contains( "<textarea" ) && legacyHtml.contains( "name=\"descr\"" ), legacyHtml );
    assertTrue( legacyHtml.contains( "Lab safety rules" ), legacyHtml );

    MockPageContext fieldPage = page();
    // Fully qualified because its simple name matches the legacy TextboxTag in this package.
    blackboard.servlet.tags.ngui.datacollection.fields.TextboxTag field =
        new blackboard.servlet.tags.ngui.datacollection.fields.TextboxTag();
    field.setPageContext( fieldPage );
    field.setName( "instructions" );
    field.setLabel( "Instructions" );
    field.setText( "Bring goggles" );
    field.doStartTag();
    field.doEndTag();
    String fieldHtml = fieldPage.getOutput();
    assertTrue( fieldHtml.contains( "<textarea" ) && fieldHtml.contains( "name=\"instructions\"" ), fieldHtml );
    assertTrue( fieldHtml.contains( "Bring goggles" ), fieldHtml );
  }
}
