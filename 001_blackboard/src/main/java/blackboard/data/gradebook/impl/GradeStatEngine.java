package blackboard.data.gradebook.impl;

import java.math.BigDecimal;

/**
 * Evaluates scores against a single <code>GradeStatEquation</code>.
 */
public class GradeStatEngine
{
  /**
   * One equation is reused for every score, so a batch evaluation builds it only once.
   */
  private GradeStatEquation _equation = null;

  /**
   * @deprecated use {@link #GradeStatEngine(String, BigDecimal)}
   * @param equationStr
   * @param rawUpperBound
   */
  @Deprecated
  public GradeStatEngine(String equationStr, float rawUpperBound)
  {
    this(equationStr, BigDecimal.valueOf(rawUpperBound));
  }

  /**
   * Constructor. Calls <code>GradeStatEquation(String, BigDecimal)</code>
   * 
   * @param equationStr
   * @param rawUpperBoundBD
   */
  public GradeStatEngine(String equationStr, BigDecimal rawUpperBoundBD)
  {
    // Null or empty equationStr selects the default score / upper-bound calculation.
    _equation = new GradeStatEquation(equationStr, rawUpperBoundBD);
  }

  /**
   * @param score
   * @return
   * @deprecated use {@link #getScaledScoreBigDecimal(BigDecimal)}
   */
  @Deprecated
  public float getScaledScore(float score)
  {
    BigDecimal ss = getScaledScoreBigDecimal(BigDecimal.valueOf(score));
    return ss == null ? 0.0f : ss.floatValue();
  }

  /**
   * Performs the equation calculation with the given score and returns the result.
   * Use this method to evaluate a set of scores against the same equation. Constructing
   * a new <code>GradeStatEquation</code> instance for each score is not efficient.
   * 
   * @param score - The score to evaluate the equation against
   * @return BigDecimal
   */
  public BigDecimal getScaledScoreBigDecimal(BigDecimal score)
  {
    // Returns the equation's shared result object, which may still hold the value from an earlier
    // call.
    return _equation.getScaledScoreBigDecimal(score);
  }
}
