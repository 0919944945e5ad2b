package blackboard.data.gradebook.impl;

import blackboard.util.GradeFormat;

import java.math.BigDecimal;

/**
 * Primarily used by <code>FormulaTranslator</code>. Implementation takes a String Equation
 * and performs the equation against each score.
 * <p>
 * A constructor taking a String equation and a raw score upper bound value is available.
 *</p>
 */
public class GradeStatEquation
{
  /**
   * Replaced by the constructor argument, which may be null.
   */
  private BigDecimal _rawUpperBoundBD = BigDecimal.ZERO;
  private boolean _doDefaultCalc = false;
  /**
   * Starts at -1 and is kept between calls, so a calculation that does not assign it returns the
   * previous result.
   */
  private BigDecimal _result = BigDecimal.valueOf(-1.0);

  /**
   * @deprecated use {@link #GradeStatEquation(String, BigDecimal)}
   * @param equationStr
   * @param rawUpperBound
   */
  @Deprecated
  public GradeStatEquation(String equationStr, float rawUpperBound)
  {
    this(equationStr, BigDecimal.valueOf(rawUpperBound));
  }

  /**
   * Constructor
   * 
   * @param equationStr
   * @param rawUpperBound
   */
  public GradeStatEquation(String equationStr, BigDecimal rawUpperBound)
  {
    //this class can be used with no equation at all.
    //do default calculation if the equationStr is null or zero-length string (which is analogous to null basically)
    _doDefaultCalc = (equationStr == null || equationStr.length() == 0);

    //assign the raw upper bound
    _rawUpperBoundBD = rawUpperBound;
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
   * @param scoreBD - The score to evaluate the equation against
   * @return BigDecimal
   */
  public BigDecimal getScaledScoreBigDecimal(BigDecimal scoreBD)
  {
    // The choice between default and custom calculation is fixed at construction.
    if (_doDefaultCalc)
    {
      doDefaultCalc(scoreBD);
    }
    else
    {
      doCustomCalc(scoreBD);
    }

    return _result;
  }

  /**
   * Performs the default score calculation which is simply (score / upperBound).
   * 
   * @param rawScore
   * @deprecated use {@link #doDefaultCalc(BigDecimal)}
   */
  @Deprecated
  protected void doDefaultCalc(float rawScore)
  {
    doDefaultCalc(BigDecimal.valueOf(rawScore));
  }

  /**
   * Performs the default score calculation which is simply (score / upperBound).
   * 
   * @param rawScoreBD
   */
  protected void doDefaultCalc(BigDecimal rawScoreBD)
  {
    // A null, zero or negative bound skips the division and leaves _result untouched: -1 on first
    // use, otherwise the last result. A score of 45 with bound 60 gives 0.750000000000000.
    if (_rawUpperBoundBD != null && _rawUpperBoundBD.compareTo(BigDecimal.ZERO) > 0)
    {
      _result = rawScoreBD.divide(_rawUpperBoundBD, 15, GradeFormat.ROUNDING_MODE);
    }
  }

  /**
   * Performs the equation's score calculation
   * 
   * @deprecated use {@link #doCustomCalc(BigDecimal)}
   */
  @Deprecated
  protected void doCustomCalc(float score)
  {
  }

  /**
   * Performs the equation's score calculation
   */
  protected void doCustomCalc(BigDecimal scoreBD)
  {
  }
}
