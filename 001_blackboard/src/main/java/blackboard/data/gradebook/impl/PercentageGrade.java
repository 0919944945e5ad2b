package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * A grade rendered and scaled on a percentage scale ({@link OutcomeDefinitionPercentageScale}).
 */
public class PercentageGrade extends GenericGrade
{
  /**
   * Built once and returned on every call to getValidScaleType.
   */
  private static final DataType VALID_SCALE_TYPE = new DataType( OutcomeDefinitionPercentageScale.class );

  public PercentageGrade( IOutcomeDefinitionScale scale, BigDecimal scoreBD )
  {
    super( scale, scoreBD );
  }

  /**
   * Converts another grade; the copy keeps its scale only if that is a percentage scale.
   */
  public PercentageGrade( Grade srcGrade )
  {
    super( srcGrade );
  }

  /**
   * The scale type this grade accepts. Changing it changes which source scales the converting
   * constructor keeps.
   */
  @Override
  public DataType getValidScaleType()
  {
    return VALID_SCALE_TYPE;
  }
}
