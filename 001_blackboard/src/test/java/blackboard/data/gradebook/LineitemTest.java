package blackboard.data.gradebook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.data.gradebook.impl.Outcome;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.gradebook.ext.OutcomeDbPersister;
import blackboard.persist.gradebook.impl.OutcomeDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbLoader;
import blackboard.persist.gradebook.impl.OutcomeDefinitionDbPersister;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The old gradebook API: a line item of a new type (its category is made on the way) and a
 * student's score on it are saved through the bound outcome persisters and read back.
 */
class LineitemTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void lineitemAndScoreAreSavedAndLoaded() throws Exception
  {
    long key = 1300000L + System.nanoTime() % 100000L;
    Id courseId = Id.generateId( Course.DATA_TYPE, key );
    Id membershipId = Id.generateId( CourseMembership.DATA_TYPE, key );

    Lineitem lineitem = new Lineitem();
    lineitem.setCourseId( courseId );
    lineitem.setName( "Midterm" );
    lineitem.setType( "Exams" );
    lineitem.setPointsPossible( 50f );
    lineitem.setIsAvailable( true );
    OutcomeDefinitionDbPersister.Default.getInstance().persist( lineitem.getOutcomeDefinition() );

    Score score = new Score();
    score.setLineitemId( lineitem.getId() );
    score.setCourseMembershipId( membershipId );
    score.setGrade( "42" );
    OutcomeDbPersister.Default.getInstance().persist( score.getOutcome() );

    OutcomeDefinition def = OutcomeDefinitionDbLoader.Default.getInstance().loadById( lineitem.getId() );
    Lineitem loaded = new Lineitem( def );
    assertEquals( "Midterm", loaded.getName() );
    assertEquals( "Exams", loaded.getType() );
    assertEquals( 50f, loaded.getPointsPossible(), 0.001f );

    List<Outcome> outcomes = OutcomeDbLoader.Default.getInstance().loadByOutcomeDefinitionId( lineitem.getId() );
    assertEquals( 1, outcomes.size() );
    Score loadedScore = new Score( outcomes.get( 0 ) );
    assertEquals( membershipId, loadedScore.getCourseMembershipId() );
    // the score's grade went into a completed attempt of the outcome (the loader reads outcomes
    // without their attempts)
    assertEquals( "42", new JdbcQueryHelper( "SELECT grade FROM attempt WHERE gradebook_grade_pk1 = ? AND status = 7" )
        .setId( 1, loadedScore.getId() ).getFirstString( null ) );
  }
}
