package blackboard.data.content;

import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * An item of course content (a document with a body and attached files).
 */
public class CourseDocument extends Content
{
  private static final long serialVersionUID = 317538955705L;

  public CourseDocument()
  {
    super();
    // Fixes the handler so the item is shown and edited as a course item.
    setContentHandler( ContentHandlerInfo.Item.getHandle() );
  }
}
