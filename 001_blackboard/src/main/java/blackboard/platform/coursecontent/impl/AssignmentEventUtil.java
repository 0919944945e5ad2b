package blackboard.platform.coursecontent.impl;

import blackboard.data.content.Content;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptDAO;

/**
 * Notification upkeep shared by the assignment managers.
 */
public final class AssignmentEventUtil
{
  private AssignmentEventUtil()
  {
  }

  /**
   * Brings the "needs reconciliation" notification of an assignment's column in line with its
   * delegated grading setting after the assignment was modified: it is removed when delegated
   * grading was switched off, and raised or removed by whether individual attempts still wait for
   * reconciliation when it is on. Group attempts are not reconciled through this notification, so
   * a group assignment only has it removed.
   *
   * @param content the modified assignment
   * @param isGroupAssignment true for a group assignment
   * @param gradableItem the column as saved
   * @param oldGradableItem the column before the change; may be null
   */
  public static void updateAssignmentNotificationForDelegateGrading(Content content, boolean isGroupAssignment,
                                                                    GradableItem gradableItem,
                                                                    GradableItem oldGradableItem)
  {
    // No column means there is nothing to notify about.
    if (gradableItem == null)
    {
      return;
    }
    GradebookManager gradebookManager = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    // A null old column counts as not delegated, so a column created without delegated grading
    // removes nothing.
    boolean wasDelegated = oldGradableItem != null && oldGradableItem.isDelegatedGrading();
    if (!gradableItem.isDelegatedGrading())
    {
      if (wasDelegated)
      {
        // Removes through the old column, the one that had delegated grading on.
        gradebookManager.deleteNeedsReconciliationNotification(oldGradableItem);
      }
      return;
    }
    // Group assignments skip the count and take 0, so they always land in the delete branch.
    long outstanding = isGroupAssignment ? 0L : AttemptDAO.get()
        .countOutstandingAttemptsNeedingReconciliation(gradableItem.getId(), gradableItem.isAnonymousGrading());
    // For example, 3 individual attempts still waiting raise or refresh the notification, while 0
    // removes it.
    if (outstanding > 0)
    {
      gradebookManager.createOrUpdateNeedsReconciliationNotification(gradableItem);
    }
    else
    {
      gradebookManager.deleteNeedsReconciliationNotification(gradableItem);
    }
  }
}
