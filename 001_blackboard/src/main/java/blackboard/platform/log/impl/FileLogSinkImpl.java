package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * A {@link LogSink} that appends the entries of its log to a file, one entry (with its time stamp)
 * per line. The file is the log's "logFile" property; a relative path is taken in the log folder
 * (blackboard.service.log.param.logdir, "logs" under the home folder by default). A writer thread
 * takes the entries off the log's queue while the sink runs; subclasses may change how an entry is
 * written by overriding {@link #write(LogEntry)}.
 */
public class FileLogSinkImpl implements LogSink
{
  /** Property of the log definition that names the file. */
  public static final String LOG_FILE = "logFile";

  /**
   * This is the same key as LogServiceImpl's logdir parameter, so sink files land in the same
   * folder as the service's logs.
   */
  private static final String LOG_DIR_PARAM = "blackboard.service.log.param.logdir";

  /** The log whose queue the sink drains. */
  protected QueuableLog _log;

  /** The writer thread, made by {@link #initialize()} and started by {@link #start()}. */
  protected Thread _thread;

  private File _file;
  private PrintWriter _out;
  /**
   * Volatile because stop() clears it on another thread while drain() keeps reading it.
   */
  private volatile boolean _running;

  @Override
  public void initLogSink(QueuableLog log, PropertiesReader logDefProps, ConfigurationService configService)
    throws InitializationException
  {
    _log = log;
    String fileName = logDefProps.getProperty(LOG_FILE);
    // A missing or blank file name fails at initialisation, not at the first write.
    if (fileName == null || fileName.trim().length() == 0)
    {
      throw new InitializationException("The log " + log.getLogName() + " names no " + LOG_FILE);
    }
    File file = new File(fileName.trim());
    if (!file.isAbsolute())
    {
      File logDir = configService.resolveFile(configService.getBbProperty(LOG_DIR_PARAM, "logs"));
      file = new File(logDir, fileName.trim());
    }
    _file = file;
    initialize();
  }

  /**
   * Opens the file (appending) and makes a new writer thread, which {@link #start()} starts.
   */
  @Override
  public synchronized void initialize()
    throws InitializationException
  {
    // initialize() may run again, for example to reopen a moved file, so the previous writer is
    // closed first.
    closeFile();
    try
    {
      File dir = _file.getAbsoluteFile().getParentFile();
      if (dir != null && !dir.isDirectory() && !dir.mkdirs())
      {
        throw new IOException("Unable to create log folder " + dir);
      }
      // Opened for appending, so reopening keeps the entries already in the file.
      _out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_file, true), StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      throw new InitializationException("Unable to open log file " + _file, e);
    }
    // The thread is made but not started. A finished thread is not alive either, and
    // Thread.start() throws IllegalThreadStateException on it, so call initialize() again after
    // stop() before start().
    _thread = new Thread(this::drain, "LogSink: " + _file.getName());
  }

  @Override
  public synchronized void start()
    throws InitializationException
  {
    if (_thread == null || _thread.isAlive())
    {
      throw new InitializationException("The sink of " + _file + " is not initialized or already running");
    }
    // Set before starting, otherwise drain() would see false and end at once.
    _running = true;
    _thread.start();
  }

  /**
   * Stops the writer thread after the entry it is writing, then closes the file. Entries still
   * queued stay in the log's queue.
   */
  @Override
  public void stop()
  {
    _running = false;
    Thread thread = _thread;
    // When stop() runs on the writer thread itself, it must not join its own thread.
    if (thread != null && thread != Thread.currentThread())
    {
      // Wakes the writer thread waiting in removeNextMessage() so that it sees _running is false.
      _log.shutdown();
      try
      {
        // Waits at most 5 seconds; if the thread is still writing, the file is closed anyway and
        // that entry goes to standard output.
        thread.join(5000);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
    }
    synchronized (this)
    {
      closeFile();
    }
  }

  /**
   * Writes out the entries queued so far.
   */
  @Override
  public void flush()
  {
    try
    {
      while (_log.numMessagesInQueue() > 0)
      {
        // Can be null when the queue emptied between the count and the take, for example because
        // the writer thread took the entry.
        LogEntry entry = _log.removeNextMessage();
        if (entry != null)
        {
          writeSafely(entry);
        }
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    synchronized (this)
    {
      if (_out != null)
      {
        _out.flush();
      }
    }
  }

  /**
   * @return the file the sink writes to
   */
  public File getFile()
  {
    return _file;
  }

  /**
   * Writes one entry to the file. When the file is closed the entry goes to standard output, so it
   * is not lost.
   */
  protected void write(LogEntry entry)
  {
    synchronized (this)
    {
      if (_out == null)
      {
        BbSystemWrapper.println(entry.toString() + " (log closed)");
        return;
      }
      _out.println(entry.toString());
      // Flushed after every entry, so the file does not have to wait for flush().
      _out.flush();
    }
  }

  private void writeSafely(LogEntry entry)
  {
    try
    {
      write(entry);
    }
    catch (RuntimeException e)
    {
      // A failing entry must not stop the writer thread.
      BbSystemWrapper.println("Unable to write log entry to " + _file + ": " + e);
    }
  }

  /**
   * A null entry only means none came in time; the loop checks _running again. An interrupt ends
   * the loop and keeps the interrupt flag set.
   */
  private void drain()
  {
    try
    {
      while (_running)
      {
        LogEntry entry = _log.removeNextMessage();
        if (entry != null)
        {
          writeSafely(entry);
        }
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  private void closeFile()
  {
    if (_out != null)
    {
      _out.close();
      _out = null;
    }
  }
}
