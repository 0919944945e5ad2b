package blackboard.persist.gradebook.impl;

import blackboard.persist.Id;

/**
 * Builds the relative URLs of the gradebook pages that other tools link to.
 */
public final class GradebookUrlUtil
{
  /** The student's "My Grades" page of a course. */
  private static final String MY_GRADES = "/webapps/gradebook/do/student/viewGrades?course_id=";

  private GradebookUrlUtil()
  {
  }

  /**
   * @return the relative URL of the course's My Grades page
   */
  public static String getMyGradesUrl(Id courseId)
  {
    // The course id is sent in its external string form as the page's course_id parameter.
    return MY_GRADES + courseId.toExternalString();
  }

  /**
   * @param source the page the link is followed from (for example "portal"), passed on so My
   *          Grades can return there
   * @return the relative URL of the course's My Grades page
   */
  public static String getMyGradesUrl(Id courseId, String source)
  {
    // source becomes the second query parameter, after course_id.
    return getMyGradesUrl(courseId) + "&source=" + source;
  }
}
