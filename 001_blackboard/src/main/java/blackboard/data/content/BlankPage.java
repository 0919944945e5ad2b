package blackboard.data.content;

import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A page of course content written directly in the editor.
 */
public class BlankPage extends Content
{
  private static final long serialVersionUID = 28406317755790L;

  public BlankPage()
  {
    super();
    setContentHandler( ContentHandlerInfo.BlankPage.getHandle() );
  }
}
