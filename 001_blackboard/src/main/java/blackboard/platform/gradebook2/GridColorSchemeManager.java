package blackboard.platform.gradebook2;

import blackboard.persist.Id;

/**
 * Reads and saves the grid color scheme of courses.
 */
public interface GridColorSchemeManager
{
  /**
   * @param courseId the course
   * @param bookVersion the book version the caller holds; 0 or less asks for the scheme whatever its version
   * @return the course's scheme, or null when the course has none or it did not change since bookVersion
   */
  GridColorScheme getGridColorSchemeByCourseId(Id courseId, long bookVersion);

  /**
   * Saves the course's scheme.
   */
  void persistGridColorScheme(GridColorScheme scheme);
}
