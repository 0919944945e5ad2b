package blackboard.platform.gradebook2;

/**
 * An interface describing objects that are capable of reporting information
 * used to determine how to present and update grade details. Forms that need to
 * indicate how they display grade details to the user are a consumer of such an
 * implementation.
 */
public interface GradeScoreDesignationSpecifier
{
  /**
   * Provides a default value as {@code true} for
   * {@link #getUserGradeScoreEntryDesignation(boolean)}
   *
   * @return the more appropriate designation for the user to enter
   *         their grade score.
   */
  default GradeScoreDesignation getUserGradeScoreEntryDesignation()
  {
    // Entitlements are enforced by default.
    return getUserGradeScoreEntryDesignation(true);
  }

  /**
   * Provides the designation of "None", "Attempt Score", or "Override Score" to
   * indicate the appropriate way to enter grades given the current state of
   * parameters specified in this implementation, and the current state of the
   * user.
   * <p>
   * Note: The user needs at least entitlement of "Enter Item Grades" or
   * "Override Item Grades" for the respective designations "AttemptScore" and
   * "OverrideScore". Anything else designates "None".
   *
   * @param security
   *          - true means the entitlements are enforced. False
   *          would signal to not perform security check.
   * @return the more appropriate designation for the user to enter
   *          their grade score.
   */
  default GradeScoreDesignation getUserGradeScoreEntryDesignation(boolean security)
  {
    // The override branch is reached only when an attempt score is not settable. When an attempt
    // score is settable but the entitlement is missing, the method falls through to None and never
    // tries the override path.
    if(canSetAttemptScore())
    {
      if (!security || GradebookEntitlement.EnterItemGrades.isEntitled())
      {
        return GradeScoreDesignation.AttemptScore;
      }
    }
    else if (canSetOverrideScore())
    {
      // With security false, the designation depends only on the grade state, not on the current
      // user.
      if (!security || GradebookEntitlement.OverrideItemGrades.isEntitled())
      {
        return GradeScoreDesignation.OverrideScore;
      }
    }
    return GradeScoreDesignation.None;
  }

  /**
   * Returns true if and only if setting an attempt score, non-override, is
   * allowed in the current state of the grade score designation.
   * <p>
   * By default, the return value will be true if attempt grading is allowed,
   * the grade is not overridden, and the grade is either not attempt based or
   * has exactly one completed attempt.
   */
  default boolean canSetAttemptScore()
  {
    // Manual scores rule.
    if (!isAllowAttemptGrading())
    {
      // Manual-only grading blocks attempt scores before any other check, even for a grade that is
      // not overridden.
      return false;
    }
    // Overridden grade rule
    if (isOverridden())
    {
      // Once a grade is overridden, further edits go through the override, so attempt scores are
      // blocked.
      return false;
    }
    // Not attempt based, so the score can be set directly
    if (!isAttemptBased())
    {
      return true;
    }
    // the grade is attempt based; it must have a single completed attempt
    if (hasExactlyOneCompletedAttempt())
    {
      return true;
    }
    return false;
  }


  /**
   * Returns true if and only if setting an override score, non-attempt,
   * is allowed in the current state of the grade score designation.
   * <p>
   * By default, the return value will be true if the grade is overridden,
   * attempt grading is not allowed, or the grade is attempt based without
   * exactly one completed attempt.
   */
  default boolean canSetOverrideScore()
  {
    // Overridden grade rule, permitting re-edit
    if (isOverridden())
    {
      // Checked before the attempt-grading rule, so an overridden grade stays editable as an
      // override in every case.
      return true;
    }
    // Manual scores rule
    if (!isAllowAttemptGrading())
    {
      return true;
    }
    // Not attempt based, so no override is needed
    if (!isAttemptBased())
    {
      // In the default logic this rule and the ones below make canSetOverrideScore return exactly
      // the opposite of canSetAttemptScore.
      return false;
    }
    // the grade is attempt based; a single completed attempt is graded directly
    if (hasExactlyOneCompletedAttempt())
    {
      return false;
    }
    return true;
  }

  /**
   * @return true if the grade is attempt based
   */
  boolean isAttemptBased();

  /**
   * @return to determine whether the attempt score is changeable by
   *         an instructor entering a grade in the edit grade page.
   */
  boolean isAllowAttemptGrading();

  /**
   * @return true if the current grade has been modified by an instructor
   *         or manual grade.
   */
  default boolean isOverridden()
  {
    // Implementations that never override always take the attempt path when the other conditions
    // allow it.
    return false;
  }

  /**
   * @return true if the grade designation has multiple attempts
   *         in an ungraded state.
   */
  default boolean isMultipleAttempts()
  {
    return false;
  }
  /**
   * @return true if the grade designation has only one attempt for a
   *         grade.
   */
  default boolean isSingleAttempt()
  {
    return false;
  }
  /**
   * @return true if the grade designation has no attempts at all for
   *         a grade.
   */
  default boolean hasNoAttempts()
  {
    return false;
  }

  /**
   * @return the first attempt status, which is only returned if this
   *         is single attempt based grade designation.
   */
  default AttemptStatus getGradeAttemptStatus()
  {
    return null;
  }

  /**
   * True only when there is a single attempt that has a non-null status and that status is
   * completed. A single attempt still in progress counts as false, which points the default logic
   * toward an override.
   */
  default boolean hasExactlyOneCompletedAttempt()
  {
    if (!isSingleAttempt())
    {
      return false;
    }
    AttemptStatus attemptStatus = getGradeAttemptStatus();
    return (attemptStatus != null && attemptStatus.isCompleted());
  }

}
