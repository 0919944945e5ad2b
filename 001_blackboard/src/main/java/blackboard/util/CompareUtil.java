package blackboard.util;

import java.math.BigDecimal;

/**
 * Null-safe comparisons of values.
 */
public final class CompareUtil
{
  private CompareUtil()
  {
  }

  /**
   * @return true if both are null or both are equal
   */
  public static boolean isEqual(Object o1, Object o2)
  {
    // The same reference, including both null, is equal without calling equals.
    if (o1 == o2)
    {
      return true;
    }
    if (o1 == null || o2 == null)
    {
      return false;
    }
    return o1.equals(o2);
  }

  /**
   * Compares numbers by value, so that 1.0 and 1.00 are equal.
   *
   * @return true if both are null or both have the same value
   */
  public static boolean isEqual(BigDecimal b1, BigDecimal b2)
  {
    // This overload is chosen only when both arguments are statically BigDecimal. BigDecimals
    // passed as Object go to the version above.
    if (b1 == b2)
    {
      return true;
    }
    if (b1 == null || b2 == null)
    {
      return false;
    }
    // compareTo ignores scale where BigDecimal.equals does not: 1.0 and 1.00 are equal here.
    return b1.compareTo(b2) == 0;
  }
}
