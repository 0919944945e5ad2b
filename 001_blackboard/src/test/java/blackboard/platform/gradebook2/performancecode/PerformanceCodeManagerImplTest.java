/*
 * Checks performance codes through two managers. With the plain manager, codes are created for two
 * courses, one is renamed and one deleted, and listing the first course must leave only the
 * renamed code. The administrator is then enrolled in the first course, and a temporary context is
 * set for that course. Inside it, the security-checked manager must return the course's own code,
 * reject the other course's code with BbSecurityException and list exactly one code for the
 * course.
 */
package blackboard.platform.gradebook2.performancecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.context.impl.ContextManagerServerImpl;
import blackboard.platform.security.authentication.BbSecurityException;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Performance codes: the plain manager creates, lists, changes and removes a course's codes; the
 * security-checked one hands out only the codes of the course in the context.
 */
class PerformanceCodeManagerImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static PerformanceCode code( Id courseId, String code )
  {
    PerformanceCode c = new PerformanceCode();
    c.setCourseId( courseId );
    c.setCode( code );
    c.setDescription( "Code " + code );
    c.setColor( "#ff0000" );
    return c;
  }

  /**
   * Inserts a bare course row by SQL rather than through the shared test data helper, and reads
   * the generated key back as a course Id.
   */
  private static Id course( String suffix ) throws Exception
  {
    try ( JdbcQueryHelper h = new JdbcQueryHelper( "INSERT INTO course_main (course_id, batch_uid, course_name, service_level)"
                                                   + " VALUES (?, ?, 'Codes', 'F')", true ) )
    {
      // The same PC- value fills course_id and batch_uid, so each call needs an unused suffix; the
      // b suffix below gives the second course.
      h.setString( 1, "PC-" + suffix ).setString( 2, "PC-" + suffix ).executeUpdate();
      return h.getGeneratedKey( Course.DATA_TYPE );
    }
  }

  @Test
  void codesAreKeptPerCourseAndCheckedAgainstTheContext() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    Id courseId = course( suffix );
    Id otherCourseId = course( suffix + "b" );
    PerformanceCodeManager plain = PerformanceCodeManagerFactory.getInstance();
    PerformanceCode excused = plain.createPerformanceCode( code( courseId, "EX" ) );
    PerformanceCode late = plain.createPerformanceCode( code( courseId, "LT" ) );
    // Both courses use code EX, so only the course tells the two codes apart.
    PerformanceCode foreign = plain.createPerformanceCode( code( otherCourseId, "EX" ) );

    excused.setDescription( "Excused" );
    plain.updatePerformanceCode( excused );
    assertEquals( "Excused", plain.getPerformanceCode( excused.getId() ).getDescription() );
    // After LT is deleted, only EX should remain, which the size check below confirms.
    plain.deletePerformanceCode( late.getId() );
    List<PerformanceCode> codes = plain.getPerformanceCodesByCourseId( courseId );
    assertEquals( 1, codes.size() );
    assertEquals( "EX", codes.get( 0 ).getCode() );

    // the checked manager, in the course's context as the administrator enrolled as its instructor
    User admin = UserDbLoader.Default.getInstance().loadByUserName( "administrator" );
    // Only the first course gets this enrollment; the other course's code is then expected to be
    // refused.
    new JdbcQueryHelper( "INSERT INTO course_users (crsmain_pk1, users_pk1, role) VALUES (?, ?, 'P')" )
        .setId( 1, courseId ).setId( 2, admin.getId() ).executeUpdate();
    ContextManagerServerImpl contexts = (ContextManagerServerImpl) ContextManagerFactory.getInstance();
    // Try-with-resources closes the temporary context at the end of the block, also when an
    // assertion throws.
    try ( AutoCloseable courseContext = contexts.prepareTemporaryContext() )
    {
      // Only virtual host, course and user are given; the two UNSET_ID arguments leave the
      // remaining parts of the context unset.
      contexts.setContext( VirtualInstallationManagerFactory.getInstance().getDefaultVirtualHost().getId(), courseId, admin.getId(),
                           Id.UNSET_ID, Id.UNSET_ID );
      PerformanceCodeManager checked = PerformanceCodeManagerFactory.getInstanceWithSecurityCheck();
      assertEquals( "Excused", checked.getPerformanceCode( excused.getId() ).getDescription() );
      // The foreign code belongs to the second course, not to the course in the context.
      assertThrows( BbSecurityException.class, () -> checked.getPerformanceCode( foreign.getId() ) );
      assertTrue( checked.getPerformanceCodesByCourseId( courseId ).size() == 1 );
    }
  }
}
