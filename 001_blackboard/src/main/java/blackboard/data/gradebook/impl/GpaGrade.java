package blackboard.data.gradebook.impl;

import blackboard.persist.DataType;

import java.math.BigDecimal;

/**
 * A grade rendered and scaled on a four point GPA scale ({@link OutcomeDefinitionGpaScale}).
 */
public class GpaGrade extends GenericGrade
{
  private static final DataType VALID_SCALE_TYPE = new DataType( OutcomeDefinitionGpaScale.class );

  public GpaGrade( IOutcomeDefinitionScale scale, BigDecimal scoreBD )
  {
    super( scale, scoreBD );
  }

  /**
   * Converts another grade; the copy keeps its scale only if that is a four point GPA scale.
   */
  public GpaGrade( Grade srcGrade )
  {
    super( srcGrade );
  }

  @Override
  public DataType getValidScaleType()
  {
    return VALID_SCALE_TYPE;
  }
}
