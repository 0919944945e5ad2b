/*
 * Runs the old gradebook wrappers against a started platform. One test builds a Lineitem and a
 * Score, persists only the outcome objects they wrap, and rebuilds wrappers from the loaded rows.
 * Another checks the default position of a fresh definition. The third saves two definitions,
 * renames and moves one, and then checks the column through the grade center's own DAO. The tests
 * share no state beyond the platform started once.
 */
package blackboard.data.gradebook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbPersister;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.impl.GradableItemDAO;
import blackboard.platform.gradebook2.impl.GradingSchemaDAO;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The old gradebook API: a line item of a new type (its category is made on the way) and a
 * student's score on it are saved through the bound outcome persisters and read back; a stored
 * definition is renamed and moved, and the grade center reads it.
 */
class LineitemTest
{
  /**
   * Runs once before any test, because every persister and loader used below needs the running
   * platform.
   */
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void lineitemAndScoreAreSavedAndLoaded() throws Exception
  {
    // The key changes from run to run: a nanoTime ending in 12345 gives 1312345. Both ids below
    // are generated from it, and no course or membership row is created for them.
    long key = 1300000L + System.nanoTime() % 100000L;
    Id courseId = Id.generateId( Course.DATA_TYPE, key );
    Id membershipId = Id.generateId( CourseMembership.DATA_TYPE, key );

    Lineitem lineitem = new Lineitem();
    lineitem.setCourseId( courseId );
    lineitem.setName( "Midterm" );
    lineitem.setType( "Exams" );
    lineitem.setPointsPossible( 50f );
    lineitem.setIsAvailable( true );
    // Only the wrapped definition is saved. The test then relies on lineitem.getId() returning the
    // id that the save gave it, both for the score and for the loads below.
    OutcomeDefinitionDbPersister.Default.getInstance().persist( lineitem.getOutcomeDefinition() );

    Score score = new Score();
    // The line item must already be saved here, or the score would point at no id.
    score.setLineitemId( lineitem.getId() );
    score.setCourseMembershipId( membershipId );
    score.setGrade( "42" );
    OutcomeDbPersister.Default.getInstance().persist( score.getOutcome() );

    OutcomeDefinition def = OutcomeDefinitionDbLoader.Default.getInstance().loadById( lineitem.getId() );
    // Wraps a freshly loaded row, so the assertions check stored values, not the object built
    // above.
    Lineitem loaded = new Lineitem( def );
    assertEquals( "Midterm", loaded.getName() );
    assertEquals( "Exams", loaded.getType() );
    assertEquals( 50f, loaded.getPointsPossible(), 0.001f );

    List<Outcome> outcomes = OutcomeDbLoader.Default.getInstance().loadByOutcomeDefinitionId( lineitem.getId() );
    // Exactly one outcome is expected, because the definition is new and only the one score was
    // saved for it.
    assertEquals( 1, outcomes.size() );
    Score loadedScore = new Score( outcomes.get( 0 ) );
    assertEquals( membershipId, loadedScore.getCourseMembershipId() );
    // the score's grade went into a completed attempt of the outcome, which the loader reads with it
    assertEquals( "42", loadedScore.getGrade() );
  }

  @Test
  void unsetPositionReadsAsZero()
  {
    // A definition whose position was never set must report 0 rather than fail.
    assertEquals( 0, new OutcomeDefinition().getPosition() );
  }

  @Test
  void definitionIsRenamedRepositionedAndShownInTheGradeCenter() throws Exception
  {
    // The nanoTime suffix gives each run its own course, so the positions checked below start from
    // just these two definitions.
    Id courseId = GradebookTestData.course( "LI-" + System.nanoTime(), null );
    OutcomeDefinitionDbPersister persister = OutcomeDefinitionDbPersister.Default.getInstance();
    OutcomeDefinitionDbLoader loader = OutcomeDefinitionDbLoader.Default.getInstance();
    OutcomeDefinition[] defs = new OutcomeDefinition[ 2 ];
    for ( int i = 0; i < 2; i++ )
    {
      defs[ i ] = new OutcomeDefinition();
      defs[ i ].setCourseId( courseId );
      defs[ i ].setTitle( "Quiz " + i );
      defs[ i ].setPossible( new BigDecimal( "10" ) );
      persister.persist( defs[ i ] );
    }

    // Loads a fresh copy, so the rename is saved over the stored row.
    OutcomeDefinition second = loader.loadById( defs[ 1 ].getId() );
    second.setTitle( "Quiz renamed" );
    persister.persist( second );
    persister.reposition( second.getId(), 0 );

    assertEquals( "Quiz renamed", loader.loadById( second.getId() ).getTitle() );
    assertEquals( 0, loader.loadById( second.getId() ).getPosition() );
    // After the move to 0, the test expects the untouched definition at position 2.
    assertEquals( 2, loader.loadById( defs[ 0 ].getId() ).getPosition() );
    // the grade center reads the column with the course's score schema
    GradableItem column = GradableItemDAO.get().loadById( defs[ 0 ].getId() );
    // With systemDefinedFirst true, schemas that are not user-defined come first, ordered by id,
    // so get(0) is the course's own score schema. The column saved through the old API must point
    // at it.
    assertEquals( GradingSchemaDAO.get().loadByCourseIdAndTitle( courseId, BaseGradingSchema.Type.SCORE.getTitle(), true )
                      .get( 0 ).getId(), column.getGradingSchemaId() );
  }
}
