/*
 * A single test saves a category with weight 40 for a course and saves two columns in it. It then
 * reloads the course's columns to check how the weight was split, deletes one column and reloads
 * again. The course Id is only generated, not inserted, and serves purely as the key shared by the
 * category and its columns.
 */
package blackboard.persist.gradebook.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.Id;
import blackboard.persist.gradebook.ext.OutcomeDefinitionCategoryDbPersister;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The old gradebook API: a weighted category's weight is spread over the columns saved in it, and
 * again when one is deleted.
 */
class OutcomeDefinitionCategoryWeightTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void savingAndDeletingColumnsSpreadsTheCategoryWeight() throws Exception
  {
    // The key is 900000 plus the last five digits of nanoTime, so a nanoTime ending in 12345 gives
    // 912345.
    Id courseId = Id.generateId( Course.DATA_TYPE, 900000L + System.nanoTime() % 100000L );
    OutcomeDefinitionCategory category = new OutcomeDefinitionCategory( "Quizzes" );
    category.setCourseId( courseId );
    category.setWeight( new BigDecimal( "40" ) );
    OutcomeDefinitionCategoryDbPersister.Default.getInstance().persist( category );

    for ( String title : new String[] { "Quiz 1", "Quiz 2" } )
    {
      OutcomeDefinition def = new OutcomeDefinition();
      def.setCourseId( courseId );
      def.setCategoryId( category.getId() );
      def.setTitle( title );
      def.setPossible( new BigDecimal( "10" ) );
      OutcomeDefinitionDbPersister.Default.getInstance().persist( def );
    }

    List<OutcomeDefinition> defs = OutcomeDefinitionDbLoader.Default.getInstance().loadByCourseId( courseId );
    // Two columns in a category weighted 40, so each one should get 40 / 2 = 20.
    assertEquals( 2, defs.size() );
    for ( OutcomeDefinition def : defs )
    {
      // compareTo is used instead of equals so that the scale does not matter: 20 and 20.00
      // compare as equal.
      assertEquals( 0, new BigDecimal( "20" ).compareTo( def.getWeightBigDecimal() ) );
    }

    // deleting one column gives the whole category weight to the other
    OutcomeDefinitionDbPersister.Default.getInstance().deleteById( defs.get( 0 ).getId() );
    defs = OutcomeDefinitionDbLoader.Default.getInstance().loadByCourseId( courseId );
    assertEquals( 1, defs.size() );
    // With one column left, 40 / 1 = 40.
    assertEquals( 0, new BigDecimal( "40" ).compareTo( defs.get( 0 ).getWeightBigDecimal() ) );
  }
}
