/*
 * Answers "course" tokens for the course fixed at construction: resolve compares the method,
 * ignoring case, with a fixed list of names and aliases and returns the matching course value, a
 * localized label, or the member's role; a null course, a null method or an unknown name gives
 * null, so the token stays as written.
 */
package blackboard.util.resolver;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.platform.intl.BundleManagerFactory;

/**
 * Resolves the "course" tokens: identifiers and title of a course and, when a membership is
 * given, the role of the current member.
 */
public class CourseResolver implements ResolverComponent
{
  private static final String[] DEFAULT_KEYS = { "course" };

  private final Course _course;
  private final CourseMembership _membership;

  public CourseResolver(Course course)
  {
    this(course, null);
  }

  /**
   * The one-argument constructor passes a null membership, which only turns off the "role" method.
   */
  public CourseResolver(Course course, CourseMembership membership)
  {
    _course = course;
    _membership = membership;
  }

  @Override
  public String[] getKeys()
  {
    return DEFAULT_KEYS;
  }

  @Override
  public String resolve(String method, String[] attributes)
  {
    if (_course == null || method == null)
    {
      return null;
    }
    if (method.equalsIgnoreCase("pk_string"))
    {
      return _course.getId().toExternalString();
    }
    // Here "id" is the course's own id string, unlike GroupResolver and ContentResolver where "id"
    // gives the external primary key; "pk_string" above gives that key.
    if (method.equalsIgnoreCase("id") || method.equalsIgnoreCase("course_id"))
    {
      return _course.getCourseId();
    }
    if (method.equalsIgnoreCase("batch_uid"))
    {
      return _course.getBatchUid();
    }
    if (method.equalsIgnoreCase("uuid"))
    {
      return _course.getUuid();
    }
    if (method.equalsIgnoreCase("title") || method.equalsIgnoreCase("name"))
    {
      return _course.getTitle();
    }
    if (method.equalsIgnoreCase("service_level_label"))
    {
      // Same keys the localization code chooses between: ".org" for organizations.
      String key = _course.getServiceLevelType() == Course.ServiceLevel.COMMUNITY ? "service_level_label.org"
                                                                                   : "service_level_label.course";
      return BundleManagerFactory.getInstance().getBundle("common").getString(key);
    }
    if (method.equalsIgnoreCase("role") && _membership != null)
    {
      return _membership.getRole().getIdentifier();
    }
    return null;
  }
}
