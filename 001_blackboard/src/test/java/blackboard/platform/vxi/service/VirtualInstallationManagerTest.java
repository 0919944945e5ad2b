package blackboard.platform.vxi.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.test.PlatformTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The host count of an installation is read from the administration database (bbadmin).
 */
class VirtualInstallationManagerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void defaultInstallationHasItsHosts() throws Exception
  {
    VirtualInstallationManager manager = VirtualInstallationManagerFactory.getInstance();
    // Only a lower bound is checked, since the number of hosts depends on the prepared database.
    assertTrue(manager.getHostCount(manager.getDefaultVirtualInstallation()) >= 1);
  }
}
