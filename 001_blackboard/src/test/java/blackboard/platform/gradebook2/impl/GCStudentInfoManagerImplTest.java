/*
 * Checks the grade center's student information layouts for a course that has none stored. Asking
 * for them yields six defaults, led by the last-name column. Hiding one of them through
 * updateStudentInfoLayoutPosition is then read back from storage.
 */
package blackboard.platform.gradebook2.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.GradebookManager;
import blackboard.platform.gradebook2.GradebookManagerFactory;
import blackboard.platform.gradebook2.GradebookStudentInfoLayout;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Student information columns of the grade center: a course without a layout gets the six default
 * columns stored, and a column hidden later stays hidden.
 */
class GCStudentInfoManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void defaultColumnsAreStoredAndCanBeHidden() throws Exception
  {
    // A fixed base plus a nanoTime remainder gives each run a course id that is unlikely to have
    // stored layouts yet. No course row is inserted.
    Id courseId = Id.generateId( Course.DATA_TYPE, 1400000L + System.nanoTime() % 100000L );
    GradebookManager gb = GradebookManagerFactory.getInstanceWithoutSecurityCheck();
    List<GradebookStudentInfoLayout> layouts = gb.getStudentInfoLayouts( courseId, true, true );
    assertEquals( 6, layouts.size() );
    assertEquals( "instructor.spreadsheetAction.LastName", layouts.get( 0 ).getAttributeName() );

    GradebookStudentInfoLayout userName = layouts.get( 2 );
    // The column's current position is passed back unchanged, so only the visibility flag changes.
    // The test expects false to hide the column.
    gb.updateStudentInfoLayoutPosition( userName.getId(), userName.getPosition(), false );
    List<GradebookStudentInfoLayout> stored = gb.getStudentInfoLayouts( courseId, false, false );
    assertEquals( 6, stored.size() );
    // The column is found by id rather than by index, so the check does not depend on the order of
    // the reloaded list.
    assertFalse( stored.stream().filter( l -> l.getId().equals( userName.getId() ) ).findFirst().get().isVisible() );
  }
}
