package blackboard.data.gradebook.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Grade statistics: without an equation the engine scales each raw score of a batch by the raw
 * upper bound; without a usable bound it leaves the result where it was.
 */
class GradeStatEngineTest
{
  @Test
  void scalesScoresByTheUpperBound()
  {
    // With no equation and a bound of 60, 45 scales to 45 / 60 = 0.75 and 60 scales to 1.
    GradeStatEngine engine = new GradeStatEngine( null, new BigDecimal( "60" ) );
    assertEquals( 0, new BigDecimal( "0.75" ).compareTo( engine.getScaledScoreBigDecimal( new BigDecimal( "45" ) ) ) );
    assertEquals( 0, BigDecimal.ONE.compareTo( engine.getScaledScoreBigDecimal( new BigDecimal( "60" ) ) ) );
    // The float form works the same way: 4 / 8 = 0.5.
    assertEquals( 0.5f, new GradeStatEngine( "", 8f ).getScaledScore( 4f ), 0.0001f );

    // no bound: nothing is computed, the start value stays
    assertEquals( 0, new BigDecimal( "-1" ).compareTo( new GradeStatEngine( null, BigDecimal.ZERO )
        .getScaledScoreBigDecimal( new BigDecimal( "5" ) ) ) );
  }
}
