/*
 * Takes one branding through its lifecycle for a unique host name. It is created and found by
 * host, renamed and read back by id, then deleted; afterwards the host falls back to the default
 * branding and a lookup by the old id throws BrandingException. A second test checks that a host
 * with no branding gets the stored default branding.
 */
package blackboard.platform.branding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.branding.common.Branding;
import blackboard.platform.branding.service.BrandingManager;
import blackboard.portal.data.PortalBranding;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BrandingManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void brandForHostIsCreatedFoundUpdatedAndDeleted() throws Exception
  {
    BrandingManager mgr = BrandingManager.Factory.getInstance();
    // nanoTime makes the host unique, so no branding left by an earlier run can answer the lookup.
    String host = "brand-" + System.nanoTime() + ".school.example";
    Branding branding = new Branding();
    branding.setName("Science faculty");
    branding.setHostName(host);
    branding.setAvailableInd(true);
    branding.setCourseNameUsage(PortalBranding.CourseNameUsageType.COURSENAME);

    mgr.createBranding(branding);
    assertEquals("Science faculty", mgr.getBrandingByHostNameAndRole(host, null).getName());

    branding.setName("Science and maths");
    // Updates the same object, whose id createBranding set, so the rename applies to the stored
    // row.
    mgr.updateBranding(branding);
    assertEquals("Science and maths", mgr.getBrandingById(branding.getId()).getName());

    mgr.deleteBrandingById(branding.getId());
    // After the delete, the host lookup still returns a branding, namely the default one, rather
    // than null.
    assertTrue(mgr.getBrandingByHostNameAndRole(host, null).isDefault());
    assertThrows(BrandingException.class, () -> mgr.getBrandingById(branding.getId()));
  }

  @Test
  void unknownHostGetsTheDefaultBranding() throws Exception
  {
    Branding branding = BrandingManager.Factory.getInstance().getBrandingByHostNameAndRole("nowhere.example", null);
    assertTrue(branding.isDefault());
    // The id equals the one from getDefaultBranding, so the fallback is the stored default and not
    // a fresh object.
    assertEquals(BrandingManager.Factory.getInstance().getDefaultBranding().getId(), branding.getId());
  }
}
