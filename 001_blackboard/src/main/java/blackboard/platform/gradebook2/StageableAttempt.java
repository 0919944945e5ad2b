package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

import java.math.BigDecimal;

/**
 * Attempt fields that can be held in a staged state: feedback, notes, grade, score, status,
 * override and reconciliation data.
 */
public interface StageableAttempt
{
  /**
   * Returns the id associated with this object
   * @return The {@link Id} id of this object
   */
  Id getId();

  /**
   * @return the feedback to the user
   */
  FormattedText getFeedBackToUser();

  void setFeedBackToUser(FormattedText feedbackToUser);

  /**
   * @return the instructor notes
   */
  FormattedText getInstructorNotes();

  void setInstructorNotes(FormattedText instructorNotes);

  /**
   * @return The value of grade. Some examples are: "A", "B", "C", "Pass", "Fail", "Incomplete", etc.
   */
  String getGrade();

  void setGrade(String grade);

  /**
   * @return The value of score that, in combination with attributeVersion, indicates the grade. 
   *         A decimal value is typical, for example 88.0. Use a value of Double.NaN when indicating
   *         that a score is 'null' or unavailable. 
   * @deprecated use getScoreBigDecimal() which is their for more precise value
   */
  @Deprecated
  double getScore();

  /**
   * @param score The value of score that, in combination with attributeVersion, indicates the grade. 
   *              A decimal value is typical, for example 88.0. Use a value of Double.NaN when indicating
   *              that a score is 'null' or unavailable.
   * @deprecated use setScore(BigDecimal) which is their for more precise value
   */
  @Deprecated
  void setScore(double score);
  
  /**
   * @return The value of score that, in combination with attributeVersion, indicates the grade. 
   *         A BigDecimal value is typical, for example 88.0. 
   */
  BigDecimal getScoreBigDecimal();
  

  /**
   * Set the score as a BigDecimal.
   * @param score The BigDecimal score for this attempt.
   */
  void setScore(BigDecimal score);
  
  /**
   * Status of the attempt, set through setStatus.
   */
  AttemptStatus getStatus();

  void setStatus(AttemptStatus status);

  /** @deprecated use OverrideStatus, as it allows for all four states of overriding to be persisted. */
  @Deprecated
  boolean isOverride();
  
  /** @deprecated use OverrideStatus, as it allows for all four states of overriding to be persisted. */
  @Deprecated
  void setOverride(boolean b);
  
  /**
   * Replaces the deprecated isOverride/setOverride pair, because a boolean cannot hold all four
   * override states.
   */
  BaseAttempt.OverrideStatus getOverrideStatus();
  
  void setOverrideStatus(BaseAttempt.OverrideStatus overrideStatus);
  
  ReconciliationMode getReconciliationMode();
  
  void setReconciliationMode(ReconciliationMode reconciliationMode);
  
  ShowStagedFeedbackMode getShowStagedFeedBackMode();
  
  /**
   * The setter's parameter name differs from the getter's name, but both carry a
   * ShowStagedFeedbackMode.
   */
  void setShowStagedFeedbackMode(ShowStagedFeedbackMode visibleToUser);
  
  /**
   * Gets whether the user has graded this attempt anonymously
   * 
   * @return boolean
   */
  boolean isGradedAnonymously();
  
  /**
   * Takes a Boolean while the getter returns a primitive boolean, so a null passed here must be
   * handled by the implementation.
   */
  void setGradedAnonymously(Boolean gradedAnonymously);
}
