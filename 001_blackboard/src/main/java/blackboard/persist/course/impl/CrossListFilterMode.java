package blackboard.persist.course.impl;

/**
 * How a course search treats cross-listed courses (a parent course and its merged child courses)
 * around the courses that match.
 */
public enum CrossListFilterMode
{
  /** The matches plus their children, siblings and parents. */
  SHOW_ALL,
  /** The matches plus their parents, without the child courses. */
  EXCLUDE_CHILDREN,
  /** Only the matches themselves. */
  EXCLUDE_CROSS_LISTED
}
