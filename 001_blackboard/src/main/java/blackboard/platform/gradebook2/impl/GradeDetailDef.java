/*
 * Holds string constants naming grade detail fields. As interface fields they are implicitly
 * public, static and final, so callers write GradeDetailDef.ID.
 */
package blackboard.platform.gradebook2.impl;

public interface GradeDetailDef {

  /**
   * Some values differ from their constant names, here and at PENDING_MANUAL_SCORE, so use the
   * constant rather than spelling the name.
   */
  String AVERAGE_SCORE = "averageScoreBigDecimal";
  String COURSE_USER_ID = "courseUserId";
  String EXCLUDED = "excluded";
  String EXEMPT = "exempt";
  String FIRST_ATTEMPT_ID = "firstAttemptId";
  String GRADABLE_ITEM_ID = "gradableItemId";
  String HAS_EXEMPT_ATTEMPT = "hasExemptAttempt";
  String HIGHEST_ATTEMPT_ID = "highestAttemptId";
  String ID = "id";
  String INSTRUCTOR_COMMENTS = "instructorComments";
  String LAST_ATTEMPT_ID = "lastAttemptId";
  String LOWEST_ATTEMPT_ID = "lowestAttemptId";
  String MANUAL_GRADE = "manualGrade";
  String PENDING_MANUAL_SCORE = "pendingManualScoreBD";
  String PENDING_MANUAL_GRADE = "pendingManualGrade";
  String MANUAL_SCORE = "manualScore";
  String PERF_CODE_ID = "perfCodeId";
  String AUTOMATIC_ZERO = "automaticZero";
  String OVERRIDE_DATE = "overrideDate";
  String STATUS = "status";
  String STUDENT_COMMENTS = "studentComments";

}
