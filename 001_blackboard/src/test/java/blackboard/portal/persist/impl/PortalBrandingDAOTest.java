/*
 * Groups three checks. A branding is persisted, found by name and by a lower-cased virtual host,
 * then deleted, after which loading by name throws KeyNotFoundException. System registry values
 * and defaults are read back, and the observer role is told apart. Course and organization tool
 * settings lists are expected to be empty.
 */
package blackboard.portal.persist.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.navigation.ToolSettings;
import blackboard.data.registry.SystemRegistryUtil;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.navigation.ToolSettingsManagerFactory;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.portal.data.PortalBranding;
import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Portal branding on PostgreSQL, with the system registry and the observer rules beside it. */
class PortalBrandingDAOTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void brandingIsSavedFoundByHostAndDeleted() throws Exception
  {
    PortalBrandingDAO dao = PortalBrandingDAO.get();
    PortalBranding b = new PortalBranding();
    b.setName("h16pd-brand");
    b.setVirtualHost("H16PD.EXAMPLE");
    dao.persist(b);
    // evictAll after each write keeps the following loads from being answered by entries held from
    // before the write.
    dao.evictAll();
    assertEquals(b.getId(), dao.loadByName("h16pd-brand").getId());
    // the host is matched upper-cased
    assertEquals(b.getId(), dao.safeLoadByVirtualHost("h16pd.example").getId());
    dao.deleteById(b.getId());
    dao.evictAll();
    // After the delete and the eviction, loading by name throws rather than returning null.
    assertThrows(KeyNotFoundException.class, () -> dao.loadByName("h16pd-brand"));
  }

  @Test
  void systemRegistryKeepsValuesAndObserversAreToldApart()
  {
    SystemRegistryUtil.setBoolean("h16pd_flag", true);
    assertTrue(SystemRegistryUtil.getBoolean("h16pd_flag", false));
    // A key that was never set returns the default passed in.
    assertEquals("dflt", SystemRegistryUtil.getString("h16pd_missing", "dflt"));
    User observer = new User();
    observer.setSystemRole(User.SystemRole.OBSERVER);
    assertTrue(ObserverUtil.isObserver(observer));
    // null is passed and expected to give false rather than an exception.
    assertFalse(ObserverUtil.isObserver(null));
  }

  @Test
  void courseAndOrganizationToolsNeedALicence() throws Exception
  {
    // no licence ships, so the licence check leaves both lists empty
    assertTrue(ToolSettingsManagerFactory.getInstance().loadAllToolSettings(ToolSettings.Type.Course, false).isEmpty());
    assertTrue(ToolSettingsManagerFactory.getInstance().loadAllToolSettings(ToolSettings.Type.Organization, false).isEmpty());
  }
}
