/*
 * Checks GradeManager.updateOverride on a new column of a fresh course. The override must be
 * stored on the grade row as its manual score and manual grade, and it must leave exactly one
 * grade history entry for the course. The membership id is generated from the same key as the
 * course name; no enrollment is created for it.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradeHistoryEntry;
import blackboard.platform.gradebook2.GradeManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Grades: an instructor's override of a student's grade in a column is stored as its manual score
 * and logged in the grade history.
 */
class GradeManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void overrideStoresTheManualScore() throws Exception
  {
    long key = 700000L + System.nanoTime() % 100000L;
    Id courseId = GradebookTestData.course( "GM-" + key, null );
    Id membershipId = Id.generateId( CourseMembership.DATA_TYPE, key );
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Lab report" );
    item.setPointsBigDecimal( new BigDecimal( "20" ) );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );

    GradeManager grades = GradebookManagerFactory.getGradeManagerWithoutSecurityCheck();
    // The call takes the membership, the column, a numeric score, its text form and a true flag,
    // and returns the id of the stored grade.
    Id gradeId = grades.updateOverride( membershipId, item.getId(), new BigDecimal( "17" ), "17", true );
    assertNotNull( gradeId );

    GradeDetail grade = grades.getGradeDetailById( gradeId );
    // compareTo is used because BigDecimal.equals would also compare scale.
    assertEquals( 0, new BigDecimal( "17" ).compareTo( grade.getManualScoreBigDecimal() ) );
    assertEquals( "17", grade.getManualGrade() );
    // and the change is in the grade history, read as an override (not as an exemption)
    List<GradeHistoryEntry> history = GradeHistoryDAO.get().getGradeHistoryEntryByCourse( courseId );
    // Exactly one entry is expected because the course is new and this override is its only grade
    // change.
    assertEquals( 1, history.size() );
    assertEquals( "instructor.grade.history.event.override.grade", history.get( 0 ).getScoreInfo() );
  }
}
