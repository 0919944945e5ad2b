package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseUtil;
import blackboard.data.course.Group;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.course.impl.GroupMembershipDAO;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.coursecontent.GroupAssignment;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Set;

/**
 * Static checks for group attempts that read the current user and course from the thread's
 * context. Failures are reported by throwing BbSecurityException instead of returning false.
 */
public final class GradebookGroupSecurityUtils
{
  private GradebookGroupSecurityUtils()
  {
  }
  
  /**
   * Checks whether current user is qualified for creating a group attempt within the current group context.
   * A {@link BbSecurityException} is thrown if the course is unavailable, or if the current user neither has
   * the grade execution entitlement nor is a member of the group in context.
   */
  public static void checkCanCreateGroupAttempt() throws BbSecurityException
  {
    // The course check comes first, so on an unavailable course even a user with the grade
    // execution entitlement is refused.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Course course = ctx.getCourse();
    if (!CourseUtil.isCourseAvailable(course))
    {
      throw new BbSecurityException("Course is unavailable");
    }
    if(GradebookEntitlement.ExecuteGradebook.isEntitled()){
      return;
    }
    // A context with no group falls through to the throw below, because the membership test
    // returns false on a null group.
    if (isUserAMemberOfGroupInContext()) return;
    String errorMsg = "";
    // The message names the group only when there is one; otherwise it would call getId on null.
    if (ctx.getGroup() != null)
      errorMsg = String.format("Cannot create group attempt for group %s", ctx.getGroup().getId().toExternalString());
    else
      errorMsg = "Cannot create group attempt";
    throw new BbSecurityException(errorMsg);
  }

  /**
   * Returns false when the context has no group or no course membership.
   */
  public static boolean isUserAMemberOfGroupInContext()
  {
    return isUserAMemberOfGroup(ContextManagerFactory.getInstance().getContext().getGroup());
  }
  
  /**
   * Unlike the overload below, this does not read the context; it asks the membership DAO about
   * any pair of ids.
   */
  public static boolean isUserAMemberOfGroup(Id groupId, Id userId)
  {
    return GroupMembershipDAO.get().isUserAMemberOfGroup(groupId, userId);
  }
  
  /**
   * Membership is tested by the current user's course membership id, not the user id. It is false
   * when either that membership or the group is null, so users outside the course never pass.
   */
  public static boolean isUserAMemberOfGroup(Group group)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    CourseMembership courseMembershipOfCurrentUser = ctx.getCourseMembership();
    if (courseMembershipOfCurrentUser == null || group == null) return false;
    if (group.isUserAMember(courseMembershipOfCurrentUser.getId()))
    {
      return true;
    }
    return false;
  }

  /**
   * Users with the grade execution entitlement are never limited. For others the DAO compares the
   * group's attempt count to the item's max attempts, so the throw happens only when both
   * conditions hold.
   */
  public static void checkMaxGroupAttemptReached(GradableItem gradableItem, GroupAssignment groupAssignment)
      throws BbSecurityException
  {
    if (!GradebookEntitlement.ExecuteGradebook.isEntitled() && GroupAttemptDAO.get().maxAttemptReached(groupAssignment.getId(), gradableItem.getMaxAttempts()))
    {
      throw new BbSecurityException("You have reached the maximum allowed group attempt amount.");
    }
  }

  // code related to student viewing
  
  /**
   * Checks whether current user is qualified for viewing a group attempt. Users with the attempt view
   * entitlement may view it unless its grade column hides attempts; otherwise the user must be able to
   * review the attempt. A {@link BbSecurityException} is thrown if the course is unavailable or the
   * user may not view the attempt.
   * @param groupAttempt the attempt to check
   * @throws BbSecurityException if the attempt may not be viewed
   */
  public static void checkCanViewGroupAttempt(GroupAttempt groupAttempt) throws BbSecurityException
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    Course course = context.getCourse();
    if (!CourseUtil.isCourseAvailable(course))
    {
      throw new BbSecurityException("Course is unavailable");
    }
    // A column that hides attempts blocks this shortcut even for entitled users; they then have to
    // pass the review check like anyone else.
    if (GradebookEntitlement.ViewAttempts.isEntitled() && !groupAttempt.getGradebookItem().isHideAttempt()) return;
    CourseMembership cm = context.getCourseMembership();
    if (!GradebookSecurityUtil.userCanReviewGroupAttempt(groupAttempt, cm))
    {
      throw new BbSecurityException(String.format("Cannot view group attempt %s", groupAttempt.getId()
          .toExternalString()));
    }
  }
  
  /**
   * Access is granted by the first rule that holds, in this order: execute entitlement on a column
   * that does not hide attempts; delegated grader; score provider grading rights; membership of
   * the attempt's group. If none holds, the method throws.
   */
  public static void checkCanEditGroupAttempt(GroupAttempt groupAttempt) throws BbSecurityException, KeyNotFoundException, PersistenceRuntimeException
  {
    Context context = ContextManagerFactory.getInstance().getContext();
    Course course = context.getCourse();
    if (!CourseUtil.isCourseAvailable(course))
    {
      throw new BbSecurityException("Course is unavailable");
    }
    GradableItem gradableItem = groupAttempt.getGradebookItem();
    // As in the view check, hiding attempts on the column turns off the entitlement shortcut.
    if (GradebookEntitlement.ExecuteGradebook.isEntitled() && !gradableItem.isHideAttempt()) return;
    User currentUser = context.getUser();
    // Graders are matched by user id against the item's delegated grader set, and only when
    // delegated grading is on.
    if (gradableItem.isDelegatedGrading())
    {
      Set<DelegatedGrader> dgSet = gradableItem.getDelegatedGraders();
      for (DelegatedGrader dg : dgSet)
      {
        if (dg.getUserId().equals(currentUser.getId()))
        {
          return;
        }
      }
    }
    if (ScoreProviderHelper.getInstance().canCurrentUserGrade(gradableItem)) return;
    // A group id that is not found makes loadById throw KeyNotFoundException, which this method
    // declares.
    if (isUserAMemberOfGroup(GroupDAO.get().loadById(groupAttempt.getGroupId()))) return;
    throw new BbSecurityException(String.format("Cannot edit group attempt %s", groupAttempt.getId()
        .toExternalString()));
  }

  /**
   * Checks whether current user may view the group attempts of a grade column. Only users with the
   * attempt view entitlement may, and only if the column does not hide attempts.
   * @param gItem the grade column
   * @throws BbSecurityException if the attempts may not be viewed
   */
  public static void checkCanViewGroupAttempts(GradableItem gItem) throws BbSecurityException
  {
    // Unlike the single-attempt view check, there is no course availability check and no fallback
    // to group membership.
    if(GradebookEntitlement.ViewAttempts.isEntitled() && !gItem.isHideAttempt()) return;
    throw new BbSecurityException(String.format("Cannot view group attempts associated with column %s", gItem.getId().toExternalString()));
  }
}
