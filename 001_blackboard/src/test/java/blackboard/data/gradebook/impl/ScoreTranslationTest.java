package blackboard.data.gradebook.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Locale;

import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Score translation of the old gradebook API: the formula, percentage and four point translators.
 */
class ScoreTranslationTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void translatorsScaleRawScoresOfADefinition()
  {
    // Fixing the default locale keeps number display and percent parsing the same on every
    // machine. This is a JVM-wide setting.
    Locale.setDefault( Locale.US );
    OutcomeDefinition def = new OutcomeDefinition();
    def.setPossible( new BigDecimal( "60" ) );

    // plain formula: raw over possible
    assertEquals( 0, new BigDecimal( "0.75" ).compareTo( new FormulaTranslator( def ).getScaledScoreBigDecimal( new BigDecimal( "45" ) ) ) );

    PercentageTranslator pct = new PercentageTranslator( def );
    // 45 of 60 is shown as "75", with no percent sign.
    assertEquals( "75", pct.raw2display( new BigDecimal( "45" ) ) );
    // Parsing accepts the percent sign and maps 75% back to the raw score, 0.75 × 60 = 45.
    assertEquals( 0, new BigDecimal( "45" ).compareTo( pct.display2rawBigDecimal( "75%" ) ) );

    // four point: the formula's result divided by 4
    assertEquals( 0, new BigDecimal( "0.1875" ).compareTo( new FourPointGpaTranslator( def ).getScaledScoreBigDecimal( new BigDecimal( "45" ) ) ) );
  }
}
