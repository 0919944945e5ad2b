package blackboard.data.gradebook.impl;

import java.util.function.Predicate;

/**
 * Accepts the outcomes whose last attempt is (or, when built with false, is not) completed. An
 * outcome without attempts has no completed last attempt.
 */
public class IsOutcomeLastAttemptStatusCompleteFilter implements Predicate<Outcome>
{
  private final boolean _complete;

  /**
   * @param complete true to accept outcomes whose last attempt is completed, false for the others
   */
  public IsOutcomeLastAttemptStatusCompleteFilter( boolean complete )
  {
    _complete = complete;
  }

  @Override
  public boolean test( Outcome outcome )
  {
    int count = outcome.getAttemptCount();
    // The last attempt has index count - 1. A count of 0 stops the check before any attempt is
    // read, so such an outcome counts as not completed.
    boolean lastComplete = count > 0
                           && outcome.getAttempt( count - 1 ).getStatus() == IAttempt.Status.COMPLETED;
    // When built with false, this also accepts outcomes that have no attempts.
    return lastComplete == _complete;
  }
}
