package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * <b>This data type is deprecated.</b>
 *  
 * OutcomeDefinitionScale implementation for the Numeric scale.
 * 
 * 
 * @see FormulaTranslator
 * @see IOutcomeDefinitionScale
 * 
 * 
 */
@Deprecated
public class OutcomeDefinitionNumericScale extends OutcomeDefinitionGenericScale
{

  /**
   * ID for Java serialization.
   */
  private static final long serialVersionUID = 2941482533435178378L;

  /**
   * DataType object.
   */
  private static final DataType SCALE_TYPE = new DataType(
      OutcomeDefinitionNumericScale.class);

  /**
   * Constuctor for a new OutcomeDefinitionNumericScale.
   * 
   * @param definition
   *          outcome definition to use for score translation
   */
  public OutcomeDefinitionNumericScale(final OutcomeDefinition definition)
  {
    // The raw range is 0 to the definition's possible points, so a 50-point definition accepts raw
    // scores 0..50.
    _translator = new FormulaTranslator(definition);
    // If the possible value is null, validateRawScore rejects every score.
    setRawScoreUpperBound(definition.getPossibleBigDecimal());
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
    // The float is widened to double before conversion, so its binary error reaches the
    // BigDecimal.
    return getScaledScoreBigDecimal(BigDecimal.valueOf(score)).floatValue();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Not officially supported yet.
   */
  @Override
  public BigDecimal getScaledScoreBigDecimal(BigDecimal score)
  {
    throw new RuntimeException(
        "Need to put in a reasonable placeholder .. "
            + "since we aren't currently support storing equations for "
            + "grading-on-a-curve,etc.");
  }

  /**
   * {@inheritDoc}
   * <p>
   * Not officially supported yet.
   */
  @Override
  public boolean validateScaledScore(BigDecimal scoreBD)
  {
    throw new RuntimeException(
        "Need to put in a reasonable placeholder .. "
            + "since we aren't currently support storing equations for "
            + "grading-on-a-curve,etc.");
  }
}
