package blackboard.platform.monitor.system.impl;

import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.monitor.impl.MonitorServiceEx;
import blackboard.platform.monitor.log.LogMonitor;
import blackboard.platform.monitor.log.LogMonitorServiceFactory;
import blackboard.platform.monitor.log.impl.LogMonitorImpl;
import blackboard.platform.monitor.memory.MemoryMonitorServiceFactory;
import blackboard.platform.monitor.memory.MemoryPoolInfo;
import blackboard.platform.monitor.system.SystemInfoServiceFactory;
import blackboard.platform.monitor.system.SystemSnapshot;
import blackboard.platform.monitor.system.SystemSnapshotService;
import blackboard.platform.monitor.thread.ThreadMonitorServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.zip.BbZipOutputStream;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.tools.zip.ZipEntry;

/**
 * Implementation of {@link SystemSnapshotService}.
 */
public class SystemSnapshotServiceImpl implements SystemSnapshotService
{
 
  /**
   * Regular expression to match the naming pattern for
   * the snapshot file.
   * @see #FILTER
   */
  private static final Pattern PATTERN = Pattern.compile("snapshot_.*\\d*\\.zip");
  
  /**
   * Separator text for the system info output.
   */
  private static final String SEPARATOR = "-----------------------------------------------";
  
  /**
   * The snapshot directory.
   */
  private final File _snapshotDir;
  
  /**
   * {@link FileFilter} implementation to discern snapshot 
   * files from other files in the snapshot directory. Name
   * must match {@link #PATTERN} in order to be valid.
   */
  public static final FileFilter FILTER = (File pathname) ->
  {
    // find() matches anywhere in the name, so any name that contains "snapshot_" and later ".zip"
    // (with any character in the dot's place) passes the filter.
    return PATTERN.matcher(pathname.getName()).find();
  };
  
  /**
   * Constructor.
   */
  public SystemSnapshotServiceImpl()
  {
    _snapshotDir = SystemSnapshotImpl.getSnapshotDirectory();
    // A failure to create the directory is only logged; later writes into it will then fail.
    if( !_snapshotDir.exists() && !_snapshotDir.mkdirs() )
    {
      LogServiceFactory.getInstance().logWarning(
        "Unable to create snapshot dir: " + _snapshotDir);
    }
  }
  
  /**
   * @return the snapshot directory.
   */
  public File getSnapshotDir()
  {
    return _snapshotDir;
  }
  
  @Override
  public SystemSnapshot createSnapshot() throws IOException
  {
    return createSnapshot(null);
  }
  
  /**
   * Deletes the snapshot file with the specified name
   * in the {@link SystemSnapshotImpl#getSnapshotDirectory()}.
   * If it does not exist the method is effectively a no-op.
   * @param filename the snapshot file name, not <code>null</code>
   *                 or empty.
   * @throws IOException
   */
  @Override
  public boolean deleteSnapshot( String filename ) throws IOException
  {
    File dir = SystemSnapshotImpl.getSnapshotDirectory();
    File file = new File(dir, filename);
    // Resolves both paths canonically so a name like "../x" or an absolute path cannot delete a
    // file outside the snapshot directory; such names return false.
    if( !file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath()) )
    {
      return false;
    }
    if( file.exists() )
    {
      return FileUtil.delete(file);
    }
    // A missing file counts as success, so repeated deletes of the same name return true.
    return true;
  }
  
  /**
   * Writes the system info, including an optional event that triggered
   * a snapshot to be created.
   * <br/><br/>
   * <b>Note:</b> This method does not close the zip stream.
   * @param zip the zip stream, not <code>null</code>.
   * @param snap the system snapshot, not <code>null</code>.
   * @param event the optional event, may be <code>null</code>.
   * @throws IOException
   */
  private void writeSystemInfo(BbZipOutputStream zip, SystemSnapshot snap, MonitorEvent<?> event)
    throws IOException
  {
    final ZipEntry info = new ZipEntry("system-info.txt");
    try
    {
      zip.putNextEntry(info);
      // The writer is flushed but never closed, since closing it would close the shared zip
      // stream.
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(zip, "UTF-8"));
      // The default SimpleDateFormat uses the default locale's short date and time pattern.
      pw.println(new SimpleDateFormat().format(snap.getTime().getTime()));
      pw.println(SEPARATOR);
      pw.println();
      
      if( event != null )
      {
        pw.println("Event");
        pw.println(SEPARATOR);
        pw.println(event);
        pw.println(SEPARATOR);
        pw.println();
      }
      
      pw.println("JVM");
      pw.println(SEPARATOR);
      pw.println(SystemInfoServiceFactory.getInstance().getJvmInfo());
      pw.println(SEPARATOR);
      pw.println();
      
      pw.println("OS");
      pw.println(SEPARATOR);
      pw.println(SystemInfoServiceFactory.getInstance().getOsInfo());
      pw.println(SEPARATOR);
      pw.println();
      
      pw.println("Memory");
      pw.println(SEPARATOR);
      List<MemoryPoolInfo> pools = MemoryMonitorServiceFactory.getInstance().getMemoryPools();
      for( MemoryPoolInfo pool : pools )
      {
        pw.print(pool.getPoolName());
        pw.print(" - TYPE: " + pool.getMemoryType().name());
        MemoryUsage u = pool.getMemoryUsage();
        pw.print(" INIT: " + u.getInit());
        pw.print(" USED: " + u.getUsed());
        pw.print(" COMMITTED: " + u.getCommitted());
        // MAX is -1 when the pool has no defined limit.
        pw.print(" MAX: " + u.getMax());
        pw.println();
      }
      pw.println(SEPARATOR);
      pw.println();
      
      pw.flush();
    }
    finally
    {
      // Closed in finally so a failure here still ends the entry before the next one is opened.
      zip.closeEntry();
    }
  }
  
  /**
   * Takes a thread dump and writes it to a file named thread-dump.txt
   * that is appended to the zip file.
   * <br/><br/>
   * <b>Note:</b> This method does not close the zip stream.
   * @param zip the zip stream, not <code>null</code>.
   * @throws IOException 
   */
  private void writeThreadDump(BbZipOutputStream zip) throws IOException
  {
    final ZipEntry info = new ZipEntry("thread-dump.txt");
    try
    {
      zip.putNextEntry(info);
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(zip, "UTF-8"));
      List<ThreadInfo> threads = ThreadMonitorServiceFactory.getInstance().getThreadDump();
      for( ThreadInfo thread : threads )
      {
        pw.print(thread.getThreadName());
        pw.print(" ID: " + thread.getThreadId());
        pw.println(" State: " + thread.getThreadState().name());
        for( StackTraceElement ste : thread.getStackTrace() )
        {
          // Each trace holds at most MAXIMUM_STACKTRACE_DEPTH frames of the thread service.
          pw.println("\t" + ste);
        }
        pw.println();
      }
      pw.flush();
    }
    finally
    {
      zip.closeEntry();
    }
  }
  
  /**
   * Appends the buffers of all registered {@link LogMonitorImpl}s
   * in the {@link MonitorServiceEx} to the system snapshot file.
   * <br/><br/>
   * <b>Note:</b> This method does not close the zip stream.
   * @param zip the zip stream, not <code>null</code>.
   * @throws IOException
   */
  private void writeLogBuffers(BbZipOutputStream zip) throws IOException
  {
    // One writer wraps the zip for all log entries; it is flushed inside each entry so no text
    // spills into the next one.
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(zip, "UTF-8"));
    @SuppressWarnings("unchecked")
    final MonitorServiceEx<LogMonitor> mse = (MonitorServiceEx<LogMonitor>)
      LogMonitorServiceFactory.getInstance();
    
    for( LogMonitor monitor : mse.getRegisteredMonitors() )
    {
      // Only LogMonitorImpl instances have a buffer, so other registered monitors are skipped.
      if( monitor instanceof LogMonitorImpl )
      {
        LogMonitorImpl lmi = (LogMonitorImpl) monitor;
        // Two monitors whose names sanitize to the same entry name would produce a duplicate zip
        // entry.
        final ZipEntry log = new ZipEntry(sanitizeLogName(lmi.getLogName()));
        try
        {
          zip.putNextEntry(log);
          pw.println(lmi.getBuffer());
          pw.flush();
        }
        finally
        {
          zip.closeEntry();
        }
      }
    }
  }
  
  /**
   * Replaces any backslash with forward slash and strips any leading forward
   * slashes. Then ensures the name starts with "logs/" and has an extension
   * of ".log".
   * @param logName the name of the log to sanitize, not <code>null</code>.
   * @return the sanitized log name.
   */
  private String sanitizeLogName(String logName)
  {
    // Example: "\\app\\err" becomes "/app/err", then "app/err", then "logs/app/err.log".
    logName = logName.replace('\\', '/');
    while( logName.startsWith("/") )
    {
      logName = logName.substring(1);
    }
    if( !logName.startsWith("logs/") )
    {
      logName = "logs/" + logName;
    }
    if( !logName.endsWith(".log") )
    {
      logName = logName + ".log";
    }
    
    return logName;
  }
  
  @Override
  public SystemSnapshot createSnapshot(final MonitorEvent<?> event) throws IOException
  {
    try 
    {
      return AccessController.doPrivileged((PrivilegedExceptionAction<SystemSnapshot>) () -> {
        SystemSnapshot snapshot = new SystemSnapshotImpl(getSnapshotDir(), 
          Calendar.getInstance());
              
        // Open the zip output stream
        BbZipOutputStream zip = new BbZipOutputStream(snapshot.getFile());
        try
        {
          writeSystemInfo(zip, snapshot, event);
          writeThreadDump(zip);
          writeLogBuffers(zip);
        }
        finally
        {
          // Always closed, even on a write error, which can leave a partial snapshot file behind.
          zip.flush();
          zip.close();
        }
        
        return snapshot;
      });
    } catch (PrivilegedActionException err) {
        // The action throws only IOException as a checked exception, so the cause is cast back to
        // it.
        throw (IOException) err.getCause();
    }
  }
  
  @Override
  public List<SystemSnapshot> getSnapshots()
  {
    File[] files = getSnapshotDir().listFiles(FILTER);
    // listFiles returns null when the directory is missing or cannot be read.
    if( files == null )
    {
      // Snapshot directory is missing or unreadable
      return Collections.emptyList();
    }
    final List<SystemSnapshot> snapshots = new ArrayList<>(files.length);
    for( File file : files )
    {
      snapshots.add(new SystemSnapshotImpl(file));
    }
    // Newest snapshot first.
    Collections.sort(snapshots, (SystemSnapshot snap1, SystemSnapshot snap2) ->
    {
      // Reverse order
      return snap2.getTime().compareTo(snap1.getTime());
    });
    return Collections.unmodifiableList(snapshots);
  }
  
  @Override
  public SystemSnapshot getSnapshot(Calendar timestamp) throws FileNotFoundException
  {
    SystemSnapshotImpl snapshot = new SystemSnapshotImpl(getSnapshotDir(), timestamp);
    // The file name is derived from the timestamp, so it must match the time used when the
    // snapshot was created.
    if( snapshot.getFile().canRead() )
    {
      return snapshot;
    }
    throw new FileNotFoundException(snapshot.getFile().getName());
  }
}
