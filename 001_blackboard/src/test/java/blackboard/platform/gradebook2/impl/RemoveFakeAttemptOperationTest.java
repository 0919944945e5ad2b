/*
 * Runs two course upgrade operations in turn on an Ultra course that has one graded attempt on an
 * Ultra assignment. After the attempt is graded 8, the upgrade at version 1 must record that
 * attempt as the grade's last graded attempt. The upgrade at version 2 must copy the score and
 * display grade onto the grade as manual values and delete the attempt row. Both run through
 * SingletonManager.execute, which must return true, and each must leave its version number in the
 * course's gradebook settings.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.AttemptManager;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;
import blackboard.util.singleton.SingletonManager;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The per-course grade center upgrades, run under their cluster locks: in an Ultra course the grade
 * of an assignment's placeholder attempt moves onto the student's grade and the attempt goes; the
 * graded-attempts upgrade recomputes the grades; each records its upgrade version.
 */
class RemoveFakeAttemptOperationTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void upgradesOfAnUltraCourse() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    // Unlike the other grade center tests, the course is made with U, for the Ultra course the
    // upgrades act on.
    Id courseId = GradebookTestData.course( "UP-" + suffix, "U" );
    Id membershipId = GradebookTestData.student( courseId, GradebookTestData.user( "upstudent-" + suffix, "Graded" ) );
    GradableItem item = new GradableItem();
    item.setCourseId( courseId );
    item.setTitle( "Ultra assignment" );
    item.setPointsBigDecimal( new BigDecimal( "10" ) );
    item.setScoreProviderHandle( "resource/x-bb-assessment-ultraassignment" );
    GradebookManagerFactory.getGradableItemManagerWithoutSecurityCheck().persistGradebookItem( item );
    AttemptManager attempts = GradebookManagerFactory.getAttemptManagerWithoutSecurityCheck();
    AttemptDetail attempt = attempts.createAttempt( item.getId(), membershipId );
    attempts.updateAttemptGrade( membershipId, item.getId(), attempt.getId(), new BigDecimal( "8" ), "8" );
    // The grade id is read from the stored attempt before the upgrades, because the attempt row is
    // deleted later and the grade is then loaded by this id alone.
    Id gradeId = AttemptDAO.get().loadById( attempt.getId() ).getGradeId();

    // Versions run in order, 1 then 2, and the settings are checked after each, so the second
    // check sees version 2 replace version 1.
    assertTrue( SingletonManager.execute( new UseOnlyGradedForGradingUpgradeOperation( courseId, 1 ) ) );
    assertEquals( 1, GradebookSettingsDAO.get().getUpgradeVersion( courseId ) );
    assertEquals( attempt.getId(), GradeDetailDAO.get().loadById( gradeId ).getLastGradedAttemptId() );

    assertTrue( SingletonManager.execute( new RemoveFakeAttemptOperation( courseId, 2 ) ) );
    assertEquals( 2, GradebookSettingsDAO.get().getUpgradeVersion( courseId ) );
    GradeDetail grade = GradeDetailDAO.get().loadById( gradeId );
    assertEquals( 0, new BigDecimal( "8" ).compareTo( grade.getManualScoreBigDecimal() ) );
    assertEquals( "8", grade.getManualGrade() );
    // A direct SQL lookup by primary key, with null as the default; assertNull expects no row to
    // match once the attempt is removed.
    assertNull( new JdbcQueryHelper( "SELECT pk1 FROM attempt WHERE pk1 = ?" ).setId( 1, attempt.getId() ).getFirstLong( null ) );
  }
}
