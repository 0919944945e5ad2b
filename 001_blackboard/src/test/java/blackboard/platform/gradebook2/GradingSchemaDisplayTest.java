/*
 * Checks grading schemas. It covers how the score, percent and letter schema types display a score
 * and read one back, how Rounder rounds, and what removing a schema does to a column that uses it
 * as its secondary schema. The display checks need no rows. The other two tests make a course
 * through GradebookTestData and work through the schema managers that skip security checks.
 */
package blackboard.platform.gradebook2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.persist.Id;
import blackboard.platform.gradebook2.impl.GradingSchemeSymbolDAO;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Grading schemas and their display: a score of 45 of 60 points as a score and as a percentage,
 * the percentage read back as points, and the rounding of displayed values.
 */
class GradingSchemaDisplayTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void schemasDisplayAndReadScores()
  {
    // Sets the JVM's default locale so the decimal mark matches the period in the expected
    // strings.
    Locale.setDefault( Locale.US );
    // The score and percent types need no symbols.
    List<GradingSchemaSymbol> none = Collections.emptyList();
    BigDecimal score = new BigDecimal( "45" );
    BigDecimal points = new BigDecimal( "60" );

    assertEquals( "45.00", BaseGradingSchema.Type.SCORE.getSchemaValue( score, points, none ) );
    // 45 of 60 is 0.75, shown as 75.00%.
    assertEquals( "75.00%", BaseGradingSchema.Type.PERCENT.getSchemaValue( score, points, none ) );
    // Read back, 75 percent of 60 points is 45. compareTo ignores scale, so 45 and 45.00 count as
    // equal.
    assertEquals( 0, score.compareTo( BaseGradingSchema.Type.PERCENT.getScore( "75", points, none ) ) );
    // Rounds to two decimal places: 2.346 becomes 2.35.
    assertEquals( 2.35, Rounder.round( 2.346 ) );
  }

  @Test
  void letterSchemaIsCreatedWithItsSymbols() throws Exception
  {
    Id courseId = GradebookTestData.course( "GS-" + System.nanoTime(), null );
    GradingSchemaSymbol pass = new GradingSchemaSymbol();
    pass.setSymbol( "P" );
    pass.setLowerBound( new BigDecimal( "50" ) );
    pass.setUpperBound( new BigDecimal( "100" ) );
    pass.setAbsoluteTranslation( new BigDecimal( "75" ) );
    GradingSchema schema = new GradingSchema();
    schema.setCourseId( courseId );
    schema.setTitle( "Pass" );
    schema.setScaleType( BaseGradingSchema.Type.TABULAR );
    // List.of gives an unmodifiable list, so the symbol goes into a modifiable copy.
    schema.setSymbols( new ArrayList<>( List.of( pass ) ) );
    GradebookManagerFactory.getGradingSchemaManagerNoSec().createGradingSchema( schema, true );

    GradingSchema stored = GradebookManagerFactory.getGradingSchemaManagerNoSec().getGradingSchema( schema.getId() );
    assertEquals( "Pass", stored.getTitle() );
    // 6 of 10 is 60 percent, inside P's range of 50 to 100, so the score shows as P.
    assertEquals( "P", BaseGradingSchema.Type.TABULAR.getSchemaValue( new BigDecimal( "6" ), BigDecimal.TEN,
                                                                      GradingSchemeSymbolDAO.get().getSymbolsForSchema( schema.getId() ) ) );
  }

  @Test
  void removedSchemaIsClearedFromColumnsShowingItSecond() throws Exception
  {
    Id courseId = GradebookTestData.course( "GS-" + System.nanoTime(), null );
    GradingSchema schema = new GradingSchema();
    schema.setCourseId( courseId );
    schema.setTitle( "Second" );
    schema.setScaleType( BaseGradingSchema.Type.PERCENT );
    GradebookManagerFactory.getGradingSchemaManagerNoSec().createGradingSchema( schema );
    GradableItem item = GradebookTestData.column( courseId, "Quiz", "10" );
    // The schema is only the column's secondary one.
    item.setSecondaryGradingSchemaId( schema.getId() );
    GradableItemManager items = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck();
    items.persistGradebookItem( item );

    GradebookManagerFactory.getGradingSchemaManagerNoSec().removeGradingSchema( schema.getId() );
    // After removal, the column no longer refers to the schema.
    assertNull( items.getGradebookItem( item.getId() ).getSecondaryGradingSchemaId() );
  }
}
