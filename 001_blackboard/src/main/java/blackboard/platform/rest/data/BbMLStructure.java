package blackboard.platform.rest.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A BbML text taken apart: its metadata (from the leading comment) and its parts. The text after
 * the metadata is kept as one text part; file references inside it are found by reading its HTML
 * (see BbMLUtil).
 */
public class BbMLStructure
{
  private final BbMLMetadata _metadata;
  private final List<BbMLPart> _parts;

  public BbMLStructure(String bbml)
  {
    // The comment is stripped only when metadata was read from it.
    _metadata = BbMLUtil.getBbMLMetadata(bbml);
    String body = bbml == null ? "" : bbml;
    if (_metadata != null)
    {
      // The first "-->" closes the comment. "<!--{...}--><p>x</p>" leaves "<p>x</p>", and
      // whitespace before the comment goes with it.
      int end = body.indexOf("-->");
      if (body.trim().startsWith("<!--") && end >= 0)
      {
        body = body.substring(end + 3);
      }
    }
    List<BbMLPart> parts = new ArrayList<>();
    // A null or empty text, or one holding only metadata, has no parts.
    if (!body.isEmpty())
    {
      parts.add(new BbMLTextPart(body));
    }
    // Callers cannot add or remove parts.
    _parts = Collections.unmodifiableList(parts);
  }

  /**
   * @return the metadata, or null when the text has none
   */
  public BbMLMetadata getMetadata()
  {
    return _metadata;
  }

  public List<BbMLPart> getParts()
  {
    return _parts;
  }
}
