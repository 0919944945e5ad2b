/*
 * An immutable snapshot of one attempt's id, course-member id, status, start and submission dates
 * and score, all fixed by the constructor with no setters. Only getUserName does any work: on each
 * call it looks up the localized name for the stored course-member id in CourseMemberNamesCache.
 */
package blackboard.platform.gradebook2;

import blackboard.data.course.CourseMemberNamesCache;
import blackboard.persist.Id;

import java.math.BigDecimal;
import java.util.Calendar;

public class AttemptInfo {

  private Id _attemptId;
  private Id _courseUserId;
  private BigDecimal _score;
  private AttemptStatus _status;
  private Calendar _startDate;
  private Calendar _submissionDate;


  public AttemptInfo(Id attemptId, Id courseUserId, AttemptStatus status, Calendar startDate, Calendar submissionDate, BigDecimal score) {
    _attemptId = attemptId;
    _score = score;
    _courseUserId = courseUserId;
    _status = status;
    _startDate = startDate;
    _submissionDate = submissionDate;
  }

  public Id getAttemptId() {
    return _attemptId;
  }

  public AttemptStatus getStatus() {
    return _status;
  }

  public Id getCourseUserId() {
    return _courseUserId;
  }

  public BigDecimal getScore() {
    return _score;
  }

  public Calendar getSubmissionDate() {
    return _submissionDate;
  }

  public Calendar getStartDate() {
    return _startDate;
  }

  public String getUserName() {
    return CourseMemberNamesCache.get().getLocaleName(_courseUserId);
  }


}
