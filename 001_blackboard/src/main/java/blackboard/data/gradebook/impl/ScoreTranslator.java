package blackboard.data.gradebook.impl;

import java.math.BigDecimal;

/**
 * The interface for translating between display scores and the raw scores used internally by Learn. Be sure to
 * consult the Javadoc to understand the difference between these two types.
 */
@Deprecated
public interface ScoreTranslator {
	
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
	@Deprecated
	public String raw2display(float rawScore);
	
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
	public String raw2display(BigDecimal rawScoreBD);
	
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
	@Deprecated
	public float display2raw(String displayScore);
	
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
	public BigDecimal display2rawBigDecimal(String displayScore);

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
	@Deprecated
	public float getScaledScore(float rawScore);
	
	/**
	 * get the scaled score equivalent to the raw score.  The scaled score is the score as a percentage of the 
	 * denominator score. For example, if a quiz scores 70 and the denominator is 100, the scaled score would 
	 * be .70. If the score were 700 and the denominator were 1000, the scaled score would be .70. Denominator 
	 * scores are in points not percent.
	 * 
	 * @param rawScoreBD the raw score
	 * @return the scaled score
	 */
	public BigDecimal getScaledScoreBigDecimal(BigDecimal rawScoreBD);
}
