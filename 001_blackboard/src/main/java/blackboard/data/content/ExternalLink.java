package blackboard.data.content;

import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A link to a web address outside the platform.
 */
public class ExternalLink extends Content
{
  private static final long serialVersionUID = 22188460732531L;

  public ExternalLink()
  {
    super();
    // Fixes the handler so the item acts as a link to an outside web address.
    setContentHandler( ContentHandlerInfo.ExternalLink.getHandle() );
  }
}
