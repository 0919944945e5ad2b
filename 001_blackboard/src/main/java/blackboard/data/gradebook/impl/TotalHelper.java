/*
 * Builds a total column on top of CalculatedOutcomeDefinitionHelper: each contributing outcome's
 * score is taken as is, and after the superclass's addAttempts runs, setupPossible adds the
 * contributing column's possible points to the total's possible. When the total ignores unscored
 * attempts, it also adds that column's possible to each member's calculated outcome, but only for
 * completed outcomes that carry a score or a grade.
 */
package blackboard.data.gradebook.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TotalHelper extends CalculatedOutcomeDefinitionHelper {

	@Override
	protected void addAttempts(OutcomeDefinition calculatedOutcomeDefinition,
			OutcomeDefinition nonCalculatedOutcomeDefinition) {
		// setupPossible runs only after the superclass step, so it works on whatever the
		// superclass's addAttempts left in the calculated definition.
		super.addAttempts(calculatedOutcomeDefinition, nonCalculatedOutcomeDefinition);
		this.setupPossible(calculatedOutcomeDefinition,
				nonCalculatedOutcomeDefinition);
	}
	
	/**
	 * @deprecated Use calculateScoreBigDecimal method instead.
	 */
	@Deprecated
	@Override
	protected float calculateScore(OutcomeDefinition outcomeDefinition,	
			Outcome outcome) {
		return calculateScoreBigDecimal(outcomeDefinition, outcome).floatValue();
	}
	
	@Override
	protected BigDecimal calculateScoreBigDecimal(OutcomeDefinition outcomeDefinition,
			Outcome outcome) {
		// The score is passed through with no weighting or scaling.
		return outcome.getScoreBigDecimal();
	}
	
	/**
	 * @deprecated Use getInitPossibleBigDecimal method instead.
	 */
	@Deprecated
	@Override
	protected float getInitPossible() {
		return 0.0f;
	}
	
	@Override
	protected BigDecimal getInitPossibleBigDecimal() {
		return BigDecimal.ZERO;
	}
	
	private void setupPossible(OutcomeDefinition calculatedOutcomeDefinition,
			OutcomeDefinition nonCalculatedOutcomeDefinition) {
		//when unscored attempts are ignored, add the possible points per completed outcome
		if(calculatedOutcomeDefinition.isIgnoreUnscoredAttempts()) {
			Outcome[] nonCalcOutcomes = nonCalculatedOutcomeDefinition.getOutcomes(true);
	        List<Outcome> nonCalcOutcomesList = Arrays.asList(nonCalcOutcomes);
		    Iterator<Outcome> i = 
		    	new FilterIterator<Outcome>(nonCalcOutcomesList.iterator(), 
		    		new IsOutcomeLastAttemptStatusCompleteFilter(true));
		    while(i.hasNext()) {
		    	Outcome nonCalcOutcome = i.next();
		    	// Each calculated outcome is found by the course membership id of the contributing
		    	// outcome.
		    	CalculatedOutcome calcOutcome = this.getOutcome(calculatedOutcomeDefinition,
		    			nonCalcOutcome.getCourseMembershipId());
		    	setPossible(nonCalculatedOutcomeDefinition, calcOutcome, nonCalcOutcome);
		    }
		}
		// This runs whether or not unscored attempts are ignored. For example, a total possible of
		// 50 plus a column possible of 20 gives 70.
		calculatedOutcomeDefinition.setPossible(calculatedOutcomeDefinition.getPossibleBigDecimal()
				.add(nonCalculatedOutcomeDefinition.getPossibleBigDecimal()));
	}
	
	private void setPossible(OutcomeDefinition nonCalculatedOutcomeDefinition,
			CalculatedOutcome calcOutcome, Outcome nonCalcOutcome) {
		// Both branches add the same amount. A completed outcome with neither a score nor a grade
		// adds nothing, so that member's possible stays as it was.
		if(nonCalcOutcome.getScoreBigDecimal(false) != null) {
			calcOutcome.setPossible(calcOutcome.getPossibleBigDecimal()
					.add(nonCalculatedOutcomeDefinition.getPossibleBigDecimal()));
		} else if(nonCalcOutcome.getGrade() != null) {
			calcOutcome.setPossible(calcOutcome.getPossibleBigDecimal()
					.add(nonCalculatedOutcomeDefinition.getPossibleBigDecimal()));
		}
	}
}
