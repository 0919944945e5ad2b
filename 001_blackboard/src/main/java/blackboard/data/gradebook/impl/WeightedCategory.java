/*
 * Holds a category id and a weight per outcome definition, which default to 0 and zero. The
 * deprecated float setter and getter convert to and from BigDecimal, and the float getter returns
 * 0.0f when the stored weight is null.
 */
package blackboard.data.gradebook.impl;

import java.math.BigDecimal;

public class WeightedCategory {
	private int categoryId = 0;
	private BigDecimal weightPerOutcomeDefinition = BigDecimal.ZERO;
	
	public void setCategoryId(int id) {
		this.categoryId = id;
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	@Deprecated
	public void setWeightPerOutcomeDefinition(float weight) {
		setWeightPerOutcomeDefinition(BigDecimal.valueOf(weight));
	}
	
	/**
	 * A null weight is stored as given, with no check.
	 */
	public void setWeightPerOutcomeDefinition(BigDecimal weight) {
		this.weightPerOutcomeDefinition = weight;
	}
	
	/**
	 * @deprecated Use getWeightPerOutcomeDefinitionBigDecimal method instead.
	 */
	@Deprecated
	public float getWeightPerOutcomeDefinition() {
		BigDecimal wpod = getWeightPerOutcomeDefinitionBigDecimal();
		return wpod == null ? 0.0f : wpod.floatValue();
	}
	
	public BigDecimal getWeightPerOutcomeDefinitionBigDecimal() {
		return weightPerOutcomeDefinition;
	}
}
