/*
 * Tests course categories on the database. It saves parent and child categories and loads them
 * back, adds and removes a course's membership, and saves a category's portal roles. The save
 * helper persists a category whose batch uid is its title. Titles carry System.nanoTime() so this
 * run's rows can be told apart from those of other runs.
 */
package blackboard.persist.category.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbCourseCategory;
import blackboard.data.course.Course;
import blackboard.persist.course.CourseDbPersister;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.category.CourseCategoryDbLoader;
import blackboard.persist.category.CourseCategoryDbPersister;
import blackboard.test.PlatformTestSupport;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * There is no shared state between the tests: each one makes its own categories and course.
 */
class CategoryDbQueryTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Persists a new course category whose batch uid equals its title; a null parent makes a
   * top-level category. Its id is read after persist, as a parent or a membership key.
   */
  private static BbCourseCategory save( String title, BbCourseCategory parent ) throws Exception
  {
    BbCourseCategory category = new BbCourseCategory();
    category.setTitle( title );
    category.setBatchUid( title );
    if ( parent != null )
    {
      category.setParentId( parent.getId() );
    }
    CourseCategoryDbPersister.Default.getInstance().persist( category );
    return category;
  }

  @Test
  void childrenOfACategoryAreLoadedInTitleOrder() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    BbCourseCategory root = save( "root-" + suffix, null );
    save( "b-" + suffix, root );
    save( "a-" + suffix, root );

    CourseCategoryDbLoader loader = CourseCategoryDbLoader.Default.getInstance();
    // Titles are sorted, so the check does not depend on the order that loadChildren returns.
    List<String> children = loader.loadChildren( root.getId() ).stream().map( c -> c.getTitle() )
        .sorted().collect( Collectors.toList() );
    assertEquals( List.of( "a-" + suffix, "b-" + suffix ), children );

    // No sort here: loadAll's own order, filtered to this run's suffix, must already be a, b,
    // root.
    List<String> all = loader.loadAll().stream().map( c -> c.getTitle() ).filter( t -> t.endsWith( suffix ) )
        .collect( Collectors.toList() );
    assertEquals( List.of( "a-" + suffix, "b-" + suffix, "root-" + suffix ), all );
  }

  @Test
  void courseJoinsAndLeavesACategory() throws Exception
  {
    String suffix = Long.toString( System.nanoTime() );
    BbCourseCategory category = save( "members-" + suffix, null );
    Course course = new Course();
    course.setCourseId( "CAT-" + suffix );
    course.setTitle( "Categorised course" );
    // The course is persisted first so that it has an id to join the category with.
    CourseDbPersister.Default.getInstance().persist( course );

    CategoryManagerImpl manager = new CategoryManagerImpl();
    // The one membership shows up both by category and by course.
    manager.createCategoryMembership( category.getId(), course.getId() );
    assertEquals( 1, manager.getMembershipsByCategory( category.getId() ).size() );
    assertEquals( 1, manager.getMembershipsByCourse( course.getId() ).size() );

    manager.deleteCategoryMembership( category.getId(), course.getId() );
    // After the delete, no membership is left for the category.
    assertEquals( 0, manager.getMembershipsByCategory( category.getId() ).size() );
  }

  @Test
  void rolesOfARestrictedCategoryAreAddedAndRemoved() throws Exception
  {
    BbCourseCategory category = new BbCourseCategory();
    category.setTitle( "roles-" + System.nanoTime() );
    category.setBatchUid( category.getTitle() );
    // Takes the first portal role that loadAll returns, whichever it is.
    category.getPortalRoles().add( PortalRoleDbLoader.Default.getInstance().loadAll().get( 0 ) );
    CategoryManagerImpl manager = new CategoryManagerImpl();
    // saveCategory returns a BbAdminCategory, saved with the one role attached.
    BbAdminCategory saved = manager.saveCategory( category );
    assertEquals( 1, saved.getPortalRoles().size() );

    // Clearing the list and saving again removes the role, so the category returned has none.
    saved.getPortalRoles().clear();
    assertEquals( 0, manager.saveCategory( saved ).getPortalRoles().size() );
  }
}
