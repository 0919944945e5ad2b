package blackboard.platform.gradebook2.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.CourseUserInformation;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.gradebook2.LimitedGraderStudent;
import blackboard.platform.gradebook2.LimitedGraderStudentManagerFactory;
import blackboard.platform.security.CourseRole;
import blackboard.platform.security.persist.CourseRoleDbLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Util class for all things related to limited grading.
 */

public class LimitedGraderUtil
{

  /**
   * Created lazily on first use through getLimitedGraderStudentDAO.
   */
  private static LimitedGraderStudentDAO _limitedGraderStudentDAO;

  /**
   * Get a list of all students in a course
   * @param courseId course id
   * @return list of students
   */
  public static List<CourseUserInformation> getAllStudents(Id courseId)
  {
    return CourseUserInformationDAO.get().getStudentList(courseId);
  }

  /**
   * Get the course members that could be made limited graders
   * @param courseId course id
   * @return a list of CourseUserInformation
   */
  public static List<CourseUserInformation> getPotentialLimitedGraders(Id courseId)
  {
    return CourseUserInformationDAO.get().getPotentialLimitedGraders(courseId);
  }

  /**
   * A map of lists of students that can be graded by a specified grader.
   *
   * @param courseId course id
   * @return key=grader  value=list of students
   */
  public static Map<Id, List<Id>> getStudentsByGraderId(Id courseId)
  {
    return getLimitedGraderStudentDAO().getStudentsByGraderId(courseId);
  }

  /**
   * Records which students a particular limited grader is entitled to grade.
   *
   * @param graderCourseUserId The grader
   * @param studentCourseUserIds  Students whom this grader can grade
   */
  public static void updateStudentsForGrader(Id graderCourseUserId, List<Id> studentCourseUserIds)
  {
    LimitedGraderStudentManagerFactory.getInstance().updateStudentsForGrader(graderCourseUserId, studentCourseUserIds);
  }

  /**
   * Enable or disable limited grading for a designated CourseMembership
   *
   * @param graderCourseMemberShip a limited grader
   * @param enable  true to enable limited grading, false to disable
   * @throws PersistenceException PersistenceException
   * @throws ValidationException ValidationException
   */
  public static void setLimitedGraderEnabled(CourseMembership graderCourseMemberShip, boolean enable) throws PersistenceException, ValidationException
  {
    // The flag is written and persisted at once; persistence or validation failures go to the
    // caller.
    graderCourseMemberShip.setIsLimitedGrader(enable);
    graderCourseMemberShip.persist();
  }


  /**
   * Checks to see if current CourseMembership is a limited grader
   * @return  true if limited grader
   */
  public static boolean isLimitedGrader()
  {
    return isLimitedGrader(ContextManagerFactory.getInstance().getContext().getCourseMembership());
  }

  /**
   * Checks to see if the specified CourseMembership is a limited grader
   * @return  true if limited grader
   */
  public static boolean isLimitedGrader(CourseMembership courseMemberShip)
  {
    // A missing membership counts as not a limited grader.
    if(courseMemberShip == null)
    {
      return false;
    }
    return courseMemberShip.getIsLimitedGrader();
  }

  /**
   * Returns list of students the current user is allowed to grade.
   *
   * @return subset of all students
   */
  public static List<LimitedGraderStudent> getLimitedGraderStudents()
  {
    // Needs a course membership in the current context; with none, getId is called on null.
    return getLimitedGraderStudents(ContextManagerFactory.getInstance().getContext().getCourseMembership().getId());
  }

  /**
   * Returns list of students the given grader is allowed to grade.
   *
   * @param graderCourseMembershipId the grader CourseMembership
   * @return list of students
   */
  public static List<LimitedGraderStudent> getLimitedGraderStudents(Id graderCourseMembershipId)
  {
    return getLimitedGraderStudentDAO().loadByGraderCourseUserId(graderCourseMembershipId);
  }

  /**
   * Returns user ids of everyone who may grade the student. With delegated grading only the item's
   * delegated graders count. Otherwise it is instructor-like roles plus other roles with gradebook
   * modify rights that may grade this student. Returns null if the role lookup returns null.
   */
  public static Set<Id> getGraders(Id courseId, Id studentUserId, GradableItem gradableItem) throws PersistenceException
  {
    Set<Id> graders = null;

    // Delegated grading replaces the role-based rules completely; instructors are not added here.
    if (gradableItem != null && gradableItem.isDelegatedGrading()) {
          List<Id> delegatedGraders = DelegatedGraderDAO.get().loadAllForColumnAndCourseUser(gradableItem.getId(), studentUserId);
          graders = new HashSet<Id>();
          graders.addAll(delegatedGraders);
          return graders;
    }

    List<CourseRole> graderCourseRoles = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement(
        GradebookEntitlement.ModifyGradebook.getEntitlementUid());

    if (null != graderCourseRoles)
    {
      graders = new HashSet<Id>();

      List<CourseMembership.Role> instructorRoles = new ArrayList<CourseMembership.Role>();
      List<CourseMembership.Role> graderRoles = new ArrayList<CourseMembership.Role>();
      for (CourseRole courseRole : graderCourseRoles)
      {
        // Instructor-like roles are added unconditionally; the rest pass the limited grading check
        // first.
        if (courseRole.isActAsInstructor())
        {
          instructorRoles.add(CourseMembership.Role.mapToUserCourseRole(courseRole.getIdentifier()));
        }
        else
        {
          graderRoles.add(CourseMembership.Role.mapToUserCourseRole(courseRole.getIdentifier()));
        }
      }

      List<CourseMembership> instructors = CourseMembershipDbLoader.Default.getInstance()
          .loadByCourseIdAndRoles(courseId, instructorRoles);

      if (null != instructors)
      {
        for (CourseMembership instructor : instructors)
        {
          graders.add(instructor.getUserId());
        }
      }

      List<CourseMembership> potenialGraders = CourseMembershipDbLoader.Default.getInstance()
          .loadByCourseIdAndRoles(courseId, graderRoles);

      if (null != potenialGraders)
      {
        for (CourseMembership potenialGrader : potenialGraders)
        {
          if (canGradeStudent(potenialGrader, studentUserId))
          {
            graders.add(potenialGrader.getUserId());
          }
        }
      }

    }
    return graders;
  }

	/**
	 * Returns every member whose role has the gradebook modify entitlement, instructor-like or
	 * not, with no limited grading filter.
	 */
	public static List<CourseMembership> getAllGraders(Id courseId) throws PersistenceException
	{
		List<CourseRole> graderCourseRoles = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement(
				GradebookEntitlement.ModifyGradebook.getEntitlementUid());

		List<CourseMembership.Role> graderRoles = new ArrayList<CourseMembership.Role>();
		for (CourseRole role : graderCourseRoles)
		{
			graderRoles.add(CourseMembership.Role.mapToUserCourseRole(role.getIdentifier()));
		}

		List<CourseMembership> graders = CourseMembershipDbLoader.Default.getInstance().loadByCourseIdAndRoles(
				courseId, graderRoles);

		return graders;
	}

	// Returns the user ids of everyone who may grade the given group: delegated graders for the item, or else instructors plus graders allowed to grade the group.
	public static Set<Id> getGroupGraders(Id courseId, Id groupId, GradableItem gradableItem) throws PersistenceException
	{
	    Set<Id> graders = null;

      // As in getGraders, delegated grading for the item fully replaces the role-based rules.
      if (gradableItem != null && gradableItem.isDelegatedGrading()) {
        List<Id> delegatedGraders = DelegatedGraderDAO.get().loadAllForColumnAndGroup(gradableItem.getId(), groupId);
        graders = new HashSet<Id>();
        graders.addAll(delegatedGraders);
        return graders;
      }

	    List<CourseRole> graderCourseRoles = CourseRoleDbLoader.Default.getInstance().loadWithEntitlement(
	        GradebookEntitlement.ModifyGradebook.getEntitlementUid());

	    // If no role list is returned the result stays null, not an empty set.
	    if (null != graderCourseRoles)
	    {
	      graders = new HashSet<Id>();
	      List<CourseMembership.Role> instructorRoles = new ArrayList<CourseMembership.Role>();
	      List<CourseMembership.Role> graderRoles = new ArrayList<CourseMembership.Role>();
	      for (CourseRole courseRole : graderCourseRoles)
	      {
	        if (courseRole.isActAsInstructor())
	        {
	          instructorRoles.add(CourseMembership.Role.mapToUserCourseRole(courseRole.getIdentifier()));
	        }
	        else
	        {
	          graderRoles.add(CourseMembership.Role.mapToUserCourseRole(courseRole.getIdentifier()));
	        }
	      }

	      List<CourseMembership> instructors = CourseMembershipDbLoader.Default.getInstance()
	          .loadByCourseIdAndRoles(courseId, instructorRoles);

	      if (null != instructors)
	      {
	        for (CourseMembership instructor : instructors)
	        {
	          graders.add(instructor.getUserId());
	        }
	      }

	      List<CourseMembership> potenialGraders = CourseMembershipDbLoader.Default.getInstance()
	          .loadByCourseIdAndRoles(courseId, graderRoles);

	      if (null != potenialGraders)
	      {
	        for (CourseMembership potenialGrader : potenialGraders)
	        {
	          if (canGradeGroup(potenialGrader, groupId))
	          {
	            graders.add(potenialGrader.getUserId());
	          }
	        }
	      }

	    }
	    return graders;
	}

  /**
   * Checks to see if current user is entitled to grade passed in USER_ID based on the current
   * CourseMembership, entitlement, and limited grading settings.
   *
   * @param studentCourseUserId  USER_ID to check.
   * @return  true if the passed USER_ID is accessible
   */
  public static boolean canGradeStudent(Id studentCourseUserId)
  {
    // With no course membership in context, access is granted; callers outside a course are not
    // restricted here.
    CourseMembership courseMembership = ContextManagerFactory.getInstance().getContext().getCourseMembership();

    if(courseMembership == null)
    {
      return true;
    }

    if(RoleUtil.isInstructorRole(courseMembership.getRole()))
    {
      return true;
    }

    // Non-instructors need one of the two grade entry entitlements before the limited grader check
    // is made.
    if (!GradebookEntitlement.EnterItemGrades.isEntitled() && !GradebookEntitlement.OverrideItemGrades.isEntitled())
    {
      return false;
    }

    return canGradeStudent(courseMembership, studentCourseUserId);
  }

  /**
   * Checks to see if current user is entitled to grade passed in USER_ID based on the current CourseMembership
   * and limited grading settings.
   *
   * @param studentCourseUserId  USER_ID to check.
   * @return  true if the passed USER_ID is accessible
   */
  public static boolean canGradeIfLimited(Id studentCourseUserId)
  {
    CourseMembership courseMembership = ContextManagerFactory.getInstance().getContext().getCourseMembership();

    // Unlike canGradeStudent, without the modify entitlement this returns true, so only limited
    // grading can deny access.
    if(courseMembership == null || !GradebookEntitlement.ModifyGradebook.isEntitled())
    {
      return true;
    }

    return canGradeStudent(courseMembership, studentCourseUserId);
  }

  /**
   * Checks to see if a specified grader is allowed to see the USER_ID.
   *
   * @param grader  CourseMembership's underlying User must still have permission to view the column.
   * @param studentCourseUserId USER_ID to check.
   * @return  true if the student can be graded by the grader
   */

  private static boolean canGradeStudent(CourseMembership grader, Id studentCourseUserId)
  {
    // Check to see if limited grading is turned on for the user
    return  !grader.getIsLimitedGrader() ||
             getLimitedGraderStudentDAO().canGradeStudent(grader.getId(), studentCourseUserId);
  }

	/**
	 * Like canGradeStudent, but for groups and keyed on the modify gradebook entitlement.
	 */
	public static boolean canGradeGroup(Id groupId)
	{
		CourseMembership courseMembership = ContextManagerFactory.getInstance().getContext().getCourseMembership();

		if (courseMembership == null)
		{
			return true;
		}

		if (RoleUtil.isInstructorRole(courseMembership.getRole()))
		{
			return true;
		}

		if (GradebookEntitlement.ModifyGradebook.isEntitled())
		{
			return canGradeGroup(courseMembership, groupId);
		}
		return false;
	}

	/**
	 * A grader not flagged as limited may grade any group; a limited one only groups their
	 * assignments allow.
	 */
	public static boolean canGradeGroup(CourseMembership grader, Id groupId)
	{
		// Check to see if limited grading is turned on for the user
		return !grader.getIsLimitedGrader() || getLimitedGraderStudentDAO().canGradeGroup(grader.getId(), groupId);
	}

  /**
   * Lazy setup without synchronization; racing threads may each fetch a DAO, and the last one
   * assigned is kept.
   */
  private static LimitedGraderStudentDAO getLimitedGraderStudentDAO()
  {
    if(null == _limitedGraderStudentDAO)
    {
      _limitedGraderStudentDAO = LimitedGraderStudentDAO.get();
    }
    return _limitedGraderStudentDAO;
  }
}
