package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * A generic scale which defines the basic shape of a scale.
 * <p>
 * In addition to {@link OutcomeDefinition} values being stored as persistent
 * {@link OutcomeDefinition} data, derived values are calculated on the fly.
 * These derived values include both raw score views and scaled views.
 * <p>
 * Methods on this interface provide access to information about a scale.
 * 
 * 
 * @see IOutcomeDefinitionScale
 * 
 * 
 */
@Deprecated
public abstract class OutcomeDefinitionGenericScale extends BbObject
    implements IOutcomeDefinitionScale
{
  /**
   * ID for Java serialization.
   */
  private static final long serialVersionUID = 2749985001574441607L;

  /**
   * Upper bound for gpa/four-point scale.
   */
  public static final float SCALED_UPPER_BOUND = 4.0F;

  /**
   * Lower bound for gpa/four-point scale.
   */
  public static final float SCALED_LOWER_BOUND = 0.0F;

  /**
   * Title of the scale.
   * <p>
   * Note, in this case, what is meant by Title is scale type like "GPA",
   * "Numeric", ect.
   */
  protected String _title = null;

  /**
   * Maximum point value possible for the outcome definition, across the
   * translation represented by this scale.
   */
  protected BigDecimal _rawScoreUpperBD = BigDecimal.ZERO;

  /**
   * Minimum point value possible for the outcome definition, across the
   * translation represented by this scale.
   */
  protected BigDecimal _rawScoreLowerBD = BigDecimal.ZERO;

  /**
   * Translator for the scale.
   */
  protected ScoreTranslator _translator = null;

  /**
   * Returns the data type of this scale.
   */
  public abstract DataType getDataType();

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle()
  {
    return _title;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTitle(final String title)
  {
    _title = title;
  }

  /**
   * {@inheritDoc}
   * @deprecated Use {@link #getRawScoreUpperBoundBigDecimal()} 
   */
  @Deprecated
  @Override
  public float getRawScoreUpperBound()
  {
    BigDecimal rsub = getRawScoreUpperBoundBigDecimal();
    // A null bound reads as 0 here; the float result may round the BigDecimal bound.
    return rsub == null ? 0 : rsub.floatValue();
  }

  /**
   * Returns the upper bound for raw scores in this scale.
   *
   * @return raw score upper bound
   */
  public BigDecimal getRawScoreUpperBoundBigDecimal()
  {
    return _rawScoreUpperBD;
  }

  /**
   * {@inheritDoc}
   * @deprecated use {@link #setRawScoreUpperBound(BigDecimal)}
   */
  @Deprecated
  @Override
  public void setRawScoreUpperBound(final float upperBound)
  {
    // The float is widened to double before conversion, so 0.1f becomes 0.10000000149011612.
    setRawScoreUpperBound(BigDecimal.valueOf(upperBound));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRawScoreUpperBound(final BigDecimal upperBoundBD)
  {
    _rawScoreUpperBD = upperBoundBD;
  }

  /**
   * {@inheritDoc}
   * @deprecated Use {@link #getRawScoreLowerBoundBigDecimal()}
   */
  @Deprecated
  @Override
  public float getRawScoreLowerBound()
  {
    BigDecimal rslb = getRawScoreLowerBoundBigDecimal();
    return rslb == null ? 0 : rslb.floatValue();
  }

  /**
   * Returns the lower bound for raw scores in this scale.
   * 
   * @return raw score lower bound
   */
  public BigDecimal getRawScoreLowerBoundBigDecimal()
  {
    return _rawScoreLowerBD;
  }

  /**
   * {@inheritDoc}
   * @deprecated Use {@link #setRawScoreLowerBound(BigDecimal)}
   */
  @Override
  @Deprecated
  public void setRawScoreLowerBound(final float lowerBound)
  {
    setRawScoreLowerBound(BigDecimal.valueOf(lowerBound));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRawScoreLowerBound(final BigDecimal lowerBoundBD)
  {
    _rawScoreLowerBD = lowerBoundBD;
  }

  /**
   * {@inheritDoc}
   * @deprecated Use {@link #getScaledScoreBigDecimal(BigDecimal)}
   */
  @Override
  @Deprecated
  public abstract float getScaledScore(float score);

  /**
   * Returns scaled score converted from a raw score value.
   * 
   * @param score
   *          score to translate
   * @return score converted from a raw score value
   */
  @Override
  public abstract BigDecimal getScaledScoreBigDecimal(BigDecimal score);

  /**
   * {@inheritDoc}
   * @deprecated use {@link #getViewString(BigDecimal)}
   */
  @Override
  @Deprecated
  public String getViewString(final float score)
  {
    return getViewString(BigDecimal.valueOf(score));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getViewString(BigDecimal scoreBD)
  {
    // A value already inside the scaled range is displayed unchanged; anything else is treated as
    // raw and translated first. The base validateScaledScore accepts everything, so only
    // subclasses that restrict the range ever trigger this conversion.
    if (!validateScaledScore(scoreBD))
    {
      scoreBD = getScaledScoreBigDecimal(scoreBD);
    }

    // _translator has to be assigned by the subclass constructor before any view string is
    // requested.
    return _translator.raw2display(scoreBD);
  }
  
  
  /**
   * {@inheritDoc}
   * @deprecated Use {@link #validateRawScore(BigDecimal)} 
   */
  @Override
  @Deprecated
  public boolean validateRawScore(final float score)
  {
    return validateRawScore(BigDecimal.valueOf(score));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean validateRawScore(BigDecimal scoreBD)
  {
    BigDecimal rawScoreLowerBound = getRawScoreLowerBoundBigDecimal();
    BigDecimal rawScoreUpperBound = getRawScoreUpperBoundBigDecimal();

    // Both bounds are inclusive. A null score or null bound yields false instead of throwing.
    // compareTo ignores scale, so with bounds 0..100, "100.00" is valid and 100.01 is not.
    return scoreBD != null
        && rawScoreLowerBound != null && scoreBD.compareTo(rawScoreLowerBound) >= 0 
        && rawScoreUpperBound != null && scoreBD.compareTo(rawScoreUpperBound) <= 0;
  }

  /**
   * Verifies scaled score.
   * 
   * @param scoreBD
   *          score to validate
   * @return true if specified scaled score is valid
   */
  public boolean validateScaledScore(BigDecimal scoreBD)
  {
    // assume all scaled scores are valid
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean validateScoreView(String scoreView)
  {
    boolean result = false;
    try
    {
      // new BigDecimal(String) ignores locale: "1,5", "" or " 7" throw NumberFormatException and
      // give false. A null view throws NullPointerException, which this catch does not handle.
      result = validateRawScore(new BigDecimal(scoreView));
    }
    catch (NumberFormatException e)
    {
      // not a number, so not a valid score
    }
    
    return result;
  }
}
