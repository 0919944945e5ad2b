package blackboard.data.gradebook.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.CourseMembershipRoleFilter;
import blackboard.persist.Id;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A common class for total, weighted and average calculated outcome definition helpers.
 *
 */
public abstract class CalculatedOutcomeDefinitionHelper
{
  /**
   * Generate a list of calculated outcomes for the provided course and set this list on calculatedOutcomeDefinition.
   * @param calculatedOutcomeDefinition
   * @param nonCalculatedOutcomeDefinitionIterator
   * @param courseMemberships
   */
  public void setup(OutcomeDefinition calculatedOutcomeDefinition, Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator, List<CourseMembership> courseMemberships)
  {
    // Order matters. The outcome list is reset and one empty outcome per student is created before
    // attempts are added, so addAttempt can find each student's outcome.
    initCalculatedOutcomeDefinition(calculatedOutcomeDefinition);
    addMemberOutcomes(calculatedOutcomeDefinition, courseMemberships);
    addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinitionIterator);
  }

  /**
   * Add all attempts from nonCalculatedOutcomeDefinition to outcomes on calculatedOutcomeDefinition.
   * @param calculatedOutcomeDefinition
   * @param nonCalculatedOutcomeDefinition
   */
  protected void addAttempts(OutcomeDefinition calculatedOutcomeDefinition, OutcomeDefinition nonCalculatedOutcomeDefinition)
  {
    Outcome[] outcomes = nonCalculatedOutcomeDefinition.getOutcomes(true);
    List<Outcome> outcomesList = Arrays.asList(outcomes);
    // Only outcomes whose last attempt is complete contribute attempts to the calculation.
    Iterator<Outcome> i = new FilterIterator<Outcome>(outcomesList.iterator(), new IsOutcomeLastAttemptStatusCompleteFilter(true));

    while (i.hasNext())
    {
      Outcome outcome = i.next();
      addAttempt(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition, outcome);
    }
  }

  /**
   * Calculates the score for the given outcome and given outcome definition.
   * @param nonCalculatedOutcomeDefinition
   * @param outcome
   * @return calculated score
   */
  @Deprecated
  protected abstract float calculateScore(OutcomeDefinition nonCalculatedOutcomeDefinition, Outcome outcome);

  /**
   * Calculates the score for the given outcome and given outcome definition.
   * @param nonCalculatedOutcomeDefinition
   * @param outcome
   * @return calculated score
   */
  protected abstract BigDecimal calculateScoreBigDecimal(OutcomeDefinition nonCalculatedOutcomeDefinition,
      Outcome outcome);

  /**
   * Returns the initial possible score.
   */
  @Deprecated
  protected abstract float getInitPossible();

  /**
   * Returns the initial possible score.
   */
  protected abstract BigDecimal getInitPossibleBigDecimal();

  /**
   * Initialize calculatedOutcomeDefinition
   * @param calculatedOutcomeDefinition
   */
  private void initCalculatedOutcomeDefinition(OutcomeDefinition calculatedOutcomeDefinition)
  {
    // This replaces any outcomes left from an earlier setup. The starting possible score comes
    // from the subclass.
    List<Outcome> outcomes = Collections.emptyList();
    calculatedOutcomeDefinition.setOutcomes(outcomes);
    calculatedOutcomeDefinition.setPossible(getInitPossibleBigDecimal());
  }

  /**
   * Generate a list of outcomes for calculatedOutcomeDefinition.
   * @param calculatedOutcomeDefinition
   * @param courseMemberships
   */
  private void addMemberOutcomes(OutcomeDefinition calculatedOutcomeDefinition, List<CourseMembership> courseMemberships)
  {
    // Only memberships with the STUDENT role receive a calculated outcome.
    Iterator<CourseMembership> i = new FilterIterator<CourseMembership>(courseMemberships.iterator(),
        new CourseMembershipRoleFilter(CourseMembership.Role.STUDENT));

    while (i.hasNext())
    {
      CourseMembership courseMembership = i.next();
      addMemberOutcome(calculatedOutcomeDefinition, courseMembership.getId());
    }
  }

  /**
   * Create a new potential outcome for calculatedOutcomeDefinition.
   * @param calculatedOutcomeDefinition
   * @param courseMembershipId
   */
  private void addMemberOutcome(OutcomeDefinition calculatedOutcomeDefinition, Id courseMembershipId)
  {
    CalculatedOutcome outcome = new CalculatedOutcome();
    outcome.setOutcomeDefinitionId(calculatedOutcomeDefinition.getId());
    outcome.setCourseMembershipId(courseMembershipId);
    calculatedOutcomeDefinition.addOutcome(outcome);
  }

  /**
   * Add all attempts from all scorable outcomes to calculatedOutcomeDefinition
   * @param calculatedOutcomeDefinition
   * @param nonCalculatedOutcomeDefinitionIterator
   */
  private void addAttempts(OutcomeDefinition calculatedOutcomeDefinition,
      Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator)
  {
    while (nonCalculatedOutcomeDefinitionIterator.hasNext())
    {
      OutcomeDefinition nonCalculatedOutcomeDefinition = nonCalculatedOutcomeDefinitionIterator.next();

      // Definitions that are not scorable add nothing to the calculation.
      if (nonCalculatedOutcomeDefinition.isScorable())
      {
        addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
      }
    }
  }

  /**
   * Add outcome to the list of outcomes on calculatedOutcomeDefinition.  The score of the attempt will be calculated
   * based on its usage within the calculation.
   * @param calculatedOutcomeDefinition
   * @param nonCalculatedOutcomeDefinition
   * @param outcome
   */
  private void addAttempt(OutcomeDefinition calculatedOutcomeDefinition, OutcomeDefinition nonCalculatedOutcomeDefinition, Outcome outcome)
  {
    // Each source outcome becomes one synthetic COMPLETED attempt. Its score is whatever the
    // subclass derives for this use.
    Attempt attempt = new Attempt();
    attempt.setStatus(IAttempt.Status.COMPLETED);
    attempt.setScore(calculateScoreBigDecimal(nonCalculatedOutcomeDefinition, outcome));
    getOutcome(calculatedOutcomeDefinition, outcome.getCourseMembershipId()).addAttempt(attempt);
  }

  /**
   * Returns the CalculatedOutcome for the given student.  If none is found, a new CalculatedOutcome bound to
   * calculatedOutcomeDefinition is returned.
   * @param calculatedOutcomeDefinition
   * @param courseMembershipId
   * @return the CalculatedOutcome for the given student, or a new one if none exists.
   */
  protected CalculatedOutcome getOutcome(OutcomeDefinition calculatedOutcomeDefinition, Id courseMembershipId)
  {
    try
    {
      // The cast relies on the definition's outcomes having been created as CalculatedOutcome in
      // addMemberOutcome.
      return (CalculatedOutcome) calculatedOutcomeDefinition.findOutcome(courseMembershipId);
    } catch (NoSuchOutcomeException e)
    {
      // The fallback outcome is bound to the definition but not added to its list. Attempts
      // attached to it therefore stay with this instance only.
      CalculatedOutcome outcome = new CalculatedOutcome();
      outcome.setOutcomeDefinitionId(calculatedOutcomeDefinition.getId());
      return outcome;
    }
  }
}
