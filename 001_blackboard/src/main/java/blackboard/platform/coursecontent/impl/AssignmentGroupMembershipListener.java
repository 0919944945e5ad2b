/*
 * Forwards group membership events to the group assignment manager, which recalculates Grade
 * Center attendance for the affected group. All three callbacks (members updated, group about to
 * be deleted, course copy) make the same call with the same group id, and the listener holds no
 * state of its own.
 */
package blackboard.platform.coursecontent.impl;

import blackboard.persist.Id;
import blackboard.persist.course.GroupMembershipListener;
import blackboard.platform.coursecontent.GroupAssignmentManagerFactory;

/**
 * Updates Grade Center attendance when group enrollment changes.
 *
 */
public class AssignmentGroupMembershipListener implements GroupMembershipListener
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMembersUpdated(Id groupId)
  {
    GroupAssignmentManagerFactory.getInstance().updateGradeCenterAttendanceOnGroupEnrollmentChange(groupId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onGroupAboutToBeDeleted(Id groupId)
  {
    GroupAssignmentManagerFactory.getInstance().updateGradeCenterAttendanceOnGroupEnrollmentChange(groupId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCourseCopyNewOrExisting(Id groupId)
  {
    GroupAssignmentManagerFactory.getInstance().updateGradeCenterAttendanceOnGroupEnrollmentChange(groupId);
  }
}
