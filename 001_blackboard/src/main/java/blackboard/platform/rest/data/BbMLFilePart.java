package blackboard.platform.rest.data;

import blackboard.platform.rest.util.RawText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.jsoup.nodes.Element;

/**
 * A file referenced from BbML text: an anchor whose "data-bbfile" attribute holds a JSON
 * description of the file. The description's "resourceUrl" is the reference to the stored file,
 * "bbFileUuid" the id of the uploaded file, "linkName" and "fileName" its names and "mimeType" its
 * type.
 */
public class BbMLFilePart extends BbMLPart
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final RawText _fileReference;
  private final RawText _bbFileUuid;
  private final RawText _linkName;
  private final RawText _fileName;
  private final String _mimeType;
  private final String _html;

  /**
   * @param node the anchor element
   * @throws IOException if the data-bbfile attribute is not JSON
   */
  public BbMLFilePart(Element node) throws IOException
  {
    JsonNode json = MAPPER.readTree(node.attr(BbMLUtil.BBML_DATA_BBFILE_ATTRIBUTE));
    _fileReference = text(json, "resourceUrl");
    _bbFileUuid = text(json, "bbFileUuid");
    _linkName = text(json, "linkName");
    _fileName = text(json, "fileName");
    _mimeType = json.hasNonNull("mimeType") ? json.get("mimeType").asText() : null;
    _html = node.outerHtml();
  }

  @Override
  public String toPersistenceString()
  {
    return _html;
  }

  private static RawText text(JsonNode json, String field)
  {
    return json.hasNonNull(field) ? new RawText(json.get(field).asText()) : null;
  }

  /**
   * @return the reference to the stored file, or null
   */
  public RawText getFileReference()
  {
    return _fileReference;
  }

  /**
   * @return the id of the uploaded file, or null
   */
  public RawText getBbFileUuid()
  {
    return _bbFileUuid;
  }

  public RawText getLinkName()
  {
    return _linkName;
  }

  public RawText getFileName()
  {
    return _fileName;
  }

  public String getMimeType()
  {
    return _mimeType;
  }
}
