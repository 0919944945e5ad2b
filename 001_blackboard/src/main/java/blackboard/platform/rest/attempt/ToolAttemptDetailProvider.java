package blackboard.platform.rest.attempt;

import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;

import java.util.Map;

/**
 * Supplies the tool-specific part of an attempt's details (for example the answers of a test
 * attempt) for the attempt REST resources. A score provider tool returns one when its attempts
 * follow rules of their own; see ScoreProviderTool#getToolAttemptDetailProvider().
 */
public interface ToolAttemptDetailProvider
{
  /**
   * @param gradableItem the column the attempt belongs to
   * @param attempt the attempt
   * @return the tool's details of the attempt by name; empty when the tool adds none
   */
  Map<String, Object> getAttemptDetails(GradableItem gradableItem, AttemptDetail attempt);
}
