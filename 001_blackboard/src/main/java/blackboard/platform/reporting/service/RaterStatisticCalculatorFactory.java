package blackboard.platform.reporting.service;

import blackboard.platform.reporting.service.impl.KrippendorffsAlphaCalculator;

/**
 * Finds a rater statistic by name.
 */
public final class RaterStatisticCalculatorFactory
{
  private RaterStatisticCalculatorFactory()
  {
  }

  /**
   * @param name the statistic's name: KrippendorffsAlpha
   * @throws IllegalArgumentException for any other name
   */
  public static RaterStatisticCalculator getInstance( String name )
  {
    // The name must match exactly, case included; a null name also ends in the exception. Each
    // call gives a new calculator.
    if ( "KrippendorffsAlpha".equals( name ) )
    {
      return new KrippendorffsAlphaCalculator();
    }
    throw new IllegalArgumentException( "Unknown rater statistic: " + name );
  }
}
