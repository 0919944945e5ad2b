package blackboard.platform.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.data.registry.SystemRegistryUtil;
import blackboard.platform.vxi.VIHostUpgradeListener;
import blackboard.test.PlatformTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A bound upgrade listener that has not run yet is due; the handler runs it (off the start thread,
 * under the singleton lock) and records the version, after which it is no longer due.
 */
public class UpgradeHandlerTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  private static boolean containsViListener(List<UpgradeListener> listeners)
  {
    return listeners.stream().anyMatch(l -> l instanceof VIHostUpgradeListener);
  }

  @Test
  void runsDueListenerAndRecordsVersion() throws Exception
  {
    String version = UpgradeHandler.getCurrentVersion();
    UpgradeListener vi = new VIHostUpgradeListener();
    // Blanking the recorded version makes the listener due, whatever earlier runs recorded.
    SystemRegistryUtil.setString(vi.getFullRegistryKey(), "");

    List<UpgradeListener> due = UpgradeHandler.extensionsNeedingUpdates(version);
    assertTrue(containsViListener(due));

    Thread thread = new UpgradeHandler().runExtensionsAsyncSingleton(due, version);
    assertNotNull(thread);
    // Waits at most 60 s. If the run takes longer, the version check below fails rather than the
    // test hanging.
    thread.join(60000);

    assertEquals(version, UpgradeHandler.getLastProcessedVersion(vi.getFullRegistryKey()));
    // Recording the current version is what removes the listener from the due list.
    assertFalse(containsViListener(UpgradeHandler.extensionsNeedingUpdates(version)));
  }
}
