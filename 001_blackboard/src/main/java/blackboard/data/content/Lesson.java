package blackboard.data.content;

import blackboard.platform.plugin.ContentHandlerInfo;

/**
 * A learning module: a folder whose items can be required in sequence.
 */
public class Lesson extends ContentFolder
{
  private static final long serialVersionUID = -2203968271531962114L;

  public Lesson()
  {
    super();
    // Replaces the folder handler set by ContentFolder and flags the item as a learning module.
    setContentHandler( ContentHandlerInfo.LearningUnit.getHandle() );
    setIsLesson( true );
  }
}
