package blackboard.util.singleton;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.CalendarUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Calendar;

/**
 * Basic locking implementation for controlling concurrency between parent and child vms with the same file lock.
 * The implementation below honors the RandomAccessFile convention of closing channels and streams in order to
 * achieve native locking semantics. In our use cases, we do not close the protecting RandomAccessFile and instead
 * hold it open for the entire lifecycle of the job.
 */
public class NativeFileSingleton extends AbstractSingleton
{
  @VisibleForTesting static final String LOCKS_DIR = "locks";

  private static final String CALENDAR_FORMAT = "yyyyy.MMMMM.dd GGG hh:mm:ss.SSS aaa Z";

  private FileLock _lock;
  
  private FileChannel _channel = null;
  
  protected Calendar _lastExecuted = null;

  protected NativeFileSingleton(String lockFile)
  {
    super(lockFile);
    
    // Only a warning here; the key is still used as the file name inside the locks directory.
    if (null != lockFile && lockFile.contains(File.separator))
    {
      LogServiceFactory.getInstance().logWarning(getLockMessage("Invalid lock filename '%s'", lockFile));
    }
  }

  @Override
  public boolean isLockGranted()
  {
    return _lock != null && _lock.isValid();
  }

  @Override
  public boolean open()
  {
    // Check to see if we have already opened
    if (null != _lock) // already owns the lock
    {
      // If we have a lock then we can assume that it's valid
      // An invalid lock would be the result of another process closing the file
      // handle, so we should never end up in here in that case.
      return true;
    }
    try
    {
      File lockFile = createLockFile();
      // The channel stays open for as long as the lock is held, because closing it would release
      // the native lock.
      _channel = new RandomAccessFile(lockFile, "rw").getChannel();  // the 'rw' will create the file if it doesn't already exist
      // Attempt to lock the file.
      try
      {
        // tryLock returns null when another process holds the lock, and it throws if this JVM
        // already holds an overlapping lock. Either way open returns false.
        _lock = _channel.tryLock();  // non-blocking lock
      }
      catch (OverlappingFileLockException | IOException ex)
      {
        // The lock could not be acquired; continue on to finally so that
        // the channel is released and set to null.
      }
      catch (Error err)
      {
        // Tolerate errors caused by an IOException
        if (!(err.getCause() instanceof IOException))
        {
          throw err;
        }
      }
      if (_lock != null)  // want nullpointer if locked but no channel
      {
        // Fetch the last execution date from the file if it exists
        // This provides the persistence across multiple processes (or on restart)
        try
        {
          // The whole file is the stored timestamp, so an empty file leaves _lastExecuted
          // unchanged.
          ByteBuffer dst = ByteBuffer.allocate((int) _channel.size());
          _channel.read(dst, 0L);

          String stmp = new String(dst.array(), StandardCharsets.UTF_8);
          if (StringUtil.notEmpty(stmp))
          {
            _lastExecuted = parseTimestamp(stmp);
          }
        }
        catch (Exception e)
        {
          LogServiceFactory.getInstance().logError(getLockMessage("Unable to read lock"), e);
          // If the stamp can't be read, the lock is given up rather than kept with an unknown last
          // run.
          close();
        }
      }
    }
    catch (Throwable exc)
    {
      ExceptionUtil.checkForThreadDeath(exc);
      // A FileNotFoundException is treated as a common contention case and is not logged.
      close();  // close unless initial errors when file open fails - by definition no channel
      // Don't report failure to open lock when the file existed but could
      // not be locked by another process (common possibility).
      if (!(exc instanceof FileNotFoundException))
      {
        LogServiceFactory.getInstance().logError(getLockMessage("Error getting lock on file"), exc);
      }
    }
    finally
    {
      // We must release the channel if we have one but don't have a lock
      if (((_lock == null) ^ (_channel == null)))  // XOR close lock & channel together as a pair when only one is initialized
      {
        close();
      }
    }

    return (_lock != null);
  }

  /**
   * Attempts to create the file lock
   * @return a reference to the lock file
   * @throws IOException
   */
  private File createLockFile() throws IOException
  {
    File lockFile = getLockFile();
    FileUtil.createNewFile(lockFile, true);
    return lockFile;
  }

  /**
   * Returns the lock file for this singleton's key
   * @return the lock file inside the lock directory
   * @throws IOException if the key is empty
   */
  private File getLockFile() throws IOException
  {
    if (StringUtil.isEmpty(_key))
    {
      throw new IOException(getLockMessage("Invalid lock filename specified (null)"));
    }
    return new File(getLockDir(), _key);
  }

  @Override
  public boolean isIntervalOk(int interval)
  {
    return isIntervalOk(interval, _lastExecuted == null ? 0l : _lastExecuted.getTimeInMillis());
  }

  @Override
  public void close()
  {
    try
    {
      if (_lock != null)
      {
        try
        {
          // Each release is attempted and logged separately, so a failed lock release still closes
          // the channel. The fields are always cleared.
          _lock.release();
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError(getLockMessage("lock close failed"), t);
        }
      }
      if (_channel != null)
      {
        try
        {
          _channel.close();
        }
        catch (Throwable t)
        {
          ExceptionUtil.checkForThreadDeath(t);
          LogServiceFactory.getInstance().logError(getLockMessage("lock close failed"), t);
        }
      }
    }
    finally
    {
      _lock = null;
      _channel = null;
    }
  }

  @Override
  public void removeLock()
  {
    removeLock(false);
  }

  @Override
  public void updateExecutionTime(Calendar executionTime)
  {
    // The stamp can only be written while holding the lock, because _channel exists only then.
    if (null == _lock)
    {
      throw new IllegalStateException(getLockMessage("lock must be open to update execution time"));
    }

    // Convert calendar to string ,then write to the file
    _lastExecuted = executionTime;
    String stmp = generateTimestamp(_lastExecuted);
    
    try
    {
      ByteBuffer buffer = ByteBuffer.wrap(stmp.getBytes(StandardCharsets.UTF_8));
      // Writes from offset 0 without truncating, so a shorter stamp could leave trailing bytes
      // from an earlier one. The fixed format keeps the lengths close. force(true) persists the
      // stamp for other processes and for restarts.
      _channel.write(buffer, 0L);
      _channel.force(true);      
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError(getLockMessage("channel write failure"), e);
      throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
    }
  }
  
  @Override
  public Calendar getExecutionStamp()
  {
    return _lastExecuted;
  }

  /**
   * Refuses to delete while this instance holds the lock. With failOnError false, failures are
   * only logged.
   */
  public void removeLock(boolean failOnError)
  {
    if (_lock != null)
    {
      throw new IllegalStateException(getLockMessage("Can't remove lockfile when singleton is still open"));
    }
    try
    {
      final File lockFile = getLockFile();
      // Runs with this class's privileges so callers with fewer file permissions can still delete.
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
        
        if (!FileUtil.delete(lockFile))
        {
          throw new IOException(getLockMessage("could not delete file: " + lockFile.getAbsolutePath()));
        }
        return null;
      });
    }
    catch (Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      if (failOnError)
      {
        if (t instanceof RuntimeException)
        {
          throw (RuntimeException) t;
        }
        else
        {
          throw new RuntimeException(t);
        }
      }
      LogServiceFactory.getInstance().logError(getLockMessage("lock deletion failed for " + _key), t);
    }
  }
  
  public boolean lockFileExists()
  {
    try
    {
      return getLockFile().exists();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
  * Returns a string representation of the time supplied.
   * @param Calendar timestamp
   * @return String timestamp
   */
  protected String generateTimestamp(Calendar timestamp)
  {
    return CalendarUtil.calendarToString(timestamp, CALENDAR_FORMAT);
  }

  /**
   * Returns a File object representing the lock directory
   */
  static File getLockDir()
  {
    return new File(ConfigurationServiceFactory.getInstance().getSharedContentDir(), LOCKS_DIR);
  }

  /**
  * Returns a Calendar object previously converted from a string to the original time supplied.
   * @param String timestamp
   * @return Calendar representation of the timestamp
   */
  private Calendar parseTimestamp(String timestamp)
  {
    return CalendarUtil.stringToCalendar(timestamp, CALENDAR_FORMAT);
  }

  static void createLockDir()
  {
    File lockDir = getLockDir();
    // mkdirs returns false when the directory already exists, so this throws in that case as well.
    if (!lockDir.mkdirs())
      throw new RuntimeException("Error creating locks directory: " + lockDir.getAbsolutePath());
  }

  static boolean isLockDirAvailable()
  {
    File lockDir = getLockDir();
    return lockDir.exists() && lockDir.isDirectory();
  }

}
