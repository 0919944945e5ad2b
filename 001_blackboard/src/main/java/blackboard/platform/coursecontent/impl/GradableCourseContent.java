package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.gradebook.impl.OutcomeDefinition;

/**
 * A content item together with the gradebook column (outcome definition) that grades it.
 */
public class GradableCourseContent
{
  private final OutcomeDefinition _outcomeDefinition;
  private final Content _content;

  /**
   * No null checks, so either part may arrive as null.
   */
  public GradableCourseContent(OutcomeDefinition outcomeDefinition, Content content)
  {
    _outcomeDefinition = outcomeDefinition;
    _content = content;
  }

  public OutcomeDefinition getOutcomeDefinition()
  {
    return _outcomeDefinition;
  }

  public Content getContent()
  {
    return _content;
  }
}
