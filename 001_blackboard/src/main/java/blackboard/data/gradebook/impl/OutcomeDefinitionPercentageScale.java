package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * <b>This data type is deprecated.</b>
 *  
 * OutcomeDefinitionScale implementation for the Percentage scale.
 * 
 * 
 * @see PercentageTranslator
 * @see IOutcomeDefinitionScale
 * 
 * 
 */
@Deprecated
public class OutcomeDefinitionPercentageScale extends OutcomeDefinitionGenericScale
{
  /**
   * ID for Java serialization.
   */
  private static final long serialVersionUID = 5968265862919406064L;

  /**
   * DataType object.
   */
  private static final DataType SCALE_TYPE = new DataType(
      OutcomeDefinitionPercentageScale.class);
  
  /**
   * Scaled percentages are fractions from 0 to 1, not 0 to 100. So 0.85 counts as already scaled,
   * while 85 is treated as raw and translated.
   */
  private static final BigDecimal PERCENTAGE_SCALED_UPPER_BOUND = BigDecimal.valueOf(1);
  private static final BigDecimal PERCENTAGE_SCALED_LOWER_BOUND = BigDecimal.ZERO;

  /**
   * Contstructor for a new OutcomeDefinitionPercentageScale.
   * 
   * @param definition
   *          An OutcomeDefinition.
   */
  public OutcomeDefinitionPercentageScale(OutcomeDefinition definition)
  {
    //TODO: Have the user not care about what PercentageTranslator is being used
    _translator = new PercentageTranslator(definition);
    
    //TODO: Use the _translator as much as possible (startNum, fraction, etc)
    setRawScoreUpperBound(definition.getPossibleBigDecimal());
    // The raw range is 0 to the definition's possible points, both inclusive in validateRawScore.
    setRawScoreLowerBound(BigDecimal.ZERO);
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
    return getScaledScoreBigDecimal(BigDecimal.valueOf(score)).floatValue();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public BigDecimal getScaledScoreBigDecimal(BigDecimal scoreBD)
  {
    // Conversion from raw to scaled is left to the PercentageTranslator built in the constructor.
    return _translator.getScaledScoreBigDecimal(scoreBD);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean validateScaledScore(BigDecimal scoreBD)
  {
    // Inclusive 0..1, and null gives false. This is the check getViewString uses to decide whether
    // to translate.
    return scoreBD != null
        && scoreBD.compareTo(PERCENTAGE_SCALED_LOWER_BOUND) >= 0
        && scoreBD.compareTo(PERCENTAGE_SCALED_UPPER_BOUND) <= 0;
  }
}
