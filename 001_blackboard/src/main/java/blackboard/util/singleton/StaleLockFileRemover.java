package blackboard.util.singleton;

import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.processing.LongRunningTaskThreadPoolServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Logic that attempts to clean up stale lock files. This evaluates task descriptors and their associated
 * lock files and removes unused lock files based on a set of intervals.
 */
public class StaleLockFileRemover
{
  // run check at most once every hour
  private static final int STALE_LOCK_CHECK_FREQUENCY = 60 * 60 * 1000;

  // based on task descriptor's period, multiply up to allow for delayed execution
  // anything older than this will get cleaned up if it is unlocked
  private static final int INTERVAL_MULTIPLIER = 3;

  // files without a task descriptor that are older than this are deleted if they are unlocked
  private static final int MAX_UNLOCKED_FILE_AGE = 48 * 60 * 60 * 1000; // 2 days

  // anything older than this is deleted regardless of locked status
  private static final int MAX_FILE_AGE = 72 * 60 * 60 * 1000; // 3 days

  enum FileStatus
  {
    DoNotDelete,
    DeleteIfUnlocked,
    Delete
    ;
  }

  private AtomicLong _lastStaleLockCheck = new AtomicLong();

  /**
   * Schedules a check for stale lock files
   * @return if the check was run. This is mainly used by unit tests.
   */
  public boolean run(Consumer<Boolean> lockDirAvailabilityConsumer)
  {
    long currentTime = Calendar.getInstance().getTimeInMillis();

    // Throttles to one scan per hour; the first call always runs because the stored time starts at
    // 0.
    if (currentTime - _lastStaleLockCheck.get() < STALE_LOCK_CHECK_FREQUENCY)
    {
      return false; // don't check on every run
    }

    // The timestamp is set before the task is queued, so concurrent calls within the hour are
    // skipped. The check and the set are not one atomic step, though.
    _lastStaleLockCheck.set(currentTime);

    LongRunningTaskThreadPoolServiceFactory.getInstance().executeTask(() ->
    {
      File lockDir = getLockDir();

      // Scans every entry directly under the lock directory.
      for (File lockFile : lockDir.listFiles())
      {
        if (lockFile.isDirectory())
        {
          // log an error (unexpected sub-directory) but don't delete
          // nothing should be touching this directory except for us
          logError("%s: unexpected directory. Only lock files should exist at %s", null, lockFile.getName(), lockDir.getAbsolutePath());
        }
        else
        {
          switch (getFileStatus(lockFile))
          {
            case DoNotDelete:     break;
            case Delete:          delete(lockFile, true);  break;
            case DeleteIfUnlocked: delete(lockFile, false); break;
            default:
              throw new IllegalArgumentException();
          }
        }
      }

      // best-effort delete the lock-dir if it is empty.
      String[] files = lockDir.list();
      if (files != null && files.length == 0)
      {
        // The consumer is told the directory is gone only after it was actually deleted.
        if (FileUtil.delete(lockDir))
        {
          lockDirAvailabilityConsumer.accept(false);
        }
        else
        {
          logError("%s: could not delete", null, lockDir.getAbsolutePath());
        }
      }
      return null;
    }, false, "singleton-factory-lockdir-check");

    return true;
  }

  File getLockDir()
  {
    return NativeFileSingleton.getLockDir();
  }

  /**
   * Helper method to return if a lock file should be deleted.
   */
  FileStatus getFileStatus(File lockFile)
  {
    FileStatus result = null;

    long currentTime = Calendar.getInstance().getTimeInMillis();
    long fileLastModified = lockFile.lastModified();

    TaskDescriptor td = TaskManagerServiceFactory.getInstance().getTaskDescriptor(lockFile.getName());
    if (td != null && td.getPeriod() != null) // task descriptor exists, see how far behind this is
    {
      // A task's file stays while it was modified within three periods. For example, an hourly
      // task's file stays for three hours.
      if (fileLastModified > currentTime - INTERVAL_MULTIPLIER * td.getPeriod()) // if this task shows signs of life, don't delete it yet
      {
        result = FileStatus.DoNotDelete;
      }
      else if (fileLastModified < currentTime - MAX_FILE_AGE) // regardless of locked status, just delete this
      {
        result = FileStatus.Delete;
      }
      else // this is some old task which has lost vitality, if not locked, delete it
      {
        result = FileStatus.DeleteIfUnlocked;
      }
    }
    else // no associated task descriptor, just idly delete files older than a certain age
    {
      if (fileLastModified < currentTime - MAX_FILE_AGE) // regardless of locked status, just delete this
      {
        result = FileStatus.Delete;
      }
      else if (fileLastModified < currentTime - MAX_UNLOCKED_FILE_AGE) // check if we can lock, if so, delete!
      {
        result = FileStatus.DeleteIfUnlocked;
      }
      else // young file, just sit tight
      {
        result = FileStatus.DoNotDelete;
      }
    }
    return result;
  }

  private void delete(File file, boolean force)
  {
    try
    {
      // ensure no one else is grabbing this lock
      NativeFileSingleton lock = new NativeFileSingleton(file.getName());
      // A lock that opens is not held elsewhere, so it is closed and removed through the lock
      // itself. A held file is deleted directly only when force is set.
      if (lock.open())
      {
        lock.close();
        lock.removeLock(true);
      }
      else if (force)
      {
        if (! FileUtil.delete(file))
        {
          logError("%s: could not delete stale lock file", null, file.getName());
        }
      }
    }
    catch (Throwable t)
    {
      // Deletion errors are logged and do not stop the scan of the remaining files.
      ExceptionUtil.checkForThreadDeath(t);
      logError("%s: could not lock and delete stale lock file", t, file.getName());
    }
  }

  static void logError(String msg, Throwable t, Object... args)
  {
    msg = String.format("[StaleLockFileRemover]: " + msg, args);
    if (t == null)
    {
      LogServiceFactory.getInstance().logError(msg);
    }
    else
    {
      LogServiceFactory.getInstance().logError(msg, t);
    }
  }
}
