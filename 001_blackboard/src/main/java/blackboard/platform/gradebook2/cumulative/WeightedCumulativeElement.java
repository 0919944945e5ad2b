/*
 * Pairs a CumulativeGrading element with a BigDecimal weight, both fixed at construction; the
 * deprecated double getter reports a null weight as 0.0.
 */
package blackboard.platform.gradebook2.cumulative;

import java.math.BigDecimal;

public class WeightedCumulativeElement
{
  private final CumulativeGrading _element;
  private final BigDecimal _weight;

  public WeightedCumulativeElement(CumulativeGrading element, BigDecimal weight)
  {
    this._weight = weight;
    _element = element;
  }

  public CumulativeGrading getCumulativeGrading()
  {
    return _element;
  }

  @Deprecated
  public double getWeight()
  {
    return _weight == null ? 0.0 : _weight.doubleValue();
  }
  public BigDecimal getWeightBigDecimal()
  {
    return _weight;
  }}
