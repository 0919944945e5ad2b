package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

import java.util.Calendar;
import java.util.Map;

/**
 * Student-side data for a submission attempt: the submitted text, comments, dates, status and the
 * link to an assessment attempt.
 */
public interface SubmissionAttempt
{
  FormattedText getStudentSubmission();

  void setStudentSubmission(FormattedText studentSubmission);

  String getStudentComments();

  void setStudentComments(String studentComments);

  Calendar getDateModified();

  Calendar getAttemptedDate();

  void setAttemptedDate(Calendar attemptedDate);

  Calendar getCreationDate();

  void setCreationDate(Calendar creationDate);

  Id getId();

  AttemptStatus getStatus();

  void setStatus(AttemptStatus status);

  /**
   * Links this submission to an assessment attempt. Nothing shown here rules out null.
   */
  Id getAssessmentAttemptId();

  void setAssessmentAttemptId(Id assessmentAttemptId);

  /**
   * Separates the one attempt that actually stands for a group from the other attempts that relate
   * to it.
   */
  boolean isTheActualGroupAttempt();
  
  /**
    * 
    * @return Map<String, Map<String, ?>> A set of parameters the the submission tool wishes to provide to the goal processor. This will generally 
    * be  <br>
    * ToolId -&gt; Map&lt;settingName, settingValue&gt;
    */
  Map<String, Map<String, ?>> getSubmissionParams();
  
  /**
   * 
   * @param submissionParams Map&lt;String, Map&lt;String,?&gt;&gt;
   */
  void setSubmissionParams(Map<String, Map<String, ?>> submissionParams);
}
