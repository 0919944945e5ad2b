/*
 * Renders four picker widgets into string writers and checks each one for the form fields it must
 * write. These are a date range picker whose field names come from its start and end prefixes, and
 * a locale picker form with its selected option marked. The other two are a mashup picker link and
 * a node picker row for a node in deleted status. The platform is started once before the test.
 */
package blackboard.servlet.renderer.ngui.picker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Id;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.servlet.data.LocalePickerOption;
import blackboard.servlet.data.ngui.ActionMenuItem;
import blackboard.servlet.tags.ngui.picker.NodePickerView;
import blackboard.test.PlatformTestSupport;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The date range, locale, mashup and node pickers render their form fields from their templates.
 */
class PickerRenderersTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void pickersRenderTheirFields() throws Exception
  {
    StringWriter dates = new StringWriter();
    // The arguments are positional. The prefixes "start" and "end" must become the field names
    // "start_date" and "end_date", and the label "Show until" must appear word for word.
    new DateRangePickerRenderer( true, true, "start", "end", true, true, true, true, null, null, null, "Show after",
                                 "Show until", false, false, true, false, "Availability" ).render( dates );
    assertTrue( dates.toString().contains( "name=\"start_date\"" ) && dates.toString().contains( "name=\"end_date\"" ),
                dates.toString() );
    assertTrue( dates.toString().contains( "Show until" ), dates.toString() );

    StringWriter locales = new StringWriter();
    new LocalePickerRenderer( "/webapps/portal/setLocale", true, 1, false,
                              Arrays.asList( new LocalePickerOption( "en_US", "English", true ),
                                             new LocalePickerOption( "fr_FR", "Français", false ) ),
                              null, false ).render( locales );
    // Only the option built with true is expected to carry the selected attribute.
    assertTrue( locales.toString().contains( "<option value=\"en_US\" selected>English</option>" ), locales.toString() );
    assertTrue( locales.toString().contains( "action=\"/webapps/portal/setLocale\"" ), locales.toString() );

    StringWriter mashups = new StringWriter();
    new MashupPickerRenderer( "mashups", Collections.singletonList(
        new ActionMenuItem( "YouTube", "/mashups/youtube", "yt", "Add a video", null ) ) ).render( mashups );
    assertTrue( mashups.toString().contains( "<a id=\"yt\" href=\"/mashups/youtube\" title=\"Add a video\">YouTube</a>" ),
                mashups.toString() );

    Node node = new Node();
    // Id.generateId with key 12 gives the external form "_12_1", which the assertion below expects
    // as the hidden input's value.
    node.setNodeId( Id.generateId( Node.DATA_TYPE, 12 ) );
    node.setName( "Science Faculty" );
    StringWriter nodes = new StringWriter();
    // With status Deleted the row must write a hidden input whose name ends in
    // "_EXISTING_TO_DELETE" and must contain no checked attribute; the two assertions below check
    // both.
    new NodePickerListElementRenderer( "nodes", "row", new NodePickerView( node, NodePickerView.Status.Deleted ), true,
                                       false, false ).render( nodes );
    assertTrue( nodes.toString().contains( "Science Faculty<input type=\"hidden\" name=\"nodes_EXISTING_TO_DELETE\" value=\"_12_1\">" ),
                nodes.toString() );
    assertTrue( !nodes.toString().contains( "checked" ), nodes.toString() );
  }
}
