package blackboard.data.content;

import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A content item that shows one file of the content collection.
 */
public class ContentFileRef extends Content
{
  private static final long serialVersionUID = 16765278597314L;

  public ContentFileRef()
  {
    super();
    // Fixes the handler so the item shows one content collection file.
    setContentHandler( ContentHandlerInfo.ContentFile.getHandle() );
  }
}
