package blackboard.platform.filesystem;

import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.BackendProcess;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.service.VirtualInstallationManager;
import blackboard.platform.vxi.service.VirtualInstallationManagerFactory;
import blackboard.util.FileUtil;
import blackboard.util.singleton.SingletonTimerTask;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.util.Calendar;
import java.util.Properties;

/**
 * Deletes files from the recycle bin which have not been modified recently.
 */
@BackendProcess
public class RecycleBinCleanupTask extends SingletonTimerTask
{
  /**
   * The unique key for this task.
   */
  public static final String TASK_KEY = "bb.recyclebin.cleanup";

  /**
   * The unique lock id for this task.  Only one task in the cluster with this lock can be executed at a given time.
   */
  private static final String LOCK_ID = "bb.recyclebin.cleanup.task";

  /**
   * Folder containing recycled temp files.
   */
  private static final String TEMP_FILE_DIR = "bb_tmp";

  /**
   * Task property specifying number of hours to retain temp files in the recycle bin.
   */
  protected static final String TMP_HOURS = "retain-tmp-hours";

  /**
   * Task property specifying number of hours to retain non-temp files in the recycle bin.
   */
  protected static final String HOURS = "retain-hours";

  /**
   * The virtual installation manager.
   */
  private VirtualInstallationManager _vMgr = VirtualInstallationManagerFactory.getInstance();

  /**
   * The context manager.
   */
  private ContextManager _cMgr = ContextManagerFactory.getInstance();

  /**
   * Number of hours to retain temp files in the recycle bin.
   */
  @VisibleForTesting
  protected int _hoursToRetainTmpFiles = 48;

  /**
   * Number of hours to retain non-temp files in the recycle bin.
   */
  @VisibleForTesting
  protected int _hoursToRetainOtherFiles = 168;

  /**
   * Constructor.
   */
  public RecycleBinCleanupTask()
  {
    // Need a unique, specific lock name.
    super(LOCK_ID);
  }

  /**
   * Bad or missing retention settings keep the defaults of 48 hours for temp files and 168 for the
   * rest, with a warning when the value is bad.
   */
  @Override
  public void init(TaskDescriptor td)
  {
    super.init(td);

    Properties props = td.getTaskProperties();

    if (props.containsKey(TMP_HOURS))
    {
      try
      {
        _hoursToRetainTmpFiles = Integer.parseInt(props.getProperty(TMP_HOURS));
      }
      catch (NumberFormatException e)
      {
        LogServiceFactory.getInstance().logWarning(
            String.format(
              "Invalid setting for %s: %s.  Using %d instead.",
              TMP_HOURS,
              props.getProperty(TMP_HOURS),
              _hoursToRetainTmpFiles));
      }
    }

    if (props.containsKey(HOURS))
    {
      try
      {
        _hoursToRetainOtherFiles = Integer.parseInt(props.getProperty(HOURS));
      }
      catch (NumberFormatException e)
      {
        LogServiceFactory.getInstance().logWarning(
            String.format(
              "Invalid setting for %s: %s. Using %d instead.",
              HOURS,
              props.getProperty(HOURS),
              _hoursToRetainOtherFiles));
      }
    }
  }

  /**
   * Every VI is cleaned in turn; an exception from one VI stops the run before later VIs.
   */
  @Override
  public void execute() throws Exception
  {
    for (VirtualInstallation vi : _vMgr.getAllVirtualInstallations())
    {
      cleanupVI(vi);
    }
  }

  /**
   * Cleanup the recycle bin for a specific virtual installation.
   *
   * @param vInst the virtual installation.
   * @throws Exception if an error occurs.
   */
  private void cleanupVI(VirtualInstallation vInst) throws Exception
  {
    // Sets the context first, since getRecycleDirectory picks its VI from the current context.
    _cMgr.setContext(vInst);
    try
    {
      FileSystemService fss = FileSystemServiceFactory.getInstance();
      File recycleDir = fss.getRecycleDirectory();
      File tmpDir = new File(recycleDir, TEMP_FILE_DIR);

      Calendar cutoffTmp = Calendar.getInstance();
      // With 48 hours, a temp file last modified before now minus 48 hours is purged.
      cutoffTmp.add(Calendar.HOUR, -_hoursToRetainTmpFiles);

      Calendar cutoff = Calendar.getInstance();
      cutoff.add(Calendar.HOUR, -_hoursToRetainOtherFiles);

      purgeOldFiles(tmpDir, cutoffTmp);
      // bb_tmp sits inside recycleDir, so this second pass visits temp files again with the longer
      // cutoff; the first pass has already removed the old ones.
      purgeOldFiles(recycleDir, cutoff);
    }
    finally
    {
      _cMgr.releaseContext();
    }
  }

  /**
   * Recursively purge old files starting at the specified directory.
   *
   * @param parentDir the directory to start with.
   * @param cutoff the oldest date to keep.
   */
  private void purgeOldFiles(File parentDir, Calendar cutoff)
  {
    File[] children = parentDir.listFiles();
    if (children != null)
    {
      for (File child : children)
      {
        Calendar lastModified = Calendar.getInstance();
        // The timestamp is taken before recursing, since deleting children can change the
        // directory's modified time.
        lastModified.setTimeInMillis(child.lastModified());
        if (child.isDirectory())
        {
          purgeOldFiles(child, cutoff);
        }

        // A directory goes only once it is old and, after the recursive purge, empty; list() is
        // checked again because children may have been deleted.
        if (lastModified.before(cutoff) && (!child.isDirectory() || child.list().length == 0))
        {
          if (!FileUtil.delete(child))
          {
            LogServiceFactory.getInstance().logError(String.format("Couldn't purge %s from recycle bin.",
              child.getAbsolutePath()));
          }
        }
      }
    }
  }
}
