package blackboard.platform.nautilus.service;

import blackboard.data.course.Course;
import blackboard.data.course.CourseManagerFactory;
import blackboard.data.course.CourseMembership.Role;
import blackboard.data.role.RoleUtil;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.integration.exchange.CourseXO;
import blackboard.platform.nautilus.NautilusEntitlement;
import blackboard.platform.nautilus.service.impl.NautilusToolbox;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.util.ExceptionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Utility class to hold helper methods that may be used by different Nautilus Services.
 */
public final class NautilusUtils
{
  /**
   * Per-thread map from cache key to role set. It is non-null only while cacheRolesWithin runs on
   * this thread, and that presence is how tryCache decides whether to cache at all.
   */
  private static ThreadLocal<Map<String, HashSet<Role>>> _cachedRoles = new ThreadLocal<>();

  /**
   * This {@link ThreadLocal} role cache is invalidated after callable executes and within the scope of the thread.
   * 
   * @param callable the work to run with role caching enabled
   * @return <T> Result of callable
   */
  public static <T> T cacheRolesWithin(Callable<T> callable)
  {
    // A nested call would replace the outer map and then clear it in its finally block, leaving
    // the outer caller uncached. It is rejected instead.
    if (Optional.ofNullable(_cachedRoles.get()).isPresent())
    {
      throw new UnsupportedOperationException("Recursion usage of NautilusUtils.cacheRolesWithin detected");
    }

    _cachedRoles.set(new HashMap<>());
    try
    {
      return callable.call();
    }
    catch (Exception e)
    {
      // Checked exceptions from the callable are wrapped, so callers see RuntimeException with the
      // original as its cause. Unchecked exceptions are wrapped as well.
      throw new RuntimeException(e);
    }
    finally
    {
      // Cleared even on failure so a pooled thread never carries stale roles into its next task
      // and the recursion check starts fresh.
      _cachedRoles.set(null);
    }
  }

  @SuppressWarnings("unchecked")
  private static HashSet<Role> tryCache(String method, Callable<HashSet<Role>> callable)
  {
    // Outside cacheRolesWithin a throwaway map is used, so the lookup runs on every call and
    // nothing is stored. Within it, the first result per key is reused for the rest of the
    // callable.
    return Optional.ofNullable(_cachedRoles.get())
        .orElse(new HashMap<>())
        .computeIfAbsent(method, ExceptionUtil.uncheckedMapper(k -> callable.call()));
  }

  /**
   * Get all course roles with INSTRUCTOR entitlement
   *
   * @return A distinct set of roles
   */
  public static HashSet<Role> getInstructorRoles()
  {
    // The returned set is the cached instance itself, so a caller that mutates it changes what
    // later calls in the same cacheRolesWithin scope receive.
    return tryCache("getInstructorRoles", () -> {
      final String uid = NautilusEntitlement.ENTITLEMENT_FOR_INSTRUCTOR_ROLE.getEntitlementUid();
      final Set<Role> roles = RoleUtil.getAllCourseRolesWithEntitlement(uid);
      return new HashSet<>(roles);
    });
  }

  /**
   * Get all course roles with STUDENT entitlement
   *
   * @return A distinct set of roles
   */
  public static HashSet<Role> getStudentRoles()
  {
    return tryCache("getStudentRoles", () -> {
      final String uid = NautilusEntitlement.ENTITLEMENT_FOR_STUDENT_ROLE.getEntitlementUid();
      final Set<Role> roles = RoleUtil.getAllCourseRolesWithEntitlement(uid);
      return new HashSet<>(roles);
    });
  }

  /**
   * Return a distinct set of roles which have either STUDENT or INSTRUCTOR entitlements.
   *
   * @return the set of all roles which have either the student or the instructor entitlement.
   */
  public static HashSet<Role> getInstructorAndStudentRoles()
  {
    // Calls the two cached getters, so inside a scope all three keys fill from at most two role
    // lookups. They run before tryCache because computeIfAbsent must not modify the same map from
    // within its own mapping function.
    final HashSet<Role> instructorRoles = getInstructorRoles();
    final HashSet<Role> studentRoles = getStudentRoles();
    return tryCache("getInstructorAndStudentRoles", () -> {
      final HashSet<Role> roles = new HashSet<>();
      roles.addAll(instructorRoles);
      roles.addAll(studentRoles);
      return roles;
    });
  }

  /**
   * Obtain the url used on the home page to link to a course.
   *
   * @param courseId
   * @return the course home page url for courseId in String format
   * @throws PersistenceException
   */
  public static String getCourseHomeUrl(Id courseId) throws PersistenceException
  {
    final Course course = CourseManagerFactory.getInstance().getCourse(courseId);
    // Community courses link straight to courseMain. Every other service level uses the launch URL
    // built by CourseXO.
    if (course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY)
    {
      return "/webapps/blackboard/execute/courseMain?course_id=" + courseId.toExternalString();
    }
    else
    {
      final CourseXO xoCourse = new CourseXO(course);
      return xoCourse.getLaunchUrl();
    }
  }

  /**
   * Discussion board list for a course, e.g.
   * /webapps/discussionboard/do/conference?action=list_forums&course_id=<ext>&nav=discussion_board_entry.
   */
  public static String getCourseDBRedirectUrl(Id courseId)
  {
    final StringBuilder redirectUrl = buildDiscussionBaseUrl(courseId);
    redirectUrl.append("&nav=discussion_board_entry");
    return redirectUrl.toString();
  }

  /**
   * Obtains url used to route to a Group Discussion Board.
   *
   * @param courseId
   * @return the url to be routed
   */
  public static String getGroupDBRedirectUrl(Id courseId, Id groupId)
  {
    final StringBuilder redirectUrl = buildDiscussionBaseUrl(courseId);
    redirectUrl.append("&nav=group_forum");
    redirectUrl.append("&group_id=").append(groupId.toExternalString());
    return redirectUrl.toString();
  }

  /**
   * Returns the builder rather than a String so callers can append further query parameters. Every
   * result already has a query string, so appended parts must start with "&".
   */
  private static StringBuilder buildDiscussionBaseUrl(final Id courseId)
  {
    final StringBuilder redirectUrl = new StringBuilder();
    redirectUrl.append("/webapps/discussionboard/do/conference?");
    redirectUrl.append("action=list_forums");
    redirectUrl.append("&course_id=").append(courseId.toExternalString());

    return redirectUrl;
  }

  public static String getGradeCenterUrl(Id courseId, boolean inFrameset)
  {
    return getGradeCenterGotoFwdUrl(courseId, inFrameset);
  }

  public static String getNeedsGradingUrl(Id courseId, Id contentId, Id gradableItemId, boolean inFrameset)
  {
    String targetUrl = "/webapps/gradebook/do/instructor/viewNeedsGrading?course_id=" + courseId.toExternalString();
    // A caller may supply only the content id. The gradable item is then looked up from it, and an
    // explicit valid gradableItemId takes precedence.
    if (!Id.isValid(gradableItemId) && Id.isValid(contentId))
    {
      gradableItemId = GradableItemDAO.get().getIdFromContentId(contentId);
    }

    if (Id.isValid(gradableItemId))
    {
      // The item filter and the Nautilus marker are added only when an item id resolves. Otherwise
      // the URL lists all needs-grading work for the course.
      targetUrl += "&itemFilter=" + gradableItemId.toExternalString() + "&fromNautilusEvent=true";
    }

    return inFrameset ? getFramesetWrappedUrl(targetUrl) : targetUrl;
  }

  public static String getNeedsReconciliationUrl(Id courseId, Id gradableItemId, boolean inFrameset)
  {
    String targetUrl = "/webapps/gradebook/controller/reconcileGrades?course_id=" + courseId.toExternalString();
    if (Id.isValid(gradableItemId))
    {
      targetUrl += "&id=" + gradableItemId.toExternalString();
    }

    // Unlike the needs-grading URL, the marker is appended whether or not an item id is present.
    targetUrl += "&fromNautilusEvent=true";

    return inFrameset ? getFramesetWrappedUrl(targetUrl) : targetUrl;
  }

  private static String getGradeCenterGotoFwdUrl(Id courseId, boolean inFrameset)
  {
    StringBuilder gradeCenterUrl = new StringBuilder();
    gradeCenterUrl.append("/webapps/gradebook/do/instructor/enterGradeCenter?");
    gradeCenterUrl.append("course_id=");
    gradeCenterUrl.append(courseId.toExternalString());

    return inFrameset ? getFramesetWrappedUrl(gradeCenterUrl.toString()) : gradeCenterUrl.toString();
  }

  private static String getFramesetWrappedUrl(String url)
  {
    return NautilusToolbox.frameUrl(url);
  }

  /**
   * Really only to be used for Lessons and Lesson plans. If other content handlers need to be added in the future
   * then re-factor so that the content handler can be passed as a parameter.
   *
   * @param contentHandler
   * @return true if content handler passed in is the learning unit or the lesson plan handler
   */
  public static boolean isLearningUnitOrLessonPlan(String contentHandler)
  {
    // Matching ignores case. A null handle simply returns false, because equalsIgnoreCase treats
    // null as no match.
    if (ContentHandlerInfo.LearningUnit.getHandle().equalsIgnoreCase(contentHandler))
    {
      return true;
    }
    if (ContentHandlerInfo.LessonPlan.getHandle().equalsIgnoreCase(contentHandler))
    {
      return true;
    }
    return false;
  }

  private NautilusUtils()
  {
  }
}
