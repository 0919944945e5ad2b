package blackboard.data.content;

import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A lesson plan: a folder-like item that describes a lesson and its parts.
 */
public class LessonPlan extends Content
{
  private static final long serialVersionUID = 27643296936639L;

  public LessonPlan()
  {
    super();
    // Fixes the handler so the item is shown and edited as a lesson plan.
    setContentHandler( ContentHandlerInfo.LessonPlan.getHandle() );
  }
}
