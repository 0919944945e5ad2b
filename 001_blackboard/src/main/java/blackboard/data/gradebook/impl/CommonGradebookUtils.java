package blackboard.data.gradebook.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseNavigationApplicationType;
import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.role.RoleUtil;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.gradebook.ext.GradeBookSettingsDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverManagerFactory;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradebookEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Map;

/**
 * Common utility implementations for use in both the classic and new user interfaces
 *
 */
public class CommonGradebookUtils
{
  /**
   * The static entry points delegate to this singleton instance, so the Impl methods can be
   * overridden through the factory.
   */
  public static final IFactory<CommonGradebookUtils> Factory = SingletonFactory.getFactory(CommonGradebookUtils.class);

  public static boolean getAreCommentsDisplayed(String courseIdStr) throws PersistenceException
  {
    // The string is turned into a course-typed Id before loading settings.
    Id courseId = Id.generateId(Course.DATA_TYPE, courseIdStr);
    return getAreCommentsDisplayed(courseId);
  }

  /**
   * Check if comments are displayed. Note that this method will return TRUE if
   * the course ID is null.
   * 
   * @param courseId
   */
  public static boolean getAreCommentsDisplayed(Id courseId) throws PersistenceException
  {
    // No course ID?
    if (courseId == null)
    {
      return true;
    }
    GradeBookSettingsDbLoader gradeBookSettingsLoader = GradeBookSettingsDbLoader.Default.getInstance();
    GradeBookSettings gradeBookSettings = gradeBookSettingsLoader.loadByCourseId(courseId);
    // With no gradebook settings stored for the course, comments count as displayed.
    if (gradeBookSettings != null)
    {
      return gradeBookSettings.areCommentsDisplayed();
    } else
    {
      return true;
    }
  }

  /**
   * @return value indicating if the current user can view grades within the
   *         current course context.
   */
  public static boolean currentUserCanViewGrades()
  {
    // Uses the user and course from the current request context.
    Context context = ContextManagerFactory.getInstance().getContext();
    User user = context.getUser();
    Course course = context.getCourse();
    return canUserViewGradesInCourse(user, course);
  }

  /**
   * @param user
   * @param course
   * @return true if the specified user can view grades within the specified
   *         course.
   */
  public static boolean canUserViewGradesInCourse(User user, Course course)
  {
    return Factory.getInstance().canUserViewGradesInCourseImpl(user, course);
  }

  /**
   * @param user
   * @param course
   * @return true if the specified user can view grades within the specified
   *         course.
   */
  public boolean canUserViewGradesInCourseImpl(User user, Course course)
  {
    

	  if(user != null)
	  {
	      // giving exemption to sysadmins 
	      final User.SystemRole role = user.getSystemRole();
	      // System administrators get false from this check.
	      if (role == User.SystemRole.SYSTEM_ADMIN) {
	          return false;
	      }
	  }
    String application = CourseNavigationApplicationType.STUDENT_GRADEBOOK.getApplicationString();
    // If the student gradebook application is disabled in the course, access is denied before any
    // entitlement is checked.
    if (!NavigationApplicationUtil.isCourseAppEnabled(application, course.getId()))
    {
      return false;
    }

    // Observers are refused in courses that do not allow observers.
    if (ObserverUtil.isObserver(user) && (!course.getAllowObservers()))
    {
      return false;
    }
    if(null == user)
      return false;
    // Either the view entitlement or the observe entitlement is enough.
    return SecurityUtil.userHasEntitlement(user.getId(), course.getId(), GradebookEntitlement.ViewGradebook
        .getEntitlement())
        || SecurityUtil.userHasEntitlement(user.getId(), course.getId(), GradebookEntitlement.ObserveGradebook
            .getEntitlement());
  }

  /**
   * Checks whether the gradebook is available to the given student, or to the given observer
   * on behalf of the student. Results are cached in availabilities when it is not null.
   * @return true if the gradebook is available.
   */
  public static boolean isGradebookAvailableToUser(User user, Course course, CourseMembership cm,
      User observer, Map<String, Boolean> availabilities)
  {
    return Factory.getInstance().isGradebookAvailableToUserImpl(user, course, cm, observer, availabilities);
  }

  /**
   * Checks whether the gradebook is available to the given student, or to the given observer
   * on behalf of the student. Results are cached in availabilities when it is not null.
   * @return true if the gradebook is available.
   */
  public boolean isGradebookAvailableToUserImpl(User user, Course course,
      CourseMembership cm, User observer, Map<String, Boolean> availabilities)
  {
    boolean result = false;
    String key = null;
    Boolean res = null;
    // The cache key concatenates external ids of the user, course, membership and observer. "CM"
    // and "OB" stand in for a null membership or observer. A null map turns caching off.
    if (availabilities != null)
    {
      // see if we've already figured this out before
      key = user.getId().toExternalString() + course.getId().toExternalString()
          + (cm == null ? "CM" : cm.getId().toExternalString()) + (observer == null ? "OB" : observer.getId().toExternalString());
      res = availabilities.get(key);
    }
    if (res != null)
    {
      // get the cached result
      result = res;
    } else
    {
      // determine the result and cache
      if (observer == null)
      {
        // must be student role
        result = (RoleUtil.isStudentRole(cm.getRole()) && canUserViewGradesInCourseImpl(user, course) && cm.getIsAvailable());
      } else
      {
        // check if the observer is allowed to view the gradebook
        if (course.getAllowObservers()
            && NavigationApplicationUtil.isCourseAppAvailableToUser(course, observer, cm,
                CourseNavigationApplicationType.STUDENT_GRADEBOOK.getApplicationString()))
        {
          // On the observer path, the course must allow observers and the gradebook app must be
          // available to the observer for this membership. The same student checks then follow.
          result = (RoleUtil.isStudentRole(cm.getRole()) && canUserViewGradesInCourseImpl(user, course) && cm.getIsAvailable());
        }
      }
      if (availabilities != null)
      {
        // depending on where this is called from, availabilities may be null.  in this case,
        // we don't want to cache the result
        availabilities.put(key, result ? Boolean.TRUE : Boolean.FALSE);
      }
    }
    return result;
  }

	/**
	 * Throws BbSecurityException unless the current user is the outcome's student, matched through
	 * the context course membership. An observer passes only while currently observing that
	 * student.
	 */
	public static void checkUserAccessAttempts(Id outcomeId) throws KeyNotFoundException, PersistenceException, BbSecurityException{

		Outcome outcome = OutcomeDbLoader.Default.getInstance().loadById(outcomeId);
		
		Context context = ContextManagerFactory.getInstance().getContext();
		User user = context.getUser();
		
		if(ObserverUtil.isObserver(user)){
			
			// an observer may only see the attempts of the current observee
			Id observeeId = ObserverManagerFactory.getInstance().getCurrentObservee(user).getId();
			// Compares user ids, because the outcome stores a course membership rather than a
			// user.
			Id outcomeStudentId = CourseMembershipDbLoader.Default.getInstance().loadById(outcome.getCourseMembershipId()).getUserId();
			
			if(!observeeId.equals(outcomeStudentId)){
				throw new BbSecurityException("Observer is not entitled to see student's attempts; current user id is: " + context.getUserId().toExternalString());
			}
		}else{	
			if(!(context.getCourseMembership() != null  //student must be enrolled in course context
					&& context.getCourseMembership().getId().equals(outcome.getCourseMembershipId())))
					{
						throw new BbSecurityException("Current user is not entitled to see the attempt listing - not the grade owner - current user ID: " + context.getUserId());
					}
		}
	}
}
