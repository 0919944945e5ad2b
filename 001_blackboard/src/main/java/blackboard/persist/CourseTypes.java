package blackboard.persist;

/**
 * The kinds of course: courses and organizations (clubs).
 */
public enum CourseTypes
{
  /**
   * Reordering the constants changes their ordinal() and compareTo results.
   */
  COURSES, CLUBS
}
