package blackboard.data.course;

/**
 * Extension point "blackboard.platform.courseMembershipPersistListener": told after a course
 * membership has been saved.
 */
public interface CourseMembershipPersistListener
{
  /**
   * Called after a new membership was inserted.
   */
  public void onInsertCourseMembership( CourseMembership membership );

  /**
   * Called after a membership was updated.
   *
   * @param oldMembership the membership as it was before the update; null when it could not be
   *          loaded
   * @param newMembership the membership as saved
   */
  public void onUpdateCourseMembership( CourseMembership oldMembership, CourseMembership newMembership );
}
