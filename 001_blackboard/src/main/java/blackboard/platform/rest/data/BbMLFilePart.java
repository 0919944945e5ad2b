package blackboard.platform.rest.data;

import blackboard.platform.rest.util.RawText;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Attribute;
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
  private final Element _element;
  private final JsonNode _json;

  /**
   * @param node the anchor element
   * @throws IOException if the data-bbfile attribute is not JSON
   */
  public BbMLFilePart(Element node) throws IOException
  {
    // Text in the attribute that is not JSON throws here, before any field is set.
    JsonNode json = MAPPER.readTree(node.attr(BbMLUtil.BBML_DATA_BBFILE_ATTRIBUTE));
    _fileReference = text(json, "resourceUrl");
    _bbFileUuid = text(json, "bbFileUuid");
    _linkName = text(json, "linkName");
    _fileName = text(json, "fileName");
    // Kept as a plain String, unlike the other values, which are wrapped in RawText.
    _mimeType = json.hasNonNull("mimeType") ? json.get("mimeType").asText() : null;
    // The whole description is kept, so fields not read here are written back by
    // toPersistenceString.
    _json = json;
    // A copy, so later attribute changes leave the parsed document that the anchor came from as it
    // was.
    _element = node.clone();
  }

  /**
   * @return the anchor as it is now (after {@link #resetAttributes()} or {@link #setId(String)}),
   *         its file description written back as JSON
   */
  @Override
  public String toPersistenceString() throws JsonProcessingException
  {
    // Rewrites the attribute from the parsed JSON on every call. Whitespace in the original text
    // is not kept, but every field is.
    _element.attr(BbMLUtil.BBML_DATA_BBFILE_ATTRIBUTE, MAPPER.writeValueAsString(_json));
    return _element.outerHtml();
  }

  /**
   * Removes every attribute of the anchor but its target (href) and the BbML ones (data-bbfile,
   * data-bbtype), so that the part keeps only what describes the file.
   */
  public void resetAttributes()
  {
    List<String> names = new ArrayList<>();
    // Names are gathered first so that no attribute is removed from the list being iterated.
    for (Attribute attribute : _element.attributes())
    {
      names.add(attribute.getKey());
    }
    for (String name : names)
    {
      if (!"href".equals(name) && !BbMLUtil.BBML_DATA_BBFILE_ATTRIBUTE.equals(name)
          && !BbMLUtil.BBML_DATA_BBTYPE_ATTRIBUTE.equals(name))
      {
        _element.removeAttr(name);
      }
    }
  }

  /**
   * Sets the BbML id of the part (data-bbid); null removes it.
   */
  public void setId(String id)
  {
    if (id == null)
    {
      _element.removeAttr(BbMLUtil.BBML_ID_ATTRIBUTE);
    }
    else
    {
      _element.attr(BbMLUtil.BBML_ID_ATTRIBUTE, id);
    }
  }

  private static RawText text(JsonNode json, String field)
  {
    // A missing field or a JSON null gives null. Other values are read with asText, so the number
    // 5 becomes "5".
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
