/*
 * Checks ModuleUtil's enrollment limit against the administrator's count of full-service-level
 * courses, and checks the catalog addresses it builds.
 */
package blackboard.platform.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.course.Course;
import blackboard.persist.user.UserDbLoader;
import blackboard.portal.servlet.CMSCourseUtil;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModuleUtilTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void enrollmentsBelowTheRegistryLimitAreNotTooMany() throws Exception
  {
    var admin = UserDbLoader.Default.getInstance().loadByUserName("administrator").getId();
    // The limit is 100, and the last assertion of the test ties the enrollment check to a course
    // count above it.
    assertEquals(100, ModuleUtil.getMaxNumberOfEnrollmentsToDisplay());
    int courses = CMSCourseUtil.getCourseOrgCount(admin, Course.ServiceLevel.FULL);
    assertFalse(ModuleUtil.userHasTooManyEnrollments(admin, Course.ServiceLevel.FULL));
    // Compares the check with the count read directly. Together with the line before, this holds
    // only while the administrator has at most 100 such courses.
    assertEquals(courses > 100, ModuleUtil.userHasTooManyEnrollments(admin, Course.ServiceLevel.FULL));
  }

  @Test
  void catalogAddressesComeFromTheNavigationItems() throws Exception
  {
    // Course catalog addresses carry type=Course, and organisation ones carry type=Club.
    assertTrue(ModuleUtil.getCourseCatalogUrl().contains("type=Course"));
    assertTrue(ModuleUtil.getMyCoursesCatalogUrl().contains("type=Course"));
    assertTrue(ModuleUtil.getOrgCatalogUrl().contains("type=Club"));
    assertTrue(ModuleUtil.getMyOrgsCatalogUrl().contains("type=Club"));
  }
}
