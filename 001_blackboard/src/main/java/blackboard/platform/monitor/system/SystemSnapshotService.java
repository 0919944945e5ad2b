package blackboard.platform.monitor.system;

import blackboard.platform.monitor.MonitorEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * Takes, lists and deletes system snapshots.
 */
public interface SystemSnapshotService
{
  /**
   * Same as createSnapshot(null): no triggering event is written.
   */
  SystemSnapshot createSnapshot() throws IOException;

  /**
   * @param event the event that made the snapshot be taken, written into it; may be null
   */
  SystemSnapshot createSnapshot(MonitorEvent<?> event) throws IOException;

  /**
   * @return false when the name points outside the snapshot folder
   */
  boolean deleteSnapshot(String filename) throws IOException;

  /**
   * @return the snapshots, newest first
   */
  List<SystemSnapshot> getSnapshots();

  SystemSnapshot getSnapshot(Calendar timestamp) throws FileNotFoundException;
}
