package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.regex.Pattern;

/**
 * Extended course operations. Obtain it through {@link CourseManagerExFactory#getInstance()}.
 */
public interface CourseManagerEx extends CourseManager
{
  /**
   * Matches any character that a course id may not contain: course ids consist of a-z, A-Z, 0-9,
   * dot, dash and underscore only.
   */
  public static final Pattern COURSE_ID_PATTERN = Pattern.compile( "[^a-zA-Z0-9._\\-]" );

  /**
   * Loads the course with the given id whatever its row status (disabled courses included).
   *
   * @throws KeyNotFoundException when there is no such course
   */
  public Course getCourseIgnoreRowStatus( Id courseId ) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns whether the course is the system course.
   */
  public boolean isSystemCourse( Course course );

  /**
   * Called for each newly created course: a course created as Ultra (ULTRA_DECIDED) that already
   * holds content, as a copy or an import does, has that content converted to Ultra through the
   * Ultra conversion manager. Other courses are left as they are.
   */
  public void conditionallyConvertNewCourseToUltra( Course course ) throws PersistenceException;

  /**
   * Returns the alerts to show a user at the top of a course's pages (bundle "course"): that the
   * course is not available to students, or that it has ended.
   *
   * @param userId the viewing user; no alerts without one
   * @return the alert messages, as text; empty when there are none
   * @throws KeyNotFoundException when there is no such course
   */
  public java.util.List<String> getCourseAlerts( Id courseId, Id userId ) throws PersistenceException;
}
