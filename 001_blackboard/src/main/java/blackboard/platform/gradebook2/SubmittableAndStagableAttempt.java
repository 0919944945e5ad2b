package blackboard.platform.gradebook2;

/**
 * An attempt that a student submits and that delegated graders may grade in stages: a user
 * attempt or a group attempt.
 */
public interface SubmittableAndStagableAttempt extends SubmissionAttempt, StageableAttempt
{
  /**
   * @return whether links to viewed content in the submission are processed when it is shown;
   *         true when never set
   */
  Boolean getProcessViewUrls();
}
