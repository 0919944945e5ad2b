package blackboard.platform.gradebook2;

import blackboard.persist.Id;

/**
 * Builds the relative URLs of the attempt grading pages, used as deep links and return URLs.
 */
public final class AttemptNavHelper
{
  /**
   * Every URL starts with this path and the course parameter, and the other parameters follow with
   * "&".
   */
  private static final String GRADE_ATTEMPT = "/webapps/gradebook/do/instructor/gradeAttempt?course_id=";

  private AttemptNavHelper()
  {
  }

  /**
   * @return the relative URL that opens the attempt for grading
   */
  public static String getAttemptGradingUrl(Id courseId, Id attemptId)
  {
    // Both ids must be set. A null id fails here.
    return GRADE_ATTEMPT + courseId.toExternalString() + "&attempt_id=" + attemptId.toExternalString();
  }

  /**
   * @param attempt a member's attempt of the group attempt; its id is added when it is set
   * @return the relative URL that opens the group attempt for grading
   */
  public static String getGroupAttemptGradingUrl(Id courseId, AttemptDetail attempt, Id groupAttemptId)
  {
    StringBuilder url = new StringBuilder(GRADE_ATTEMPT).append(courseId.toExternalString())
        .append("&group_attempt_id=").append(groupAttemptId.toExternalString());
    // The attempt id is added only when an attempt with a valid id is given. Otherwise the page
    // gets only the group attempt.
    if (attempt != null && Id.isValid(attempt.getId()))
    {
      url.append("&attempt_id=").append(attempt.getId().toExternalString());
    }
    return url.toString();
  }
}
