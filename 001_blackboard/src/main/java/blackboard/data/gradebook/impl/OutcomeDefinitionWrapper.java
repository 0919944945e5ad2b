package blackboard.data.gradebook.impl;

import blackboard.util.GradeFormat;
import blackboard.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Wrapper class that combines the score information from an OutcomeDefinition
 * and its Outcomes.
 *
 */
public class OutcomeDefinitionWrapper {
	/**
	 * Every statistic reads from this definition, so a wrapper built with the no-argument
	 * constructor throws NullPointerException on any getter until a definition is present.
	 */
	private OutcomeDefinition _outcomeDefinition = null;
	
	/**
	 * Constructor with no parameters.
	 */
	public OutcomeDefinitionWrapper() {
		//do nothing
	}
	
	/**
	 * Constructor taking the Outcome Definition.
	 * @param outcomeDefinition
	 */
	public OutcomeDefinitionWrapper(OutcomeDefinition outcomeDefinition) {
		this();
		_outcomeDefinition = outcomeDefinition;
	}
	
	/**
	 * Converts the possible score to a float.
	 * 
	 * @return The possible score
	 * 
	 * @deprecated Use getPossibleBigDecimal method instead.
	 */
	@Deprecated
	public float getPossible() {
		BigDecimal p = getPossibleBigDecimal();
		return p == null ? 0.0f : p.floatValue();
	}
	
	/**
	 * Returns the possible score.
	 * 
	 * @return The possible score
	 */
	public BigDecimal getPossibleBigDecimal() {
		return _outcomeDefinition.getPossibleBigDecimal();
	}
	
	/**
	 * Returns the possible score formatted for display.
	 * 
	 * @return The possible score as a string
	 */
	public String getPossibleAsString() {
		return GradeFormat.formatPointsForDisplay(getPossibleBigDecimal());
	}

	/**
	 * Converts the sum of scored attempts to a float.
	 * 
	 * @return The total points
	 * 
	 * @deprecated Use getTotalPointsBigDecimal method instead.
	 */
	@Deprecated
	public float getTotalPoints() {
		BigDecimal tp = getTotalPointsBigDecimal();
		return tp == null ? 0.0f : tp.floatValue();
	}
	
	/**
	 * Returns the sum of scored attempts. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The total points
	 */
	public BigDecimal getTotalPointsBigDecimal() {
		// Starts at zero, so an empty or fully filtered outcome list yields 0 rather than null.
		BigDecimal totalPointsBD = BigDecimal.ZERO;
		Outcome[] outcomes = _outcomeDefinition.getOutcomes(true);
		List<Outcome> outcomesList = Arrays.asList(outcomes);
		Iterator<Outcome> i = outcomesList.iterator();
		// For a non-calculated column only outcomes whose last attempt is complete are summed; a
		// calculated column sums every outcome returned by getOutcomes(true).
		if (!_outcomeDefinition.isCalculated()) {
			i = new FilterIterator<Outcome>(outcomesList.iterator(),
					new IsOutcomeLastAttemptStatusCompleteFilter(true));
		}
		while(i.hasNext()) {
			Outcome outcome = i.next();
			// Adds each score as returned by getScoreBigDecimal(); a null score here would throw
			// NullPointerException.
			totalPointsBD = totalPointsBD.add(outcome.getScoreBigDecimal());
		}
		return totalPointsBD;
	}
	
	/**
	 * Returns the sum of scored attempts formatted for display. 
	 * If the column is not calculated, only points from completed users will be counted.
	 * 
	 * @return The total points as a string
	 */
	public String getTotalPointsAsString() {
		return GradeFormat.formatPointsForDisplay(getTotalPointsBigDecimal());
	}
	
	/**
	 * Converts the weight to a float.  
	 * 
	 * @return The weight
	 * 
	 * @deprecated Use getWeightBigDecimal method instead.
	 */
	@Deprecated
	public float getWeight() {
		BigDecimal w = getWeightBigDecimal();
		return w == null ? 0.0f : w.floatValue();
	}
	
	/**
	 * Returns the weight.  
	 * 
	 * @return The weight
	 */
	public BigDecimal getWeightBigDecimal() {
		return _outcomeDefinition.getWeightBigDecimal();
	}
	
	/**
	 * Returns the weight formatted for display.  
	 * 
	 * @return The weight as a string
	 */
	public String getWeightAsString() {
		// The stored weight is a percentage, so moving the point two places turns 25 into 0.25 for
		// the percent formatter.
		return GradeFormat.formatPercentForDisplay(getWeightBigDecimal().movePointLeft(2));
	}

	/**
	 * Converts the weight of this Outcome Definition's category to a float.  
	 * 
	 * @return The category weight
	 * 
	 * @deprecated Use getCategoryWeightBigDecimal method instead.
	 */
	@Deprecated
	public float getCategoryWeight() {
		BigDecimal cw = getCategoryWeightBigDecimal();
		return cw == null ? 0.0f : cw.floatValue();
	}
	
	/**
	 * Returns the weight of this Outcome Definition's category.  
	 * 
	 * @return The category weight
	 */
	public BigDecimal getCategoryWeightBigDecimal() {
		// No category counts as weight zero rather than failing.
		if (_outcomeDefinition.getCategory() == null) {
			return BigDecimal.ZERO;
		}
		else {
			return _outcomeDefinition.getCategory().getWeightBigDecimal();
		}
	}

	/**
	 * Returns the weight of this Outcome Definition's category formatted for display.  
	 * 
	 * @return The category weight as a string
	 */
	public String getCategoryWeightAsString() {
		if (_outcomeDefinition.getCategory() == null) {
			// Returns the plain "0" without the percent formatter, so this text can differ in
			// shape from the formatted branch.
			return "0";
		}
		else {
			return GradeFormat.formatPercentForDisplay(_outcomeDefinition.getCategory().getWeightBigDecimal().movePointLeft(2));
		}
	}
	
	/**
	 * Converts the lowest score to a float. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The lowest score
	 * 
	 * @deprecated Use getLowBigDecimal method instead.
	 */
	@Deprecated
	public float getLow() {
		BigDecimal l = getLowBigDecimal();
		return l == null ? 0.0f : l.floatValue();
	}
	
	/**
	 * Returns the lowest score. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The lowest score
	 */
	public BigDecimal getLowBigDecimal() {
		// Ascending by score; a pair with a null score compares as equal, so nulls keep their
		// relative place in the stable sort instead of throwing.
		Comparator<Outcome> c = (ou1, ou2) -> {
			int i1 = 0;
			BigDecimal ou1Score = ou1.getScoreBigDecimal();
			BigDecimal ou2Score = ou2.getScoreBigDecimal();
			if(ou1Score != null && ou2Score != null && ou1Score.compareTo(ou2Score) < 0) {
				i1 = -1;
			} else if(ou1Score != null && ou2Score != null && ou1Score.compareTo(ou2Score) > 0) {
				i1 = 1;
			}
			return i1;
		};
		List<Outcome> outcomes = Arrays.asList(_outcomeDefinition.getOutcomes(true));
		List<Outcome> filteredOutcomes = new ArrayList<Outcome>();
		Iterator<Outcome> i = outcomes.iterator();
		if (!_outcomeDefinition.isCalculated()) {
			i = new FilterIterator<Outcome>(outcomes.iterator(),
				new IsOutcomeLastAttemptStatusCompleteFilter(true));
		}
		while(i.hasNext()) {
			Outcome outcome = i.next();
			filteredOutcomes.add(outcome);
		}
		// An empty list, which also arises when no outcome is complete in a non-calculated column,
		// reports 0 rather than null.
		if (filteredOutcomes.isEmpty()) {
			return BigDecimal.ZERO;
		} else {
			Collections.sort(filteredOutcomes, c);
			// After the ascending sort the first element holds the lowest score; for scores 7, 3,
			// 9 it returns 3.
			return filteredOutcomes.get(0).getScoreBigDecimal();
		}
	}
	
	/**
	 * Returns the lowest score formatted for display. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The lowest score as a string
	 */
	public String getLowAsString() {
		return GradeFormat.formatPointsForDisplay(getLowBigDecimal());
	}
	
	/**
	 * Converts the highest score to a float. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The highest score
	 * 
	 * @deprecated Use getHighBigDecimal method instead.
	 */
	@Deprecated
	public float getHigh() {
		BigDecimal h = getHighBigDecimal();
		return h == null ? 0.0f : h.floatValue();
	}
	
	/**
	 * Returns the highest score. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The highest score
	 */
	public BigDecimal getHighBigDecimal() {
		// Same as the low comparator with the order reversed, so the first element after sorting
		// holds the highest score.
		Comparator<Outcome> c = (ou1, ou2) -> {
			int i1 = 0;
			BigDecimal ou1Score = ou1.getScoreBigDecimal();
			BigDecimal ou2Score = ou2.getScoreBigDecimal();
			if(ou1Score != null && ou2Score != null && ou1Score.compareTo(ou2Score) > 0) {
				i1 = -1;
			} else if(ou1Score != null && ou2Score != null && ou1Score.compareTo(ou2Score) < 0) {
				i1 = 1;
			}
			return i1;
		};
		List<Outcome> outcomes = Arrays.asList(_outcomeDefinition.getOutcomes(true));
		List<Outcome> filteredOutcomes = new ArrayList<Outcome>();
		Iterator<Outcome> i = outcomes.iterator();
		if (!_outcomeDefinition.isCalculated()) {
			i = new FilterIterator<Outcome>(outcomes.iterator(),
				new IsOutcomeLastAttemptStatusCompleteFilter(true));
		}
		while(i.hasNext()) {
			Outcome outcome = i.next();
			filteredOutcomes.add(outcome);
		}
		if (filteredOutcomes.isEmpty()) {
			return BigDecimal.ZERO;
		} else {
			Collections.sort(filteredOutcomes, c);
			return filteredOutcomes.get(0).getScoreBigDecimal();
		}
	}
	
	/**
	 * Returns the highest score formatted for display. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The highest score as a string
	 */
	public String getHighAsString() {
		return GradeFormat.formatPointsForDisplay(getHighBigDecimal());
	}
	
	/**
	 * Converts the average score to a float.
	 * 
	 * @return The average score
	 * 
	 * @deprecated Use getAverageBigDecimal method instead.
	 */
	@Deprecated
	public float getAverage() {
		BigDecimal a = getAverageBigDecimal();
		return a == null ? 0.0f : a.floatValue();
	}
	
	/**
	 * Returns the average score. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The average score
	 */
	public BigDecimal getAverageBigDecimal() { //if column is calculated, include every user or only completed users?
		// The no-argument form counts all users, not only students, in the divisor.
		return getAverageBigDecimal(false);
	}
	
	/**
	 * Converts the average score to a float.
	 * 
	 * @param onlyStudents if students or all users (not just students) should be included
	 * @return The average score
	 * 
	 * @deprecated Use getAverageBigDecimal method instead.
	 */
	@Deprecated
	public float getAverage(boolean onlyStudents) {
		BigDecimal a = getAverageBigDecimal(onlyStudents);
		return a == null ? 0.0f : a.floatValue();
	}
	
	/**
	 * Returns the average score.
	 * 
	 * @param onlyStudents if students or all users (not just students) should be included
	 * @return The average score
	 */
	public BigDecimal getAverageBigDecimal(boolean onlyStudents) { //if column is calculated, include every user or only completed users?
		BigDecimal outcomeCountBD = BigDecimal.ZERO;
		BigDecimal sumPointsBD = BigDecimal.ZERO;
		// The divisor and the total both come from getOutcomes(onlyStudents).
		Outcome[] outcomes = _outcomeDefinition.getOutcomes(onlyStudents);
		List<Outcome> outcomesList = Arrays.asList(outcomes);
		Iterator<Outcome> i = null;
        if (_outcomeDefinition.isCalculated()) {
        	i = outcomesList.iterator();
        } else {
        	i = new FilterIterator<Outcome>(outcomesList.iterator(),
        		new IsOutcomeLastAttemptStatusCompleteFilter(true));
        }
		while(i.hasNext()) {
			Outcome outcome = i.next();
			// With ignore-unscored set, an outcome whose grade is empty is left out of the count,
			// so it does not pull the average down.
			if(_outcomeDefinition.isIgnoreUnscoredAttempts() && !StringUtil.notEmpty(outcome.getGrade())) {
				continue;
			}
			outcomeCountBD = outcomeCountBD.add(BigDecimal.ONE);
			sumPointsBD = sumPointsBD.add(outcome.getScoreBigDecimal());
		}
		// Dividing only when the count is above zero avoids ArithmeticException; with no counted
		// outcomes the result is 0.
		if(outcomeCountBD != null && BigDecimal.ZERO.compareTo(outcomeCountBD) < 0) {
			BigDecimal totalPointsBD = sumPointsBD;
			if(totalPointsBD != null) {
				// Keeps 15 decimal places; for a total of 20 over 3 outcomes this gives
				// 6.666666666666667 under the usual half-up rounding.
				BigDecimal averageBD = totalPointsBD.divide(outcomeCountBD, 
						15, GradeFormat.ROUNDING_MODE);
				if(averageBD != null) {
					return averageBD;
				}
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Returns the average score formatted for display.
	 * 
	 * @param onlyStudents if students or all users (not just students) should be included
	 * @return The average score as a string
	 */
	public String getAverageAsString(boolean onlyStudents) {
		return GradeFormat.formatPointsForDisplay(getAverageBigDecimal(onlyStudents));
	}
	
	/**
	 * Returns the average score formatted for display. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The average score as a string
	 */
	public String getAverageAsString() {
		return GradeFormat.formatPointsForDisplay(getAverageBigDecimal());
	}
	
	/**
	 * Converts the variance to a float. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The variance
	 * 
	 * @deprecated Use getVarianceBigDecimal method instead.
	 */
	@Deprecated
	public float getVariance() {
		BigDecimal v = getVarianceBigDecimal();
		return v == null ? 0.0f : v.floatValue();
	}
	
	/**
	 * Returns the variance. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The variance
	 */
	public BigDecimal getVarianceBigDecimal() {
		// The mean is taken over the same outcomes as the squared deviations below.
		BigDecimal averageBD = BigDecimal.ZERO;
		List<BigDecimal> scores = new ArrayList<BigDecimal>();
		BigDecimal xMeanBD = null;
		BigDecimal sumXMeanSquareBD = BigDecimal.ZERO;
		BigDecimal outcomeCountBD = BigDecimal.ZERO;
		Outcome[] outcomes = _outcomeDefinition.getOutcomes(true);
        List<Outcome> outcomesList = Arrays.asList(outcomes);
        Iterator<Outcome> i = outcomesList.iterator();
        if (!_outcomeDefinition.isCalculated()) {
        	i = new FilterIterator<Outcome>(outcomesList.iterator(), 
        		new IsOutcomeLastAttemptStatusCompleteFilter(true));
        }
	    while(i.hasNext()) {
	    	Outcome outcome = i.next();
	    	// Ignore-unscored here tests for a null raw score, whereas the average tests for an
	    	// empty grade, so the two counts can differ.
	    	if(_outcomeDefinition.isIgnoreUnscoredAttempts() && outcome.getScoreBigDecimal(false) == null) {
	    		continue;
	    	}
		    BigDecimal score = outcome.getScoreBigDecimal();
		    scores.add(score);
		    averageBD = averageBD.add(score);
		    outcomeCountBD = outcomeCountBD.add(BigDecimal.ONE);
	    }
	    if(!scores.isEmpty()) {
	    	averageBD = averageBD.divide(outcomeCountBD, 15, GradeFormat.ROUNDING_MODE);
	    }
	    for(BigDecimal score : scores) {
		    xMeanBD = score.subtract(averageBD);
		    sumXMeanSquareBD = sumXMeanSquareBD.add(xMeanBD.multiply(xMeanBD));
	    }
	    BigDecimal varianceBD = BigDecimal.ZERO;
		if(outcomeCountBD != null && BigDecimal.ZERO.compareTo(outcomeCountBD) < 0 && sumXMeanSquareBD != null) {
			// Divides by n, the population variance; for scores 2 and 4 with mean 3 the result is
			// (1 + 1) / 2 = 1.
			varianceBD = sumXMeanSquareBD.divide(outcomeCountBD, 
					15, GradeFormat.ROUNDING_MODE);
		}
		if(varianceBD != null) {
			return varianceBD;
		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * Returns the variance formatted for display. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The variance as a string
	 */
	public String getVarianceAsString() {
		return GradeFormat.formatPointsForDisplay(getVarianceBigDecimal());
	}
	
	/**
	 * Converts the standard deviation to a float. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The standard deviation
	 * 
	 * @deprecated Use getStandardDeviationBigDecimal method instead.
	 */
	@Deprecated
	public float getStandardDeviation() {
		BigDecimal sd = getStandardDeviationBigDecimal();
		return sd == null ? 0.0f : sd.floatValue();
	}
	
	/**
	 * Returns the standard deviation. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The standard deviation
	 */
	public BigDecimal getStandardDeviationBigDecimal() {
		// Goes through double and then float, so the result keeps only float precision; a NaN from
		// the square root becomes 0.
		BigDecimal bd = BigDecimal.valueOf(Math.sqrt((getVarianceBigDecimal()).doubleValue()));
		float stdDev = bd.floatValue();
		if(!Float.isNaN(stdDev)) {
			return BigDecimal.valueOf(stdDev);
		}
		return BigDecimal.ZERO; //rather than return null
	}
	
	/**
	 * Returns the standard deviation formatted for display. If the column
	 * is not calculated, only points from completed users will be counted.
	 * 
	 * @return The standard deviation as a string
	 */
	public String getStandardDeviationAsString() {
		return GradeFormat.formatPointsForDisplay(getStandardDeviationBigDecimal());
	}
	
	/**
	 * This score is in points instead of percent (points * weight).
	 * 
	 * @return The weighted points
	 * 
	 * @deprecated Use getWeightedPointsBigDecimal method instead.
	 */
	@Deprecated
	public float getWeightedPoints() {
		return getWeightedPointsBigDecimal().floatValue();
	}
	
	/**
	 * Returns the weighted points.
	 * 
	 * @return The weighted points
	 */
	public BigDecimal getWeightedPointsBigDecimal() {
		// Always zero regardless of the outcomes.
		return BigDecimal.ZERO;
	}
}
