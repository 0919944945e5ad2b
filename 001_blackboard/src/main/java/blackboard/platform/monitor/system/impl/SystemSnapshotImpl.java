package blackboard.platform.monitor.system.impl;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.monitor.system.SystemSnapshot;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A snapshot file named <code>snapshot_yyyyMMdd_HHmmss_SSS.zip</code> in the snapshot folder
 * (<code>logs/snapshots</code> under the platform's home folder); its time comes from its name.
 */
public class SystemSnapshotImpl implements SystemSnapshot
{
  private static final String TIME_FORMAT = "yyyyMMdd_HHmmss_SSS";
  /**
   * Matches only names the first constructor writes: eight date digits, six time digits and three
   * millisecond digits, as in TIME_FORMAT.
   */
  private static final Pattern NAME = Pattern.compile("snapshot_(\\d{8}_\\d{6}_\\d{3})\\.zip");

  private final File _file;
  private final Calendar _time;

  /**
   * The snapshot of the given time in the folder.
   */
  public SystemSnapshotImpl(File dir, Calendar time)
  {
    // Cloned so later changes to the caller's calendar do not move this snapshot's time.
    _time = (Calendar) time.clone();
    // Formatted in the default time zone, as parsing in the other constructor is, so a name read
    // back in the same zone gives the same instant.
    _file = new File(dir, "snapshot_" + new SimpleDateFormat(TIME_FORMAT).format(time.getTime()) + ".zip");
  }

  /**
   * The snapshot of an existing file; a name without a time gives the file's modification time.
   */
  public SystemSnapshotImpl(File file)
  {
    _file = file;
    // Set from the modification time first, so that time stays when the name does not match or
    // fails to parse; a missing file gives 0, the epoch.
    _time = Calendar.getInstance();
    _time.setTimeInMillis(file.lastModified());
    Matcher m = NAME.matcher(file.getName());
    if (m.matches())
    {
      try
      {
        _time.setTime(new SimpleDateFormat(TIME_FORMAT).parse(m.group(1)));
      }
      catch (ParseException e)
      {
        // keeps the modification time
      }
    }
  }

  /**
   * @return the folder holding the snapshots
   */
  public static File getSnapshotDirectory()
  {
    // Built anew from the configured home folder on each call; the folder is not created here.
    return new File(new File(ConfigurationServiceFactory.getInstance().getBlackboardDir(), "logs"), "snapshots");
  }

  @Override
  public Calendar getTime()
  {
    return _time;
  }

  @Override
  public File getFile()
  {
    return _file;
  }
}
