/*
 * Looks up the theme row for a course's theme id and builds a CourseTheme from it. It returns null
 * when the course has no valid theme id or when no row matches. Once reading starts, a finally
 * block closes the query helper.
 */
package blackboard.platform.course.impl;

import blackboard.data.course.Course;
import blackboard.data.course.CourseTheme;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.course.CourseThemeManager;

/**
 * Course theme manager reading the course_theme table.
 */
public class CourseThemeManagerImpl implements CourseThemeManager
{
  @Override
  public CourseTheme getThemeForCourse(Course course)
  {
    Id themeId = course.getCourseThemeId();
    // An invalid id returns null before any query is built, so a course without a theme costs no
    // database work.
    if (!Id.isValidPkId(themeId))
    {
      return null;
    }
    final JdbcQueryHelper query = new JdbcQueryHelper(
        "select name, ext_ref, css_path, default_ind from course_theme where pk1 = ?");
    query.setId(1, themeId);
    try
    {
      // Only the first row is read. When no row matches, the method returns null rather than
      // throwing.
      if (!query.next())
      {
        return null;
      }
      CourseTheme theme = new CourseTheme();
      theme.setId(themeId);
      theme.setName(query.getString(1));
      theme.setExtRef(query.getString(2));
      theme.setCssPath(query.getString(3));
      // Only the exact value "Y" gives true; null or any other text gives false.
      theme.setIsDefault("Y".equals(query.getString(4)));
      return theme;
    }
    finally
    {
      query.close();
    }
  }
}
