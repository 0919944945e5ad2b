package blackboard.platform.rest.data;

import blackboard.platform.rest.util.RawText;

/**
 * A run of rich text (HTML) in a BbML text.
 */
public class BbMLTextPart extends BbMLPart
{
  private final RawText _body;

  public BbMLTextPart(String html)
  {
    _body = new RawText(html);
  }

  /**
   * @return the HTML of the part
   */
  public RawText getBody()
  {
    return _body;
  }

  @Override
  public String toPersistenceString()
  {
    // Returned exactly as given, with no escaping.
    return _body.getRawText();
  }
}
