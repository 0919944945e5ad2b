package blackboard.platform.course;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.platform.course.impl.CourseThemeManagerImpl;

/**
 * Gives the course themes that courses use.
 */
public interface CourseThemeManager
{
  /**
   * Gets the default instance.
   */
  IFactory<CourseThemeManager> Factory = SingletonFactory.getFactory(CourseThemeManagerImpl.class);

  /**
   * @return the theme the course uses, or null when it uses none
   */
  CourseTheme getThemeForCourse(Course course);
}
