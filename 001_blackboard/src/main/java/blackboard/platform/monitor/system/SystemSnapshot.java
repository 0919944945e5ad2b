package blackboard.platform.monitor.system;

import java.io.File;
import java.util.Calendar;

/**
 * A system snapshot: a zip file holding the system information, a thread dump and the recent log
 * lines at one moment.
 */
public interface SystemSnapshot
{
  /**
   * @return when the snapshot was taken
   */
  Calendar getTime();

  /**
   * @return the snapshot's zip file
   */
  File getFile();
}
