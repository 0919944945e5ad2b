package blackboard.data.content;

import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A link from a course content area to another course item or tool (a forum, a test, a group...).
 */
public class CourseLink extends Content
{
  private static final long serialVersionUID = 5036275086638L;

  public CourseLink()
  {
    super();
    // Fixes the handler so the item acts as a link to a course item or tool.
    setContentHandler( ContentHandlerInfo.CourseLink.getHandle() );
  }
}
