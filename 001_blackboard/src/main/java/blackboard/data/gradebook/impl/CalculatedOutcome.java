/*
 * An outcome whose possible score lives in its own `_possible` field, not in the attribute store.
 * When the definition ignores unscored attempts, grade text and HTML are rendered from this
 * outcome's own grade, score and possible. Otherwise they defer to `Outcome`.
 */
package blackboard.data.gradebook.impl;

import java.math.BigDecimal;

public class CalculatedOutcome extends Outcome
{
  private static final long serialVersionUID = 3033225637449360174L;

  /**
   * Starts at zero. The setter accepts null, and the float getters then report `0.0F`.
   */
  private BigDecimal _possible;

  public CalculatedOutcome()
  {
    _possible = BigDecimal.ZERO;
  }

  public String getHTMLGrade(OutcomeDefinition outcomeDefinition, OutcomeDefinitionScale scale)
  {
    if (outcomeDefinition.isIgnoreUnscoredAttempts())
    {
      // Passes this outcome's own possible, not the definition's, so the scale measures the score
      // against what was recorded here.
      return scale.getHTMLGradeBigDecimal(getGrade(), getScoreBigDecimal(), getPossibleBigDecimal());
    }

    return super.getHTMLGrade(outcomeDefinition, scale);
  }

  public String getTextGrade(OutcomeDefinition outcomeDefinition, OutcomeDefinitionScale scale)
  {
    if (outcomeDefinition.isIgnoreUnscoredAttempts())
    {
      return scale.getTextGradeBigDecimal(getGrade(), getScoreBigDecimal(), getPossibleBigDecimal());
    }

    return super.getTextGrade(outcomeDefinition, scale);
  }

  @Deprecated
  public float getPossible()
  {
    BigDecimal p = getPossibleBigDecimal();
    return p == null ? 0.0F : p.floatValue();
  }

  public BigDecimal getPossibleBigDecimal()
  {
    return _possible;
  }

  @Deprecated
  public float getPossible(OutcomeDefinition od)
  {
    BigDecimal p = getPossibleBigDecimal();
    return p == null ? 0.0F : p.floatValue();
  }

  public BigDecimal getPossibleBigDecimal(OutcomeDefinition od)
  {
    BigDecimal possibleBD = getPossibleBigDecimal();
    BigDecimal scoreBD = getScoreBigDecimal();

    // Uses the definition's possible only when both values are present and the score exceeds this
    // possible. For example, possible 80 with score 95 returns `od`'s possible, while possible 80
    // with score 80 returns 80.
    if (possibleBD != null && scoreBD != null && possibleBD.compareTo(scoreBD) == -1)
    {
      return od.getPossibleBigDecimal();
    }

    return _possible;
  }

  @Deprecated
  public void setPossible(float possible)
  {
    // Widens through double, so `0.1F` is stored as `0.10000000149011612`.
    setPossible(BigDecimal.valueOf(possible));
  }

  public void setPossible(BigDecimal possibleBigDecimal)
  {
    _possible = possibleBigDecimal;
  }
}
