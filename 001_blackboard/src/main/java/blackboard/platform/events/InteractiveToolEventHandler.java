package blackboard.platform.events;

import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.platform.gradebook2.AttemptDetail;

/**
 * Told when an attempt on an interactive tool's gradable item needs grading.
 */
public interface InteractiveToolEventHandler extends EventHandler
{
  /**
   * An individual attempt was submitted and needs grading.
   *
   * @param outcomeDefinition the item attempted
   * @param attemptDetail the attempt
   * @param submittingCourseMembership the membership of the submitting user
   */
  void handleItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attemptDetail,
                              CourseMembership submittingCourseMembership);

  /**
   * A group attempt was submitted and needs grading.
   *
   * @param outcomeDefinition the item attempted
   * @param attempt the attempt
   * @param submittingCourseMembership the membership of the submitting user
   */
  void handleGroupItemNeedsGrading(OutcomeDefinition outcomeDefinition, AttemptDetail attempt,
                                   CourseMembership submittingCourseMembership);
}
