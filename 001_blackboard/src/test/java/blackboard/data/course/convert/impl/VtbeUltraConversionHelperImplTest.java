/*
 * Converts HTML with an embedded iframe video for Ultra and checks the result. The output must
 * carry BbML metadata and a link typed as video whose href is the iframe's URL. The conversion
 * must also record exactly one message with Partial status. The helper is built on an empty
 * Content and an empty map.
 */
package blackboard.data.course.convert.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.convert.UltraConversionMessage;
import blackboard.data.course.convert.UltraConversionReport;
import blackboard.platform.rest.data.BbMLUtil;
import blackboard.test.PlatformTestSupport;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VtbeUltraConversionHelperImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void embeddedVideoBecomesABbMLFileLinkAndTheChangeIsReported()
  {
    // The test keeps this report and reads it after the conversion, so anything the helper writes
    // to it during the call is visible here.
    UltraConversionReport report = new BaseUltraConversionReport();
    VtbeUltraConversionHelperImpl helper = new VtbeUltraConversionHelperImpl( new Content(), Collections.emptyMap(),
                                                                              report, BaseUltraConversionCategory.CONTENT );
    FormattedText vtbe = new FormattedText( "<p>Watch this:</p><iframe src=\"https://video.example/v/1\"></iframe>",
                                            FormattedText.Type.HTML );

    // The result is returned as a new FormattedText, and its text is what the assertions below
    // inspect.
    FormattedText converted = helper.convertEmbeddedData( vtbe );

    String text = converted.getText();
    assertTrue( BbMLUtil.containsBbMLMetadata( text ) );
    assertTrue( text.contains( "data-bbtype=\"video\"" ) );
    // The original iframe URL must survive as the link's href.
    assertTrue( text.contains( "href=\"https://video.example/v/1\"" ) );
    assertEquals( 1, report.getMessages().size() );
    assertEquals( UltraConversionMessage.UltraConversionStatus.Partial, report.getMessages().get( 0 ).getStatus() );
  }
}
