/*
 * Runs searches built by SearchHelper, and a portal role search, against the database. Each test
 * makes its own rows tagged with System.nanoTime(), so rows from other runs do not match. Course
 * searches go through the run helper, which executes the search's query on the database
 * persistence manager and reads the results from the same query object.
 */
package blackboard.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.course.Course;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.persist.course.CourseSearch;
import blackboard.persist.role.PortalRoleSearch;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserSearch;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.role.PortalRoleManagerFactory;
import blackboard.test.GradebookTestData;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Course and user searches built by SearchHelper and portal role searches, run on the database as their
 * loaders run them.
 */
class SearchHelperTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void courseInfoSearchFindsByIdentifier() throws Exception
  {
    String tag = "SRCH" + System.nanoTime();
    // Two courses share the tag prefix and a third does not, so a StartsWith search must find
    // exactly two.
    Id first = GradebookTestData.course( tag + "-A", null );
    GradebookTestData.course( tag + "-B", null );
    GradebookTestData.course( "OTHER" + System.nanoTime(), null );

    CourseSearch search = SearchHelper.getInfoSearch( CourseSearch.SearchKey.CourseId, SearchOperator.StartsWith, tag,
                                                      Course.ServiceLevel.FULL );
    // The ids are sorted before they are compared, because the search's own order is not asserted.
    List<String> ids = run( search ).stream().map( Course::getCourseId ).sorted().collect( Collectors.toList() );
    assertEquals( List.of( tag + "-A", tag + "-B" ), ids );

    CourseSearch exact = SearchHelper.getInfoSearch( CourseSearch.SearchKey.CourseId, SearchOperator.Equals, tag + "-A",
                                                     Course.ServiceLevel.FULL );
    // Equals on tag-A matches that course alone, and its id is the one created first.
    assertEquals( first, run( exact ).get( 0 ).getId() );
  }

  @Test
  void userNameSearch() throws Exception
  {
    String tag = "srchuser" + System.nanoTime();
    GradebookTestData.user( tag + "a", "Searched" );
    GradebookTestData.user( tag + "b", "Searched" );
    List<User> found = UserDbLoader.Default.getInstance()
        .loadByUserSearch( SearchHelper.getNameSearch( UserSearch.SearchKey.UserName, SearchOperator.StartsWith, tag ) );
    // Both user names start with the tag; the names are sorted because the loader's order is not
    // asserted.
    assertEquals( List.of( tag + "a", tag + "b" ),
                  found.stream().map( User::getUserName ).sorted().collect( Collectors.toList() ) );
  }

  @Test
  void portalRoleSearchByRoleId() throws Exception
  {
    PortalRoleSearch search = new PortalRoleSearch();
    search.setRoleIdParameter( "STUDENT" );
    List<PortalRole> roles = PortalRoleManagerFactory.getInstance().getPortalRoles( search );
    // Exactly one portal role has the role id STUDENT.
    assertEquals( 1, roles.size() );
    assertEquals( "STUDENT", roles.get( 0 ).getRoleID() );
  }

  /**
   * getResults is not typed, so its value is cast unchecked to a list of courses.
   */
  @SuppressWarnings( "unchecked" )
  private static List<Course> run( CourseSearch search ) throws Exception
  {
    // The query is run for its effect alone; getResults on the same query object then gives what
    // it loaded.
    PersistenceServiceFactory.getInstance().getDbPersistenceManager().runDbQuery( search.getQuery() );
    return search.getQuery().getResults();
  }
}
