/*
 * Checks two observer lookups against users saved through the user manager. In the first test an
 * observer is linked to one pupil, and the association query must return exactly that pupil,
 * flagged as observee. In the second test a pupil is enrolled as a student in a new course, and a
 * tool row is inserted directly with observers enabled by default. The course-id lookup for that
 * tool and pupil must then return just that course.
 */
package blackboard.persist.user.observer.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.persist.user.observer.ObserverDTO;
import blackboard.test.GradebookTestData;
import blackboard.platform.user.UserManagerEx;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObserverUserStrategyFindByIsAvailableColumnQueryTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Saves a user whose user name is the prefix plus the nanosecond clock, so repeated calls never
   * clash. It returns the user as reloaded by the saved id, which carries the stored id.
   */
  private static User saveUser( String prefix, User.SystemRole role ) throws Exception
  {
    UserManagerEx mgr = UserManagerEx.Factory.getInstance();
    User user = new User();
    user.setUserName( prefix + System.nanoTime() );
    user.setGivenName( prefix );
    user.setFamilyName( "Observed" );
    user.setSystemRole( role );
    Id id = mgr.saveUser( user, null, null, true );
    return mgr.getUser( id );
  }

  @Test
  void observerFindsTheAvailableObservee() throws Exception
  {
    User observer = saveUser( "parent", User.SystemRole.OBSERVER );
    User observee = saveUser( "pupil", User.SystemRole.NONE );
    // Links the observer to the pupil before the query runs. Without this link the result would be
    // empty.
    ObserverAssociationDAO.get().associate( observer.getId(), observee.getId() );

    List<ObserverDTO> found = new ObserverUserStrategyFindByIsAvailableColumnQuery().findAssociations( observer );

    assertEquals( 1, found.size() );
    assertEquals( observee.getId(), found.get( 0 ).getUserId() );
    // The single result is the pupil, and it is flagged as observee.
    assertTrue( found.get( 0 ).getIsObservee() );
  }

  @Test
  void observersSeeAToolInTheObserveesCourses() throws Exception
  {
    User observee = saveUser( "pupil", User.SystemRole.NONE );
    Id courseId = GradebookTestData.course( "obs-" + System.nanoTime(), null );
    GradebookTestData.student( courseId, observee.getId() );
    String tool = "obs_tool_" + System.nanoTime();
    // Writes the tool row directly with SQL, setting only its handle and `course_observer_enabled`
    // to DefaultOn. Other columns take their table defaults.
    new JdbcQueryHelper( "INSERT INTO navigation_application (application, course_observer_enabled) VALUES (?, 'DefaultOn')" )
        .setString( 1, tool ).executeUpdate();

    // The pupil's only course is the new one, so the list must hold exactly that course id.
    assertEquals( List.of( courseId ), ObserverUtil.getCourseIdsObserversCanSeeTool( tool, observee.getId() ) );
  }
}
