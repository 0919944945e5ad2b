/*
 * Checks that system information matches the running JVM and operating system. It then runs one
 * snapshot through its whole life: created as a zip, found again by its time and in the list, then
 * deleted by file name.
 */
package blackboard.platform.monitor.system.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.platform.monitor.system.SystemInfoServiceFactory;
import blackboard.platform.monitor.system.SystemSnapshot;
import blackboard.platform.monitor.system.SystemSnapshotServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SystemSnapshotServiceImplTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void systemInfoDescribesTheRunningJvm()
  {
    // The reported JRE version must equal the java.version property.
    assertEquals(System.getProperty("java.version"), SystemInfoServiceFactory.getInstance().getJvmInfo().getJreVersion());
    assertTrue(SystemInfoServiceFactory.getInstance().getOsInfo().toString().contains(System.getProperty("os.name")));
  }

  @Test
  void snapshotIsWrittenListedAndDeleted() throws Exception
  {
    SystemSnapshotServiceImpl service = (SystemSnapshotServiceImpl) SystemSnapshotServiceFactory.getInstance();
    SystemSnapshot snap = service.createSnapshot();
    // The snapshot is a zip that holds both a system information entry and a thread dump entry.
    try (ZipFile zip = new ZipFile(snap.getFile()))
    {
      assertNotNull(zip.getEntry("system-info.txt"));
      assertNotNull(zip.getEntry("thread-dump.txt"));
    }
    // Looking up by the snapshot's time returns the same file.
    assertEquals(snap.getFile(), service.getSnapshot(snap.getTime()).getFile());
    assertTrue(service.getSnapshots().stream().anyMatch(s -> s.getFile().equals(snap.getFile())));
    assertTrue(service.deleteSnapshot(snap.getFile().getName()));
    assertFalse(snap.getFile().exists());
    // A name that climbs out of the snapshot folder is not deleted, and the call gives false.
    assertFalse(service.deleteSnapshot("../../config/service-config.properties"));
  }
}
