package blackboard.platform.reporting.service;

/**
 * A statistic of agreement between raters.
 */
public interface RaterStatisticCalculator
{
  /**
   * @param ratings ratings[i][j] is the 0-based level that rater i gave to question j; a negative
   *          value means rater i did not rate question j
   * @return the statistic
   */
  float calculate( float[][] ratings );
}
