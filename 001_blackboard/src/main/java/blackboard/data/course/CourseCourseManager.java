package blackboard.data.course;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;

/**
 * Works with the parent/child links between courses (cross-listed or merged courses). Obtain it
 * through {@link CourseCourseManagerFactory#getInstance()}.
 */
public interface CourseCourseManager
{
  /**
   * Returns the link to the parent of the given child course, or null when it has no parent.
   */
  public CourseCourse loadParent( Id childCourseId ) throws PersistenceException;

  /**
   * Returns whether the course is a parent course (it has at least one child course).
   *
   * @throws blackboard.persist.PersistenceRuntimeException when the links cannot be loaded
   */
  public boolean isParentCourse( Id courseId );

  /**
   * Returns whether the course is cross-listed: it is a parent whose enrollments come from child
   * courses.
   */
  public boolean isCourseCrossListed( Id courseId ) throws PersistenceException;

  /**
   * Removes a parent-course membership that mirrors an enrollment in a child course: the
   * child-course membership is removed, then the parent-course one.
   *
   * @return true when the membership was such a mirrored one and has been removed; false when it
   *         is an ordinary membership the caller must remove itself
   */
  public boolean removeCrossListCourseMembership( Id courseMembershipId ) throws PersistenceException;

  /**
   * Merges the child course into the master course: links the child to the master and enrolls each
   * member of the child course in the master (the new membership names the child course). A member
   * who cannot be enrolled is recorded in the result, and the others are still enrolled.
   *
   * @return the failed enrollments, a {@link FailedCrossListEnrollments}
   * @throws IllegalArgumentException when the courses cannot be linked (same course, the child
   *           already has a parent or is a parent itself, the master is a child)
   */
  public FailedCrossListEnrollments addChildToMaster( Id childCourseId, Id masterCourseId ) throws PersistenceException;
}
