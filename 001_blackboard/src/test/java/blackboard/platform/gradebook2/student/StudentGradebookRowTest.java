/*
 * Checks the student-facing My Grades row for two ten-point columns of one course. One column gets
 * an attempt graded 9 and the other none. The course's book data is loaded and linked, and a row
 * is built for each column from it. The graded row must name its column, allow the grade to be
 * shown, format it as 9.00 and report 10 points possible; the ungraded row shows a dash.
 */
package blackboard.platform.gradebook2.student;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.BookData;
import blackboard.platform.gradebook2.BookDataRequest;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeWithAttemptScore;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * My Grades: the row of a graded column shows the student's grade, the points possible and the
 * column's name; a column without a grade shows none.
 */
class StudentGradebookRowTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /** A row; the page-specific hooks (icons and text rendering of the web pages) are not used here. */
  private static StudentGradebookRow row( BookData book, Id membershipId, Id itemId )
  {
    // The row is built from the book's entry for this membership and column, the column itself and
    // the book, which has had addParentReferences called before any row is made.
    return new StudentGradebookRow( book.get( membershipId, itemId ), book.getItem( itemId ), book, null )
    {
      @Override
      public String getCompleteIcon( GradeWithAttemptScore grade )
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public String getTextForDisplay( FormattedText text )
      {
        throw new UnsupportedOperationException();
      }

      @Override
      public String getTextForDisplayWithRequest( FormattedText text )
      {
        throw new UnsupportedOperationException();
      }

      // Reports the column as not aligned, so no alignment lookup enters the row's values.
      @Override
      public boolean isGradableItemAligned()
      {
        return false;
      }
    };
  }

  @Test
  void rowsShowTheStudentsGrades() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    Id courseId = GradebookTestData.course( "MG-" + suffix, null );
    Id membershipId = GradebookTestData.student( courseId, GradebookTestData.user( "mgstudent-" + suffix, "Grades" ) );
    GradableItem graded = GradebookTestData.column( courseId, "Quiz", "10" );
    GradableItem open = GradebookTestData.column( courseId, "Project", "10" );
    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( graded.getId(), membershipId );
    attempts.updateAttemptGrade( membershipId, graded.getId(), attempt.getId(), new BigDecimal( "9" ), "9" );

    BookData book = GradebookManagerFactory.getInstanceWithoutSecurityCheck().getBookData( new BookDataRequest( courseId ) );
    // Called once on the loaded book, before any row is built from it.
    book.addParentReferences();
    StudentGradebookRow row = row( book, membershipId, graded.getId() );
    assertEquals( "Quiz", row.getItemName() );
    assertTrue( row.isCanShowGrade() );
    // GRADE_STRING_ONLY gives the grade alone, and the score of 9 is formatted with two decimals
    // as 9.00.
    assertEquals( "9.00", row.getGrade( StudentGradebookRow.DISPLAY_MODE.GRADE_STRING_ONLY ) );
    // compareTo ignores scale, so 10, 10.0 and 10.00 all pass.
    assertEquals( 0, new BigDecimal( "10" ).compareTo( row.getPointsPossibleAsBigDecimal() ) );

    StudentGradebookRow empty = row( book, membershipId, open.getId() );
    // The Project column has no attempt, so its row shows a dash in place of a grade.
    assertEquals( "-", empty.getGrade( StudentGradebookRow.DISPLAY_MODE.GRADE_STRING_ONLY ) );
  }
}
