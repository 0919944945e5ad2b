package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GroupAttempt;

/**
 * Extension (point {@value #EXTENSION_POINT}) told about assignments: when one is created,
 * changed or deleted, and when attempts are submitted or saved as drafts.
 */
public interface AssignmentEventHandler
{
  /**
   * AssignmentEventManager finds handlers under this key. It logs, and does not pass on, anything
   * a handler throws.
   */
  String EXTENSION_POINT = "blackboard.platform.assignmentEventHandler";

  /**
   * What happened to an assignment.
   */
  enum Operation
  {
    CREATE, MODIFY, DELETE
  }

  /**
   * @param operation what happened
   * @param content the assignment's content item
   * @param gradableItem the assignment's gradebook column
   * @param oldContent the content item before a change, or null
   * @param oldGradableItem the column before a change, or null
   * @param isGroupAssignment true for a group assignment
   * @param groupsChanged true when the assigned groups changed
   */
  void handleAssignmentOperation(Operation operation, Content content, GradableItem gradableItem, Content oldContent,
                                 GradableItem oldGradableItem, boolean isGroupAssignment, boolean groupsChanged);

  /**
   * The individual forms get the attempt detail; the group forms below get the group attempt and
   * the acting member's course membership.
   */
  void handleAssignmentAttemptSubmission(Content content, GradableItem gradableItem, AttemptDetail attempt);

  void handleAssignmentDraftSaved(Content content, GradableItem gradableItem, AttemptDetail attempt);

  void handleGroupAssignmentAttemptSubmission(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content);

  void handleGroupAssignmentDraftSaved(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content);
}
