package blackboard.data.content.avlrule;

import java.math.BigDecimal;

/**
 * Met when the user's grade in a grade center column lies between a minimum and a maximum,
 * given as scores or, for GRADE_RANGE_PERCENT, as percentages.
 */
public class GradeRangeCriteria extends GradeCompletedCriteria
{
  private static final long serialVersionUID = 366699601360666464L;

  public GradeRangeCriteria()
  {
    _bbAttributes.setBigDecimal( "MinScoreBigDecimal", null );
    _bbAttributes.setBigDecimal( "MaxScoreBigDecimal", null );
    // Replaces the GRADE_COMPLETED type that the superclass constructor has just set.
    setRuleType( RuleType.GRADE_RANGE );
  }

  public BigDecimal getMinScoreBigDecimal()
  {
    return _bbAttributes.getBigDecimal( "MinScoreBigDecimal" );
  }

  public void setMinScoreBigDecimal( BigDecimal minScoreBigDecimal )
  {
    _bbAttributes.setBigDecimal( "MinScoreBigDecimal", minScoreBigDecimal );
  }

  public BigDecimal getMaxScoreBigDecimal()
  {
    return _bbAttributes.getBigDecimal( "MaxScoreBigDecimal" );
  }

  public void setMaxScoreBigDecimal( BigDecimal maxScoreBigDecimal )
  {
    _bbAttributes.setBigDecimal( "MaxScoreBigDecimal", maxScoreBigDecimal );
  }

  /**
   * Aliases of the BigDecimal setters that write the same keys.
   */
  public void setMinScore( BigDecimal minScore )
  {
    setMinScoreBigDecimal( minScore );
  }

  public void setMaxScore( BigDecimal maxScore )
  {
    setMaxScoreBigDecimal( maxScore );
  }

  /**
   * Returns whether the bounds are percentages of the column's points.
   */
  public boolean isPercentRange()
  {
    // The percent flag is not stored apart from the rule type. setPercentRange switches the type
    // between GRADE_RANGE and GRADE_RANGE_PERCENT, and setRuleType changes the flag too.
    return getRuleType() == RuleType.GRADE_RANGE_PERCENT;
  }

  public void setPercentRange( boolean percentRange )
  {
    setRuleType( percentRange ? RuleType.GRADE_RANGE_PERCENT : RuleType.GRADE_RANGE );
  }
}
