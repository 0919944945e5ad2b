package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * <b>This data type is deprecated.</b>
 *  
 * OutcomeDefinitionScale implementation for the Gpa, or "fourPoint" scale.
 * 
 * 
 * @see FourPointGpaTranslator
 * @see IOutcomeDefinitionScale
 * 
 * 
 */
@Deprecated
public class OutcomeDefinitionGpaScale extends OutcomeDefinitionGenericScale
{
  /**
   * ID for Java serialization.
   */
  private static final long serialVersionUID = 8193774205466131450L;

  /**
   * Upper bound for this GPA scale.
   */
  private static final BigDecimal GPA_SCALED_UPPER_BOUND = BigDecimal.valueOf(4);

  /**
   * Lower bound for this GPA scale.
   */
  private static final BigDecimal GPA_SCALED_LOWER_BOUND = BigDecimal.ZERO;

  /**
   * GpaTranslator for this gpa scale instance.
   */
  private FourPointGpaTranslator _gpaTranslator = null;

  /**
   * DataType object.
   */
  private static final DataType SCALE_TYPE = new DataType(
      OutcomeDefinitionGpaScale.class);

  /**
   * Contstructor for a new OutcomeDefinitionGpaScale.
   * 
   * @param definition
   *          An OutcomeDefinition.
   * @param rawUpperBoundBD
   *          BigDecimal upper bound
   * @param rawLowerBoundBD
   *          BigDecimal lower bound
   */
  public OutcomeDefinitionGpaScale(OutcomeDefinition definition, BigDecimal rawUpperBoundBD,
      BigDecimal rawLowerBoundBD)
  {
    //TODO: Have the user not care about what GPA Translator is being used
    _gpaTranslator = new FourPointGpaTranslator(definition);

    //TODO: Use the _gpaTranslator as much as possible (startNum, fraction, etc)
    setRawScoreUpperBound(rawUpperBoundBD);
    // Unlike the percentage and numeric scales, the raw bounds come from the caller and not from
    // the definition's possible points.
    setRawScoreLowerBound(rawLowerBoundBD);
  }

  /**
   * Returns the data type of this scale.
   * 
   * @return the data type of this scale
   */
  public DataType getDataType()
  {
    return SCALE_TYPE;
  }

  /**
   * {@inheritDoc}
   * @deprecated Use {@link #getScaledScoreBigDecimal(BigDecimal)} 
   */
  @Override
  @Deprecated
  public float getScaledScore(float score)
  {
   // Round trip through BigDecimal; the float input carries its binary approximation into the
   // translator.
   return getScaledScoreBigDecimal(BigDecimal.valueOf(score)).floatValue();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal getScaledScoreBigDecimal(BigDecimal score)
  {
    // Conversion from raw to scaled is left entirely to FourPointGpaTranslator.
    return _gpaTranslator.getScaledScoreBigDecimal(score);
  }
  
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean validateScaledScore(BigDecimal scoreBD)
  {
    // Accepts 0 to 4 inclusive, and null gives false. getViewString therefore displays 3.5 as it
    // is and translates 85 before display.
    return scoreBD != null
        && scoreBD.compareTo(GPA_SCALED_LOWER_BOUND) >= 0
        && scoreBD.compareTo(GPA_SCALED_UPPER_BOUND) <= 0;
  }
}
