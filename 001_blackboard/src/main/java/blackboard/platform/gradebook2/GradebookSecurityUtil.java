package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.course.impl.GroupDAO;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.impl.AttemptDAO;
import blackboard.platform.gradebook2.impl.GradeDAO;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nullable;

public final class GradebookSecurityUtil
{
  private GradebookSecurityUtil()
  {
  }

  /**
   * This method validates if the gradable item and course membership pertain to the course in context.
   * A BbSecurityException is thrown if the validation fails
   */
  public static void checkIsFromSameCourseContext(Id gradableItemId, Id courseMembershipId) throws BbSecurityException
  {
    Id currentCourseId = ContextManagerFactory.getInstance().getContext().getCourseId();
    // A single check ties both the item and the membership to the course in context. A mismatch on
    // either one is rejected.
    if(!GradeDAO.get().isValidCombination(currentCourseId,gradableItemId, courseMembershipId))
    {
      throw new BbSecurityException("Attempting to alter grades from another course");
    }
  }

  /**
   * Checks if the user can do a data correction on the specific grade for the given course. Note that this checks the delegated grading settings if applicable.
   * 
   * @param graderId The user id
   * @param gradeableItem The gradable item associated with the data being corrected
   * @return true if the user may reconcile grades
   */
  public static boolean userCanReconcileGrades(Id graderId, GradableItem gradeableItem)
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    
    // No gradeable item or no delegated grading settings
    if(gradeableItem == null || (gradeableItem != null && gradeableItem.getDelegatedGraders() == null))
    {
      return SecurityUtil.userHasEntitlement(graderId, ctx.getCourseId(), GradebookEntitlement.ReconcileGrades.getEntitlement());
    }

    // check the delegated graders settings
    Set<DelegatedGrader> graders = gradeableItem.getDelegatedGraders();

    if(graders != null)
    {
      // A delegated grader entry for this user decides outright, even against the course
      // entitlement.
      for(DelegatedGrader grader : graders)
      {
        if(grader.getUserId().equals(graderId))
        {
          return grader.isCanReconcile();
        }
      }
    }

    // fallback to default entitlement check
    if(graderId.equals(ctx.getUserId()))
    {
      return GradebookEntitlement.ReconcileGrades.isEntitled();
    }
    else
    {
      return false;
    }
  }

  private static void conditionallyCheckEntitlement(boolean doCheck, final IEntitlement entitlement) throws BbSecurityException
  {
    // When doCheck is false, all checks are skipped.
    if(doCheck && !entitlement.isEntitled())
    {
      throw new BbSecurityException();
    }
  }

  public static void checkFullGradebookAccess(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, GradebookEntitlement.ModifyGradebook);
  }

  public static void checkGradebookGradesAccess(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, GradebookEntitlement.ViewCourseGrades);
  }

  public static void checkDeAnonymizeAccess(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, GradebookEntitlement.DeanonymizeGradebookColumns);
  }

  public static void checkReconcileGradesAccess(boolean doCheck, Id userId, GradableItem gradableItem) throws BbSecurityException
  {
    if(doCheck && !userCanReconcileGrades(userId, gradableItem))
    {
      throw new BbSecurityException("The current user does not have the privilege to reconcile");
    }
  }

  public static void checkCanConfigureDelegatedGrading(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, GradebookEntitlement.ConfigureDelegatedGrading);
  }

  public static void checkCanViewGradebookMetadata(boolean doCheck) throws BbSecurityException
  {
    if(doCheck && !userCanViewGradebookMetadata())
    {
      throw new BbSecurityException();
    }
  }

  public static boolean userCanViewGradebookMetadata()
  {
    return GradebookEntitlement.ViewUserGrades.isEntitled() || GradebookEntitlement.ViewGradebook.isEntitled();
  }

  public static void checkCanViewGradebook(boolean doCheck) throws BbSecurityException
  {
    conditionallyCheckEntitlement(doCheck, GradebookEntitlement.ViewGradebook);
  }

  public static boolean userCanReviewAttempt(Id attemptId, CourseMembership cm)
  {
    try
    {
      // The grade is loaded without a security check, since this method is itself the access
      // check.
      GradeDetail grade = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getSuperLightGradeDetailByAttempt(attemptId);
      // verify grade belongs to the given course membership
      return null != cm && null != grade?
            CourseUserInformation.fixDataType(cm.getId()).equals(grade.getCourseUserId())
            : false;
    }
    catch (BbSecurityException e)
    {
      throw new RuntimeException(e);
    }
  }

  public static boolean userCanReviewGroupAttempt(@Nullable GroupAttempt gAttempt, @Nullable CourseMembership cm)
  {
    boolean isMember = false;

    if (null == gAttempt || null == cm)
    {
      return isMember;
    }
    
    // Access is granted either by membership in the attempt's group or by being listed on the
    // group attempt itself.
    isMember = GroupDAO.get().belongsToCourseGroup(gAttempt.getGroupId(), cm.getId());

    return userCanReviewGroupAttempt(isMember, gAttempt, cm);
  }

  public static boolean userCanReviewGroupAttempt(boolean isMember, @Nullable GroupAttempt gAttempt, @Nullable CourseMembership cm)
  {
    boolean isSubmitter = false;

    // Null inputs deny access even when isMember is true.
    if (null == gAttempt || null == cm)
    {
      return isSubmitter;
    }
    
    isSubmitter = GroupAttemptManagerFactory.getInstance().isUserMemberOfGroupAttempt(gAttempt.getId(), cm.getUserId());

    return isMember || isSubmitter;
  }

  
  /**
   * @param attemptId This is the attempt of interest.
   * @throws BbSecurityException If the gradableItem or course does not match.
   */
  public static void confirmThatCourseMatchesContext(Id attemptId) throws BbSecurityException
  {
    try
    {
      AttemptDetail attempt = AttemptDAO.get().loadById(attemptId);
      confirmThatCourseMatchesContext(attempt);
    }
    catch (KeyNotFoundException e)
    {
      throw new BbSecurityException();
    }

  }
  
  
  /**
   * @param attemptDetail 
   *          This is the attempt of interest.
   * @throws BbSecurityException 
   *          If the gradableItem or course does not match.
   */
  public static void confirmThatCourseMatchesContext(AttemptDetail attemptDetail) throws BbSecurityException
  {
    GradableItem gradableItem = null == attemptDetail ? 
                                null : attemptDetail.getGradebookItem();
    confirmThatCourseMatchesContext(gradableItem);
  }

  /**
   * @param gradableItem 
   *          gradableItem of interest.
   * @throws BbSecurityException 
   *          If the gradableItem or course does not match, or if the gradableItem
   *          is valid without a course id.
   */
  public static void confirmThatCourseMatchesContext(GradableItem gradableItem) throws BbSecurityException
  {
    Id courseId = null == gradableItem ? 
                  null : (gradableItem.getCourseId());
    doConfirmThatCourseMatchesContext( courseId );
  }


  /**
   * @param courseId 
   *          course id of the item of interest.
   * @throws BbSecurityException 
   *          If the course id is not valid or does not match the course in context.
   */
  private static void doConfirmThatCourseMatchesContext(Id courseId) throws BbSecurityException
  {
      Context ctx = ContextManagerFactory.getInstance().getContext();
      // An invalid course id, such as one from a null item or attempt, fails just like a mismatch.
      if (!Id.isValid(courseId) || !courseId.equals(ctx.getCourseId()))
      {
        throw new BbSecurityException("Course in context does not match course for item being modified");
      }
  }


  /**
   * Confirms that the caller's user ID can review or grade the attempt with a given attempt ID.
   * This method only takes attempts and group attempts by attempt ID.
   * 
   * If this condition does not hold true, a BbSecurityException will be thrown. This includes when
   * the specified attempt does not exist.
   * 
   * @param attemptId This is the attempt of interest.
   * @param isGroup True if the attempt is a group attempt, false otherwise.
   * @throws BbSecurityException If the caller is incorrect.
   */
  public static void confirmUserCanReviewOrGradeAttempt(Id attemptId, boolean isGroup) throws BbSecurityException
  {
    if (isGroup)
    {
        // A missing group attempt is not caught here. Its loader decides what happens.
        confirmUserCanReviewOrGradeAttempt(null, GroupAttemptDAO.get().loadById(attemptId), isGroup);
    }
    else
    {
      try 
      {
        confirmUserCanReviewOrGradeAttempt(AttemptDAO.get().loadById(attemptId), null, isGroup);
      }
      catch (KeyNotFoundException e) 
      {
        throw new BbSecurityException(e.getMessage());
      }
    }
  }
  
  /**
   * Confirms that the caller's user ID can review or grade the specified attempt or group attempt.
   * If this condition does not hold true, a BbSecurityException will be thrown.
   * 
   * @param attempt This is the attempt of interest. Must not be null if isGroup is false.
   * @param groupAttempt This is the group attempt of interest. Must not be null if isGroup is true.
   * @param isGroup True if the attempt is a group attempt, false otherwise.
   * @throws BbSecurityException If the caller is not the proper caller.
   */
  public static void confirmUserCanReviewOrGradeAttempt(AttemptDetail attempt, GroupAttempt groupAttempt, boolean isGroup) throws BbSecurityException{
    
    GradableItem gradableItem;
    if (isGroup)
    {
      Preconditions.checkArgument(groupAttempt != null, "groupAttempt cannot be null if isGroup is true");
      gradableItem = groupAttempt.getGradebookItem();
    }
    else
    {

      Preconditions.checkArgument(attempt != null, "attempt cannot be null if isGroup is false");
      gradableItem = attempt.getGradebookItem();
    }   
    
    // The course check runs before any entitlement shortcut, so even fully entitled users are held
    // to the course in context.
    confirmThatCourseMatchesContext(gradableItem); // first make sure we match course context

    // Users without ViewAttempts may see only their own or their observee's attempts.
    if (!GradebookEntitlement.ViewAttempts.isEntitled())
    {
      // An observer reviews as the observee. Non-observers fall back to their own membership in
      // context.
      CourseMembership cm = comfirmIfObserverHasAccess();
      if (cm == null)
      {
        Context ctx = ContextManagerFactory.getInstance().getContext();
        cm = ctx.getCourseMembership();
      }

      if (isGroup)
      {
        if (!userCanReviewGroupAttempt(groupAttempt, cm))
        {
          throw new BbSecurityException();
        }
      }
      else
      {
        if (!userCanReviewAttempt(attempt.getId(), cm))
        {
          throw new BbSecurityException();
        }
      }
    }
  }
  
  /**
   * Verifies if observer has access to a grade detail
   * 1) Verify if user has the observer role
   * 2) If observer, verify if the course in context allows observers
   * 3) If observer and the course allows observers, return the observee course membership, otherwise null
   * 
   * @return the observee course membership, or null if the user is not an observer
   * @throws BbSecurityException
   *           If the course in context does not allow observers. 
   */
  private static CourseMembership comfirmIfObserverHasAccess() throws BbSecurityException
  {
    Context ctx = ContextManagerFactory.getInstance().getContext();
    Course course = ctx.getCourse();
    User user = ctx.getUser();

    // default course membership. the caller will get this off the context
    CourseMembership cm = null;

    // if current user is an observer, we will take the observee CM in context
    if(ObserverUtil.isObserver(user))
    {
      // this will get us the obvserveee CM, if an observee exists
      cm = ObserverUtil.loadObservedUserMembershipInContext();

      // the course must allow observers. A BbSecurityException will be thrown if not
      if(!course.getAllowObservers())
      {
        throw new BbSecurityException();
      }
    }

    return cm;
  }

}
