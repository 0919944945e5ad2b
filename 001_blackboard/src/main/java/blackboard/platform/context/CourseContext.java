package blackboard.platform.context;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;

/**
 * The course a context is about.
 */
public interface CourseContext
{
  /** @return the id of the course, or {@link Id#UNSET_ID} */
  Id getCourseId();

  /** @return the course, or null when the context has none */
  Course getCourse();

  /** @return the context user's membership in the course, or null */
  CourseMembership getCourseMembership();
}
