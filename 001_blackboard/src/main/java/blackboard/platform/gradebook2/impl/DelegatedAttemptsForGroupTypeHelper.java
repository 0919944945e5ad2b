package blackboard.platform.gradebook2.impl;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.GroupMembershipView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Removes the staged attempts of a GROUPS delegated grader that no longer belong to it after groups
 * were taken off the grader. Only staged attempts the grader has not started grading are deleted.
 */
public class DelegatedAttemptsForGroupTypeHelper
{
  private final Id _gradableItemId;
  private final Id _graderUserId;

  public DelegatedAttemptsForGroupTypeHelper(Id gradableItemId, Id graderUserId)
  {
    _gradableItemId = gradableItemId;
    _graderUserId = graderUserId;
  }

  /**
   * Deletes the grader's ungraded staged attempts (individual and group) of students who are neither
   * members of the given groups nor directly assigned to the grader.
   *
   * @param groupIds the groups still assigned to the grader
   * @param courseUserIds the students still directly assigned to the grader
   */
  public void deleteExtraneousDelegatedAttempts(Collection<Id> groupIds, Collection<Id> courseUserIds)
  {
    // The students kept are the directly assigned ones plus the members of every remaining group;
    // a student in both is counted once.
    Set<Id> covered = new HashSet<>(courseUserIds);
    for (Id groupId : groupIds)
    {
      for (GroupMembershipView member : GroupMembershipViewDAO.get().getMembershipByGroupId(groupId))
      {
        covered.add(member.getCourseMembershipId());
      }
    }
    StudentToStagedAttemptLookupItemDAO lookup = StudentToStagedAttemptLookupItemDAO.get();
    for (StudentToStagedAttemptLookupItem item : lookup.loadStagedAttemptLookupItems(_gradableItemId, _graderUserId))
    {
      // A graded or draft-graded attempt is kept even when its student is no longer covered.
      if (!item.isGradedOrDraftGraded() && !covered.contains(item.getCourseMembershipId()))
      {
        AttemptStagedGradingDAO.get().deleteById(item.getStagedAttemptId());
      }
    }
    // Group attempts are judged by the course membership on the lookup item, against the same
    // covered set.
    for (StudentToStagedAttemptLookupItem item : lookup.loadStagedGroupAttemptLookupItems(_gradableItemId, _graderUserId))
    {
      if (!item.isGradedOrDraftGraded() && !covered.contains(item.getCourseMembershipId()))
      {
        GroupAttemptStagedGradingDAO.get().deleteById(item.getStagedAttemptId());
      }
    }
  }
}
