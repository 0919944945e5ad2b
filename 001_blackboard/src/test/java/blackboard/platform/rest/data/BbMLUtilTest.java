/*
 * Two fixed anchors each carry a file reference both in href and in a data-bbfile JSON attribute.
 * The first test adds metadata to HTML that holds disallowed parts, converts it, and compares an
 * old and a new text to find files that are no longer linked. The second test checks the handling
 * of link targets on their own.
 */
package blackboard.platform.rest.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Text converted to BbML keeps only the allowed tags and attributes (and its metadata comment),
 * and the file links dropped by an edit are found.
 */
public class BbMLUtilTest
{
  /**
   * The two anchors differ only in path and file name, so the comparison can tell which one was
   * dropped.
   */
  private static final String FILE_A = "<a href=\"/bbcswebdav/xid-1\" data-bbfile='{\"resourceUrl\":\"/bbcswebdav/xid-1\",\"linkName\":\"a.pdf\"}'>a.pdf</a>";
  private static final String FILE_B = "<a href=\"/bbcswebdav/xid-2\" data-bbfile='{\"resourceUrl\":\"/bbcswebdav/xid-2\",\"linkName\":\"b.pdf\"}'>b.pdf</a>";

  @Test
  void convertsToPureBbMLAndFindsDroppedFiles()
  {
    BbMLMetadata metadata = new BbMLMetadata();
    metadata.setBbMLEditorVersion(1);
    // Metadata is added before conversion, so the later metadata assertion shows that conversion
    // keeps it.
    String html = BbMLUtil.addBbMLMetadataIfMissing(
        "<p onclick=\"steal()\">Hi <b>there</b><script>steal()</script></p><p><strong>ok</strong></p>", metadata).toString();

    FormattedText bbml = BbMLUtil.convertToPureBbML(new FormattedText(html, FormattedText.Type.SMART_TEXT));

    // Input typed as SMART_TEXT comes back typed as HTML.
    assertEquals(FormattedText.Type.HTML, bbml.getType());
    String text = bbml.getText();
    assertFalse(text.contains("onclick") || text.contains("script") || text.contains("<b>"));
    assertTrue(text.contains("<strong>ok</strong>"));
    assertEquals(Integer.valueOf(1), BbMLUtil.getBbMLMetadata(text).getBbMLEditorVersion());

    // The old text links A and B and the new one only B, so exactly one part, A, is reported.
    List<BbMLFilePart> dropped = BbMLUtil.getUnreferencedFileParts("<p>" + FILE_A + FILE_B + "</p>", "<p>" + FILE_B + "</p>");
    assertEquals(1, dropped.size());
    assertEquals("/bbcswebdav/xid-1", dropped.get(0).getFileReference().getRawText());
  }

  @Test
  void dropsScriptLinksAndKeepsOthers()
  {
    String text = BbMLUtil.handleTextAsPureBlackboardMarkup(
        "<p><a href=\"javascript:alert(1)\">x</a><a href=\"/webapps/page\">y</a></p>", false);

    assertFalse(text.contains("javascript"), text);
    assertTrue(text.contains("href=\"/webapps/page\""), text);
  }
}
