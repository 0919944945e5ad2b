package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;
import blackboard.util.GradeFormat;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;

@Deprecated
public class PercentageTranslator extends FormulaTranslator {
	
	private static final long serialVersionUID = 5612629442260207998L;

	/**
	 * The DataType is built from FormulaTranslator.class, not this class, and getDataType returns
	 * it.
	 */
	public static final DataType DATA_TYPE = new DataType(FormulaTranslator.class);
	
	protected OutcomeDefinition _outcomeDefinition = null;
	
	public PercentageTranslator() {
		//do nothing.
	}
	
	public PercentageTranslator(OutcomeDefinition outcomeDefinition) {
		// Passes a null equation string to the two-argument constructor.
		this(null, outcomeDefinition);
	}

	public PercentageTranslator(String equationStr, OutcomeDefinition outcomeDefinition) {
		// The possible points are read once for the superclass here, and read again from the
		// definition on every conversion below.
		super(equationStr, outcomeDefinition.getPossibleBigDecimal());
		_outcomeDefinition = outcomeDefinition;
	}
	
	/**
	 * Takes the raw score and returns the displayed score.  In many cases, these will be the same
	 * score.  In other cases, however, the displayed score may be an internal representation of the
	 * true score.  For example, passing/failing scores will internally be represented as a number,
	 * but the display score (and the number that is entered by the administrator) will be Pass or
	 * Fail.
	 * 
	 * @param rawScore the raw score
	 * @return the displayed score
	 * 
	 * @deprecated Use raw2display with BigDecimal parameter instead.	 
	 */
	@Override
	@Deprecated
	public String raw2display(float rawScore) {
		return raw2display(BigDecimal.valueOf(rawScore));
	}
	
	/**
	 * Takes the raw score and returns the displayed score.  In many cases, these will be the same
	 * score.  In other cases, however, the displayed score may be an internal representation of the
	 * true score.  For example, passing/failing scores will internally be represented as a number,
	 * but the display score (and the number that is entered by the administrator) will be Pass or
	 * Fail.
	 * 
	 * @param rawScoreBD the raw score
	 * @return the displayed score
	 */
	@Override
	public String raw2display(BigDecimal rawScoreBD) {
		// Uses the default locale, so both the separators and the parsing below follow that
		// locale.
		NumberFormat f = NumberFormat.getInstance();
		f.setMaximumFractionDigits(2);
		// Raw score as a percentage of possible; 45 of 60 gives 75. A zero possible throws
		// ArithmeticException.
		BigDecimal percentageBD = rawScoreBD.divide(_outcomeDefinition.getPossibleBigDecimal(),
				15, GradeFormat.ROUNDING_MODE).multiply(GradeFormat.ONE_HUNDRED);
		return f.format(percentageBD);
	}
	
	/**
	 * Takes the display score and returns the raw score.  In many cases, these will be the same
	 * score.  In other cases, however, the displayed score may be an internal representation of the
	 * true score.  For example, passing/failing scores will internally be represented as a number,
	 * but the display score (and the number that is entered by the administrator) will be Pass or
	 * Fail.
	 *  
	 * @param displayScore The displayed score (as entered by the instructor)
	 * @return The raw score
	 * 
	 * @deprecated Use display2rawBigDecimal method instead.
	 */
	@Override
	@Deprecated
	public float display2raw(String displayScore) {
		BigDecimal raw = display2rawBigDecimal(displayScore);
		return raw == null ? 0.0f : raw.floatValue();
	}
	
	/**
	 * Takes the display score and returns the raw score.  In many cases, these will be the same
	 * score.  In other cases, however, the displayed score may be an internal representation of the
	 * true score.  For example, passing/failing scores will internally be represented as a number,
	 * but the display score (and the number that is entered by the administrator) will be Pass or
	 * Fail.
	 *  
	 * @param displayScore The displayed score (as entered by the instructor)
	 * @return The raw score
	 */
	@Override
	public BigDecimal display2rawBigDecimal(String displayScore) {
		NumberFormat f = NumberFormat.getInstance();
		try
  		{
  			// Parses only the leading number, so "80%" reads as 80; text with no leading number
  			// raises ParseException.
  			Number n = f.parse(displayScore);
  			// Passing through double can add binary rounding before the exact BigDecimal
  			// arithmetic.
  			BigDecimal leftValue = BigDecimal.valueOf(n.doubleValue());
  			// Inverse of raw2display: 75 percent of 60 possible gives 45.
  			return leftValue.multiply(
  					_outcomeDefinition.getPossibleBigDecimal()).divide(
  	  						GradeFormat.ONE_HUNDRED, 15, GradeFormat.ROUNDING_MODE);
  		} catch(ParseException e) {
  			// Unparseable input yields null, which the deprecated display2raw turns into 0.
  			return null;
  		}
	}

	/**
	 * get the scaled score equivalent to the raw score.  The scaled score is the score as a percentage of the 
	 * denominator score. For example, if a quiz scores 70 and the denominator is 100, the scaled score would 
	 * be .70. If the score were 700 and the denominator were 1000, the scaled score would be .70. Denominator 
	 * scores are in points not percent.
	 * 
	 * @param rawScore the raw score
	 * @return the scaled score
	 * 
	 * @deprecated Use getScaledScoreBigDecimal method instead.
	 */
	@Override
	@Deprecated
	public float getScaledScore(float rawScore) {
		BigDecimal ss = getScaledScoreBigDecimal(BigDecimal.valueOf(rawScore));
		return ss == null ? 0.0f : ss.floatValue();
	}
	
	/**
	 * get the scaled score equivalent to the raw score.  The scaled score is the score as a percentage of the 
	 * denominator score. For example, if a quiz scores 70 and the denominator is 100, the scaled score would 
	 * be .70. If the score were 700 and the denominator were 1000, the scaled score would be .70. Denominator 
	 * scores are in points not percent.
	 * 
	 * @param rawScoreBD the raw score
	 * @return the scaled score
	 */
	@Override
	public BigDecimal getScaledScoreBigDecimal(BigDecimal rawScoreBD) {
		// The superclass result is divided by 100 once more here.
		BigDecimal resultBD = super.getScaledScoreBigDecimal(rawScoreBD);
		//scaled score is shifted two places to the left
		return resultBD.divide(GradeFormat.ONE_HUNDRED, 
				15, GradeFormat.ROUNDING_MODE);
	}
	
	/**
	 * get the DataType describing this class.
	 * 
	 * @return the DataType describing this class.
	 */
	@Override
	public DataType getDataType() {
		return DATA_TYPE;
	}
}
