/*
 * Gets the course structure cache from its factory and looks up en_US structures: the "blank"
 * structure is found by id, the locale holds exactly one structure, and an unknown id gives null.
 */
package blackboard.data.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CourseStructureCacheTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void structuresOfTheLocaleFolderAreFoundById()
  {
    CourseStructureCache cache = CourseStructureCache.Factory.getInstance();
    assertEquals( "blank", cache.getByIdAndLocale( "blank", "en_US" ).getId() );
    assertEquals( 1, cache.getByLocale( "en_US" ).size() );
    assertNull( cache.getByIdAndLocale( "no-such-structure", "en_US" ) );
  }
}
