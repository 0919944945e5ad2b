/*
 * Computes a weighted total: each column contributes its score divided by points possible,
 * multiplied by its weight. The column's weight is also added to the calculated column's possible.
 * It follows the same addAttempts-then-setupPossible order as the by-category helper. The
 * difference is that any non-null raw score or grade counts toward a member's possible, with no
 * grade value excluded.
 */
package blackboard.data.gradebook.impl;

import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WeightedTotalHelper extends CalculatedOutcomeDefinitionHelper
{
  @Override
  @Deprecated
  protected float getInitPossible()
  {
    return 0.0F;
  }

  @Override
  protected BigDecimal getInitPossibleBigDecimal()
  {
    return BigDecimal.ZERO;
  }

  @Override
  @Deprecated
  protected float calculateScore(OutcomeDefinition nonCalculatedOutcomeDefinition, Outcome outcome)
  {
    return calculateScoreBigDecimal(nonCalculatedOutcomeDefinition, outcome).floatValue();
  }

  @Override
  protected BigDecimal calculateScoreBigDecimal(OutcomeDefinition nonCalcOutcomeDefinition, Outcome outcome)
  {
    BigDecimal scorePercentageBD = BigDecimal.ZERO;

    BigDecimal pointsPossibleBD = nonCalcOutcomeDefinition.getPossibleBigDecimal();
    BigDecimal outcomeScoreBD = outcome.getScoreBigDecimal();
    // A null score, a null possible or a non-positive possible leaves the fraction at zero. For
    // example, 45 out of 60 gives 0.75, kept to 15 decimal places.
    if ((outcomeScoreBD != null) && (pointsPossibleBD != null) && (pointsPossibleBD.compareTo(BigDecimal.ZERO) > 0))
      scorePercentageBD = outcomeScoreBD.divide(pointsPossibleBD, 15, GradeFormat.ROUNDING_MODE);
    BigDecimal weightBD = nonCalcOutcomeDefinition.getWeightBigDecimal();

    // The weight is multiplied in even when the fraction is zero, so it must be non-null.
    // Continuing the example, 0.75 times a weight of 40 gives 30.
    return scorePercentageBD.multiply(weightBD);
  }

  @Override
  protected void addAttempts(OutcomeDefinition calculatedOutcomeDefinition,
      OutcomeDefinition nonCalculatedOutcomeDefinition)
  {
    // Parent aggregation first, then the weight bookkeeping for this pair of columns.
    super.addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
    setupPossible(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
  }

  private void setupPossible(OutcomeDefinition calculatedOutcomeDefinition,
      OutcomeDefinition nonCalculatedOutcomeDefinition)
  {
    // Member-level possible changes only when unscored attempts are ignored, and only for outcomes
    // the last-attempt-status filter accepts.
    if (calculatedOutcomeDefinition.isIgnoreUnscoredAttempts())
    {
      Outcome[] nonCalcOutcomes = nonCalculatedOutcomeDefinition.getOutcomes(true);
      List<Outcome> nonCalcOutcomesList = Arrays.asList(nonCalcOutcomes);
      Iterator<Outcome> i =
          new FilterIterator<Outcome>(nonCalcOutcomesList.iterator(), new IsOutcomeLastAttemptStatusCompleteFilter(true));
      while (i.hasNext())
      {
        Outcome nonCalcOutcome = i.next();
        CalculatedOutcome calcOutcome = getOutcome(calculatedOutcomeDefinition, nonCalcOutcome.getCourseMembershipId());
        setPossible(nonCalculatedOutcomeDefinition, calcOutcome, nonCalcOutcome);
      }
    }
    // Added unconditionally, so the calculated column's possible grows by each column's weight,
    // one per addAttempts call.
    calculatedOutcomeDefinition.setPossible(calculatedOutcomeDefinition.getPossibleBigDecimal().add(
        nonCalculatedOutcomeDefinition.getWeightBigDecimal()));
  }

  private void setPossible(OutcomeDefinition nonCalculatedOutcomeDefinition, CalculatedOutcome calcOutcome,
      Outcome nonCalcOutcome)
  {
    // An outcome raises its member's possible by the column weight if it has a raw score or,
    // failing that, any non-null grade. Outcomes with neither add nothing.
    if (nonCalcOutcome.getScoreBigDecimal(false) != null)
    {
      calcOutcome.setPossible(calcOutcome.getPossibleBigDecimal().add(nonCalculatedOutcomeDefinition.getWeightBigDecimal()));
    }
    else if (nonCalcOutcome.getGrade() != null)
    {
      calcOutcome.setPossible(calcOutcome.getPossibleBigDecimal().add(nonCalculatedOutcomeDefinition.getWeightBigDecimal()));
    }
  }
}
