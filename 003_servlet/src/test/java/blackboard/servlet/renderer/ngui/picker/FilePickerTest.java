/*
 * Checks both ends of the inline file picker. The renderer writes a required local file field
 * named after the base element name. FilePickerRequestHelper reads a multipart submission whose
 * parameter names use that same base name, and returns the attachment type, file location, special
 * action and embedding options of entry 0. The platform is started once for the class before the
 * test runs.
 */
package blackboard.servlet.renderer.ngui.picker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.filesystem.MultipartRequest;
import blackboard.servlet.data.ngui.EmbedOptions;
import blackboard.servlet.helper.FilePickerRequestHelper;
import blackboard.test.PlatformTestSupport;
import blackboard.test.servlet.ServletMocks;

import java.io.StringWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The inline file picker renders its local file field; what the browser sends back for a
 * content-system file with embedding options is read by FilePickerRequestHelper, whose embedding
 * options come from EmbedOptionsFactory.
 */
class FilePickerTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void pickerRendersAndItsSubmissionCarriesEmbedOptions() throws Exception
  {
    StringWriter html = new StringWriter();
    new FilePickerRenderer( "newFile", null, true ).render( html );
    // The field name is the base name plus "_LocalFile0", which ties the rendered field to entry
    // index 0.
    assertTrue( html.toString().contains( "name=\"newFile_LocalFile0\"" ), html.toString() );
    assertTrue( html.toString().contains( "data-required=\"true\"" ), html.toString() );

    MultipartRequest submitted = new MultipartRequest( new ServletMocks.Request( "POST", "/save" ).proxy() );
    // Picker-level parameters use the "newFile_" prefix, while the embedding values (align, width
    // and alt text) join the base name, the option and the index with no underscore, for example
    // "newFilealign0".
    submitted.addParameter( "newFile_attachmentType", "C" );
    submitted.addParameter( "newFile_CSFile", "/courses/CHEM/diagram.png" );
    submitted.addParameter( "newFile_linkTitle", "Diagram" );
    submitted.addParameter( "newFile_specialAction", "EMBED" );
    submitted.addParameter( "newFile_specialActionIndex", "0" );
    submitted.addParameter( "newFilealign0", "right" );
    submitted.addParameter( "newFilewidth0", "320" );
    submitted.addParameter( "newFilealttext0", "Cell diagram" );
    FilePickerRequestHelper picker = new FilePickerRequestHelper( "newFile", submitted );

    // The submitted type "C" must come back as NEW_CONTENT_SYSTEM, and the alignment string
    // "right" as the enum constant right.
    assertEquals( FilePickerRequestHelper.AttachmentType.NEW_CONTENT_SYSTEM, picker.getAttachmentType( 0 ) );
    assertEquals( "/courses/CHEM/diagram.png", picker.getNewCsFileLocation( 0 ) );
    assertEquals( FilePickerRequestHelper.SpecialAction.EMBED, picker.getSpecialAction( 0 ) );
    EmbedOptions embed = picker.getEmbedOptions( 0 );
    assertEquals( EmbedOptions.Alignment.right, embed.getAlignment() );
    assertEquals( "Cell diagram", embed.getAltText() );
  }
}
