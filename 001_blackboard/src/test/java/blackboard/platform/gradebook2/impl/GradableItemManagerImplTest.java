/*
 * Exercises GradableItemManager on grade columns of courses whose ids are generated rather than
 * inserted. The score and text grading schemas are inserted straight into gradebook_translator and
 * read back through GradingSchemaDAO so their ids can be compared. The first test takes one column
 * through create, load, points update and soft delete. The second shows that moving a column with
 * a text grade to the score schema turns that grade into a manual score. Both tests rely on
 * persistGradebookItem filling in the id, the grading schema and the position.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.BaseGradingSchema;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradingSchema;
import blackboard.platform.gradebook2.GradableItemManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Grade columns: created through the manager (with the course's score schema and the next position),
 * loaded, updated and deleted.
 */
class GradableItemManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void columnIsCreatedUpdatedAndDeleted() throws Exception
  {
    // Adding a nanoTime remainder to a fixed base varies the course id between runs.
    Id courseId = Id.generateId( Course.DATA_TYPE, 800000L + System.nanoTime() % 100000L );
    GradableItemManager mgr = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck();
    // the course's score schema, which new columns get by default
    new JdbcQueryHelper( "INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined)"
                         + " VALUES (?, ?, 'S', 'N')" ).setId( 1, courseId )
        .setString( 2, BaseGradingSchema.Type.SCORE.getTitle() ).executeUpdate();
    // The schema is loaded back so its generated id can be compared with the one the manager
    // assigns. get(0) needs at least one matching row.
    GradingSchema score = GradingSchemaDAO.get()
        .loadByCourseIdAndTitle( courseId, BaseGradingSchema.Type.SCORE.getTitle(), true ).get( 0 );

    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Essay" );
    item.setPointsBigDecimal( new BigDecimal( "25" ) );
    // Neither a grading schema nor a position is set on the item, so the values asserted next are
    // filled in by the manager.
    mgr.persistGradebookItem( item );
    assertTrue( item.getId().isSet() );
    assertEquals( score.getId(), item.getGradingSchemaId() );

    GradableItem stored = mgr.getGradebookItem( item.getId() );
    assertEquals( "Essay", stored.getTitle() );
    // Position 1, because this is the first column of the course.
    assertEquals( 1, stored.getPosition() );
    stored.setPointsBigDecimal( new BigDecimal( "30" ) );
    // Persisting an item that was loaded updates its row instead of adding a new one, as the
    // reload by the same id shows.
    mgr.persistGradebookItem( stored );
    // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 30 and
    // 30.00 would differ.
    assertEquals( 0, new BigDecimal( "30" ).compareTo( mgr.getGradebookItem( item.getId() ).getPointsBigDecimal() ) );

    mgr.deleteGradebookItem( item.getId() );
    // The deleted column is read through the DAO, which still loads the row and reports it as
    // deleted.
    assertTrue( GradableItemDAO.get().loadById( item.getId() ).isDeleted() );
  }

  @Test
  void gradesOfATextColumnGetScoresWhenItTurnsToScores() throws Exception
  {
    // The same key serves as the course id and as the membership id of the student graded below.
    long key = 810000L + System.nanoTime() % 100000L;
    Id courseId = Id.generateId( Course.DATA_TYPE, key );
    GradableItemManager mgr = GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck();
    // One statement inserts both schema rows. Parameters 1 and 2 fill the score row, and
    // parameters 3 and 4 fill the row titled with the text type.
    JdbcQueryHelper schemas = new JdbcQueryHelper( "INSERT INTO gradebook_translator (crsmain_pk1, title, scale_type, user_defined)"
                                                   + " VALUES (?, ?, 'S', 'N'), (?, ?, 'X', 'N')" );
    schemas.setId( 1, courseId ).setString( 2, BaseGradingSchema.Type.SCORE.getTitle() );
    schemas.setId( 3, courseId ).setString( 4, BaseGradingSchema.Type.TEXT.getTitle() ).executeUpdate();
    GradingSchema score = GradingSchemaDAO.get()
        .loadByCourseIdAndTitle( courseId, BaseGradingSchema.Type.SCORE.getTitle(), true ).get( 0 );
    GradingSchema text = GradingSchemaDAO.get()
        .loadByCourseIdAndTitle( courseId, BaseGradingSchema.Type.TEXT.getTitle(), true ).get( 0 );

    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Reflection" );
    item.setPointsBigDecimal( new BigDecimal( "10" ) );
    item.setGradingSchemaId( text.getId() );
    mgr.persistGradebookItem( item );
    // The override stores a zero score with the text "8" while the column is text-graded. The
    // returned grade id is used to reread the row after the schema changes.
    Id gradeId = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck()
        .updateOverride( Id.generateId( CourseMembership.DATA_TYPE, key ), item.getId(), BigDecimal.ZERO, "8", true );

    // the text grade "8" becomes the score 8 once the column is scored
    GradableItem stored = mgr.getGradebookItem( item.getId() );
    stored.setGradingSchemaId( score.getId() );
    mgr.persistGradebookItem( stored );
    // The grade is reread through GradeDetailDAO, so the check sees the stored row rather than a
    // copy held by the manager.
    assertEquals( 0, new BigDecimal( "8" ).compareTo( GradeDetailDAO.get().loadById( gradeId ).getManualScoreBigDecimal() ) );
  }
}
