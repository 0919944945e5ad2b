/*
 * Computes a weighted-by-category calculated grade: a scorable column with positive points
 * possible contributes its score as a fraction of those points, multiplied by its weight. Each
 * column's weight is also added to the calculated column's possible. Setup either receives the
 * course's categories or loads them by course id, stores them, then hands the rest to the parent's
 * setup. During aggregation, addAttempts runs the parent's step first. It then adds the column's
 * weight to the calculated column's possible and, when unscored attempts are ignored, to each
 * qualifying member's calculated outcome.
 */
package blackboard.data.gradebook.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbLoader;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WeightedTotalByCategoryHelper extends CalculatedOutcomeDefinitionHelper
{
  /**
   * Categories of the course; null until one of the setup methods assigns them.
   */
  List<OutcomeDefinitionCategory> _outcomeDefCategories = null;

  public final void setup(OutcomeDefinition calculatedOutcomeDefinition,
      Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator,
      List<OutcomeDefinitionCategory> outcomeDefCategories, List<CourseMembership> courseMemberships)
  {
    // Assigned before delegating, so the field is already set while the parent's setup runs.
    _outcomeDefCategories = outcomeDefCategories;
    // Calls the parent's three-argument setup directly rather than this class's override, so the
    // categories are not loaded a second time.
    super.setup(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinitionIterator, courseMemberships);
  }

  @Override
  public void setup(OutcomeDefinition calculatedOutcomeDefinition,
      Iterator<OutcomeDefinition> nonCalculatedOutcomeDefinitionIterator, List<CourseMembership> courseMemberships)
  {
    Id courseId = calculatedOutcomeDefinition.getCourseId();
    List<OutcomeDefinitionCategory> outcomeDefinitionCategories;
    try {
        OutcomeDefinitionCategoryDbLoader odcLoader = OutcomeDefinitionCategoryDbLoader.Default.getInstance();
        // Loads every category of the course owning the calculated column; a PersistenceException
        // is rethrown unchecked because this method declares no checked exceptions.
        outcomeDefinitionCategories = odcLoader.loadByCourseId(courseId);
    } catch (PersistenceException e) {
        throw new RuntimeException(e);
    }
    setup(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinitionIterator, outcomeDefinitionCategories,
        courseMemberships);
  }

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
    // The float form delegates to the BigDecimal calculation, so both agree up to float precision.
    return calculateScoreBigDecimal(nonCalculatedOutcomeDefinition, outcome).floatValue();
  }

  @Override
  protected BigDecimal calculateScoreBigDecimal(OutcomeDefinition nonCalcOutcomeDef, Outcome outcome)
  {
    // placeholders for values that are going to be used in the score calculation
    BigDecimal catPointsBD = BigDecimal.ZERO;
    // Only ever 0 or 1 here; it serves to gate whether the weight is applied below.
    BigDecimal catCountBD = BigDecimal.ZERO;
    BigDecimal scoreBD = BigDecimal.ZERO;
    
    // check that required elements have been set on the outcomedefinition/outcome
    if (nonCalcOutcomeDef.isScorable() && nonCalcOutcomeDef.getPossibleBigDecimal().compareTo(BigDecimal.ZERO) > 0)
    {
      // add 1 to the total count of categories
      catCountBD = catCountBD.add(BigDecimal.ONE);
      
      // take the score achieved by the user for the outcome and divide it by the
      // points possible of the outcome definition
      catPointsBD = catPointsBD.add(
          outcome.getScoreBigDecimal().divide(nonCalcOutcomeDef.getPossibleBigDecimal(), 15, GradeFormat.ROUNDING_MODE)
      );
    }
    
    // figure out the weight of the outcomedefinition [if there is any]
    BigDecimal weightBD = nonCalcOutcomeDef.getWeightBigDecimal();
    // Weight is applied only when the column was scorable with positive possible. For example, a
    // score of 8 out of 10 gives 0.8 (kept to 15 decimal places), and a weight of 25 then gives
    // 20. Otherwise, or with a null weight, the result is zero.
    if (weightBD != null && catCountBD != null && catCountBD.compareTo(BigDecimal.ZERO) > 0)
    {
      // apply the weight to the category points
      scoreBD = catPointsBD.multiply(weightBD);
    }
    
    return scoreBD;
  }

  @Override
  protected void addAttempts(OutcomeDefinition calculatedOutcomeDefinition,
      OutcomeDefinition nonCalculatedOutcomeDefinition)
  {
    // Parent aggregation runs first, and the weight bookkeeping for the same pair of columns
    // follows.
    super.addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
    setupPossible(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
  }

  private void setupPossible(OutcomeDefinition calculatedOutcomeDefinition,
      OutcomeDefinition nonCalculatedOutcomeDefinition)
  {
    // Member-level possible is adjusted only when unscored attempts are ignored; otherwise only
    // the definition-level possible below changes.
    if (calculatedOutcomeDefinition.isIgnoreUnscoredAttempts())
    {
      Outcome[] nonCalcOutcomes = nonCalculatedOutcomeDefinition.getOutcomes(true);
      List<Outcome> nonCalcOutcomesList = Arrays.asList(nonCalcOutcomes);
      // Only outcomes accepted by the last-attempt-status filter reach the loop.
      Iterator<Outcome> i =
          new FilterIterator<Outcome>(nonCalcOutcomesList.iterator(), new IsOutcomeLastAttemptStatusCompleteFilter(true));
      while (i.hasNext())
      {
        Outcome nonCalcOutcome = i.next();
        // The calculated outcome is found by the course membership id of the source outcome.
        CalculatedOutcome calcOutcome = getOutcome(calculatedOutcomeDefinition, nonCalcOutcome.getCourseMembershipId());
        setPossible(nonCalculatedOutcomeDefinition, calcOutcome, nonCalcOutcome);
      }
    }
    // Runs whether or not unscored attempts are ignored. Two columns with weights 30 and 70 add
    // 100 to the calculated column's possible. The weight must be non-null here, since
    // BigDecimal.add does not accept null.
    calculatedOutcomeDefinition.setPossible(calculatedOutcomeDefinition.getPossibleBigDecimal().add(
        nonCalculatedOutcomeDefinition.getWeightBigDecimal()));
  }

  private void setPossible(OutcomeDefinition nonCalculatedOutcomeDefinition, CalculatedOutcome calcOutcome,
      Outcome nonCalcOutcome)
  {
    // A score counts toward possible unless the grade is "!"; a "!" grade is also kept out of the
    // else branch, so it adds no weight.
    if ((nonCalcOutcome.getScoreBigDecimal(false) != null) && (!"!".equals(nonCalcOutcome.getGrade())))
    {
      // Both branches add the same amount, so an outcome counts if it has a raw score or any
      // grade, as long as that grade is not "!". A score with a null grade still counts.
      calcOutcome.setPossible(calcOutcome.getPossibleBigDecimal().add(nonCalculatedOutcomeDefinition.getWeightBigDecimal()));
    }
    else if ((nonCalcOutcome.getGrade() != null) && (!"!".equals(nonCalcOutcome.getGrade())))
    {
      calcOutcome.setPossible(calcOutcome.getPossibleBigDecimal().add(nonCalculatedOutcomeDefinition.getWeightBigDecimal()));
    }
  }
}
