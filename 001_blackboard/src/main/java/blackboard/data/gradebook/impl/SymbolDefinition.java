package blackboard.data.gradebook.impl;

import blackboard.util.GradeFormat;

import java.math.BigDecimal;

public class SymbolDefinition {

	private String _symbol = null;
	/**
	 * These defaults make a symbol with no bounds set match any score in roughly plus or minus
	 * 99,999,999.
	 */
	private BigDecimal _lowerBound = BigDecimal.valueOf(-9.9999999E07); //inclusive
	private BigDecimal _upperBound = BigDecimal.valueOf(9.9999999E07); //inclusive
	private BigDecimal _absoluteTranslation = null;
	
	protected SymbolDefinition() {
		//do nothing
	}
	
	/**
	 * Determines if the score is within the lower and upper bounds, inclusive.
	 * 
	 * @param rawScore the score to compare to bounds
	 * @return true if score is within the bounds, false if not.
	 * 
	 * @deprecated Use inRange with BigDecimal parameter.
	 */
	@Deprecated
	public boolean inRange(float rawScore) {
		return inRange(BigDecimal.valueOf(rawScore));
	}
	
	/**
	 * Determines if the score is within the lower and upper bounds, inclusive.
	 * 
	 * @param rawScore the score to compare to bounds
	 * @return true if score is within the bounds, false if not.
	 */	
	public boolean inRange(BigDecimal rawScore) {
		// A null score or a null bound is treated as out of range rather than throwing.
		if (rawScore != null && _lowerBound != null && _upperBound != null &&
				rawScore.compareTo(_lowerBound) >= 0 && rawScore.compareTo(_upperBound) <= 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return the symbol for the particular set of lower and upper bounds.  For example,
	 * a symbol of "B" will be returned for 80-89%.
	 * 
	 * @return Returns the symbol string.
	 */
	public String getSymbol() {
		return _symbol;
	}
	
	/**
	 * Sets the symbol for this symbol definition. This is de facto using the bogus lower and
	 * upper bounds as no bounds are given.
	 * 
	 * @param symbol
	 */
	public void setSymbol(String symbol) {
		// Leaves the bounds unchanged; on a fresh object they are still the wide defaults.
		_symbol = symbol;
	}
	
	@Deprecated
	public void setSymbol(String symbol, float lowerBound, float upperBound) {
		setSymbol(symbol, BigDecimal.valueOf(lowerBound), BigDecimal.valueOf(upperBound));
	}
	
	/**
	 * Sets the symbol, lower bound, and upper bound of this symbol definition.
	 * 
	 * @param symbol
	 * @param lowerBound
	 * @param upperBound
	 */
	public void setSymbol(String symbol, BigDecimal lowerBound, BigDecimal upperBound) {
		_symbol = symbol;
		// A null bound is accepted, and such a symbol then never matches in inRange.
		_lowerBound = lowerBound;
		// Leaves any cached absolute translation unchanged, so the getter can return a midpoint of
		// the old bounds.
		_upperBound = upperBound;
	}
	
	@Deprecated
	public void setSymbol(String symbol, float lowerBound, float upperBound, float absoluteTranslation) {
		setSymbol(symbol, BigDecimal.valueOf(lowerBound), BigDecimal.valueOf(upperBound),
				BigDecimal.valueOf(absoluteTranslation));
	}
	
	/**
	 * Sets the symbol, lower bound, upper bound, and absolute translation of this symbol definition.
	 * 
	 * @param symbol
	 * @param lowerBound
	 * @param upperBound
	 * @param absoluteTranslation
	 */
	public void setSymbol(String symbol, BigDecimal lowerBound, BigDecimal upperBound,
			BigDecimal absoluteTranslation) {
		_symbol = symbol;
		_lowerBound = lowerBound;
		_upperBound = upperBound;
		_absoluteTranslation = absoluteTranslation;
	}
	
	/**
	 * The lower bound (inclusive) of the symbol's legal score range.  The score
	 * range should be the same as the raw data.
	 * 
	 * @return The lower bound.
	 * 
	 * @deprecated Use getLowerBoundBigDecimal method.
	 */
	@Deprecated
	public float getLowerBound() {
		BigDecimal lb = getLowerBoundBigDecimal();
		return lb == null ? 0.0f : lb.floatValue();
	}
	
	/**
	 * The lower bound (inclusive) of the symbol's legal score range.  The score
	 * range should be the same as the raw data.
	 * 
	 * @return The lower bound.
	 */
	public BigDecimal getLowerBoundBigDecimal() {
		return _lowerBound;
	}
	
	/**
	 * Sets the lower bound of this symbol
	 * 
	 * @param lowerBound The lower bound to set
	 * 
	 * @deprecated Use setLowerBound method with BigDecimal parameter instead.
	 */
	@Deprecated
	public void setLowerBound(float lowerBound) {
		setLowerBound(BigDecimal.valueOf(lowerBound));
	}
	
	/**
	 * Sets the lower bound of this symbol
	 * 
	 * @param lowerBound The lower bound to set
	 */
	public void setLowerBound(BigDecimal lowerBound) {
		_lowerBound = lowerBound;
	}
	
	/**
	 * The upper bound (inclusive) of the symbol's legal score range.  The score
	 * range should be the same as the raw data.
	 * 
	 * @return The upper bound.
	 * 
	 * @deprecated Use getUpperBoundBigDecimal method instead.
	 */
	@Deprecated
	public float getUpperBound() {
		BigDecimal ub = getUpperBoundBigDecimal();
		return ub == null ? 0.0f : ub.floatValue();
	}
	
	/**
	 * The upper bound (inclusive) of the symbol's legal score range.  The score
	 * range should be the same as the raw data.
	 * 
	 * @return The upper bound.
	 */
	public BigDecimal getUpperBoundBigDecimal() {
		return _upperBound;
	}
	
	/**
	 * Sets the upper bound of this symbol
	 * 
	 * @param upperBound The upper bound to set.  This is inclusive.
	 * 
	 * @deprecated Use setUpperBound method with BigDecimal parameter.
	 */
	@Deprecated
	public void setUpperBound(float upperBound) {
		setUpperBound(BigDecimal.valueOf(upperBound));
	}
	
	/**
	 * Sets the upper bound of this symbol
	 * 
	 * @param upperBound The upper bound to set.  This is inclusive.
	 */
	public void setUpperBound(BigDecimal upperBound) {
		_upperBound = upperBound;
	}
	
	/**
	 * The absolute translation of this symbol is the midpoint of the range
	 * between the lower and upper bounds.
	 * 
	 * @return The absolute translation of this symbol.
	 * 
	 * @deprecated Use getAbsoluteTranslationBigDecimal method instead.
	 */
	@Deprecated
	public float getAbsoluteTranslation() {
		BigDecimal at = getAbsoluteTranslationBigDecimal();
		return at == null ? 0.0f : at.floatValue();
	}
	
	/**
	 * The absolute translation of this symbol is the midpoint of the range
	 * between the lower and upper bounds.
	 * 
	 * @return The absolute translation of this symbol.
	 */
	public BigDecimal getAbsoluteTranslationBigDecimal() {
		// Computed lazily and cached; later bound changes do not refresh it unless
		// calculateAbsoluteTranslation is called.
		if (_absoluteTranslation == null) {
			calculateAbsoluteTranslation();
		}
			
		return _absoluteTranslation;
	}
	
	/**
	 * Sets the absolute translation of this symbol
	 * 
	 * @param absoluteTranslation the translation to set
	 * 
	 * @deprecated Use setAbsoluteTranslation method with BigDecimal parameter instead.
	 */
	@Deprecated
	public void setAbsoluteTranslation(float absoluteTranslation) {
		setAbsoluteTranslation(BigDecimal.valueOf(absoluteTranslation));
	}
	
	/**
	 * Sets the absolute translation of this symbol
	 * 
	 * @param absoluteTranslation the translation to set
	 */
	public void setAbsoluteTranslation(BigDecimal absoluteTranslation) {
		_absoluteTranslation = absoluteTranslation;
	}
	
	/**
	 * Calculates the absolute translation of this symbol (midpoint of range)
	 */
	public void calculateAbsoluteTranslation() {
		// Midpoint of the inclusive bounds; 80 and 89 give 84.5. A null bound throws
		// NullPointerException.
		_absoluteTranslation = _lowerBound.add(_upperBound).
			divide(BigDecimal.valueOf(2.0), 
					15, GradeFormat.ROUNDING_MODE);
	}
}
