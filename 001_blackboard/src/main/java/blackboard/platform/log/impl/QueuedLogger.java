/*
 * Collects log entries into an in-memory queue that a consumer drains through removeNextMessage,
 * while a LogSink does the actual recording. The constructor reads verbosity, copyToConsole and
 * logFile from the log definition properties and then hands itself to the sink through
 * initLogSink. doLogMessage builds a LogEntry, may echo it to the console, and enqueues it. open,
 * close, pause and unpause drive the sink's start, stop and flush calls, guarded by the closed and
 * paused flags.
 */
package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogService;
import blackboard.util.BbSystemWrapper;
import blackboard.util.PropertiesReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Vector;

/**
 * This class is the implementation of <code>Log</code> that supports
 * writing to a log in an asynchronous manner.  It relies on an instance
 * of <code>LogSink</code> for the actual implementation details of how
 * the log entries are recorded in any particular instance.
 */
public class QueuedLogger extends BaseLogger implements QueuableLog
{
  public static final String VERBOSITY = "verbosity";
  public static final String COPY_TO_CONSOLE   = "copyToConsole";

  /**
   * Shared between threads that log, which add entries, and the thread that calls
   * removeNextMessage.
   */
  private final Queue _logQueue;
  private final LogSink _sink;

  private final PropertiesReader _logDefProps;
  private final BbLocale         _locale;

  private boolean _copyToConsole;
  /**
   * Set only by close and never cleared, so open refuses to run after it.
   */
  private boolean _closed;
  private boolean _paused;

  ////////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////////

  public QueuedLogger(String name, LogSink sink,
                      PropertiesReader logDefProps,
                      ConfigurationService configService,
                      BbLocale     locale,
                      boolean      isSystemLog) throws InitializationException
  {
    super(name);
    _sink = sink;

    _logDefProps = logDefProps;
    _logQueue    = new Queue();
    _locale      = locale;

    _copyToConsole =_logDefProps.getBooleanProperty(COPY_TO_CONSOLE);

    _closed = false;
    _paused = false;

    // Falls back to the default level's external string when the property is absent; trim
    // tolerates surrounding whitespace.
    final String verbosityParam = _logDefProps.getProperty(VERBOSITY,LogService.Verbosity.DEFAULT.toExternalString()).trim();

    try
    {
      // A failure to parse or set the level is wrapped as an InitializationException inside the
      // action. The resulting PrivilegedActionException is then rethrown as an
      // InitializationException, so construction fails instead of keeping a wrong level.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        @Override
        public Object run() throws Exception
        {
          try
          {
            setVerbosityLevel(LogService.Verbosity.fromExternalString(verbosityParam));
          }
          catch (Exception e1)
          {
            throw new InitializationException(String.format("Failed to set verbosity level of QueueLogger with name %s", name), e1);
          }
          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      throw new InitializationException(e.getMessage(), e);
    }

    setLogFileName(_logDefProps.getProperty("logFile"));
    setIsSystemLog(isSystemLog);
    // Runs last so the sink receives a logger whose name, level, file name and system flag are
    // already set.
    _sink.initLogSink(this,_logDefProps,configService);
  }

  /**
   * Constructor to use for non-system logs.
   *
   * @see #QueuedLogger(String, LogSink, PropertiesReader, ConfigurationService, BbLocale, boolean)
   */
  public QueuedLogger(String name, LogSink sink,
                      PropertiesReader logDefProps,
                      ConfigurationService configService,
                      BbLocale     locale)
  throws InitializationException
  {
    this(name, sink, logDefProps, configService, locale, false);
  }

  ////////////////////////////////////////////////////////////////////
  // Base methods
  ////////////////////////////////////////////////////////////////////

  @Override
  protected void doLogMessage(String text, LogService.Verbosity verbosity)
  {
    doLogMessage(text, null, verbosity);
  }

  @Override
  protected void doLogMessage(String text,
                              Throwable  ex,
                              LogService.Verbosity level)
  {
    LogEntry entry = new LogEntry(text, _locale, ex, level);

    // Timestamps are turned off only for the console copy and restored before enqueueing, so the
    // queued entry keeps its original setting.
    boolean ts = entry.getUseTimestamps();
    entry.setUseTimestamps(false);

    if (_closed)
    {
      // The log can no longer accept entries, so only the console gets this
      BbSystemWrapper.println(entry.toString() + " (log closed)");
    }
    else if ( _copyToConsole)
    {
      BbSystemWrapper.println(entry.toString());
    }

    entry.setUseTimestamps(ts);

    // After close, entries reach only the console and are never queued.
    if (!_closed)
    {
      addEntry(entry);
    }
  }

  @Override
  public void addEntry(LogEntry entry)
  {
    _logQueue.add(entry);
  }

  ////////////////////////////////////////////////////////////////////
  // Delegate methods
  ////////////////////////////////////////////////////////////////////

  @Override
  public void flush()
  {
    _sink.flush();
  }

  @Override
  public boolean isOpen()
  {
    return !_closed;
  }

  @Override
  public void open() throws InitializationException
  {
    if (_closed)
    {
      throw new InitializationException("Log implementation doesn't " +
                                        "support being reopened");
    }

    // Opening does not reset _paused.
    _sink.start();
  }

  @Override
  public void close()
  {
    // Flushing before stopping lets pending entries reach the sink before it stops.
    _sink.flush();
    _sink.stop();
    _closed = true;
  }

  @Override
  public void pause() throws InitializationException
  {
    // Pausing twice throws. While paused the queue still accepts entries, since only the sink is
    // stopped.
    if (_paused)
    {
      throw new InitializationException("Logger for " + _logFile +
                                        " was already paused");
    }

    _sink.flush();
    _sink.stop();
    _paused = true;
  }

  @Override
  public void unpause() throws InitializationException
  {
    if (!_paused)
    {
      throw new InitializationException("Logger for " + _logFile +
                                        " was not paused");
    }

    // The sink is re-initialized before restarting, which lets RollableLogger move the log file
    // between pause and unpause.
    _sink.initialize();
    _sink.start();
    _paused = false;
  }

  @Override
  public int numMessagesInQueue()
  {
    return _logQueue.size();
  }

  @Override
  public LogEntry removeNextMessage()
    throws InterruptedException
  {
    return _logQueue.remove();
  }

  @Override
  public void shutdown()
  {
    _logQueue.shutdown();
  }

  ////////////////////////////////////////////////////////////////////
  // Helper classes
  ////////////////////////////////////////////////////////////////////

  private static class Queue
  {
    /**
     * Longest time, in milliseconds, that remove waits on an empty queue.
     */
    private static final long BLOCK_TIME = 1000;
    private final Vector<LogEntry> _vector;

    private Queue()
    {
      _vector = new Vector<LogEntry>(10);
    }
    
    private final void add(LogEntry item)
    {
      synchronized (_vector)
      {
        _vector.addElement(item);
        // Wakes a consumer waiting in remove so the new entry is taken without sitting out the
        // full timeout.
        _vector.notifyAll();
      }
    }

    @SuppressFBWarnings(value="WA_NOT_IN_LOOP", justification="This is the only condition being waited on, and an empty vector is a valid result")
    private final LogEntry remove()
      throws InterruptedException
    {
      synchronized(_vector)
      {
        // The wait happens once, not in a loop. If the queue is still empty after a timeout, a
        // shutdown notify or a spurious wakeup, remove returns null and callers must handle that.
        if (_vector.isEmpty())
        {
          _vector.wait(BLOCK_TIME);
        }

        LogEntry item = null;

        if (!_vector.isEmpty())
        {
          // Takes the oldest entry, so entries leave in the order they were added.
          item = _vector.firstElement();
          if(null == item)
          {
            BbSystemWrapper.println("null item in remove");
          }
          else
          {
            // removeElement drops the first matching element, which is the one just read.
            _vector.removeElement(item);
          }
        }

        return item;
      }
    }
    
    private final int size()
    {
      return _vector.size();
    }

    private void shutdown()
    {
      synchronized(_vector)
      {
        // If the vector is empty, this will allow remove to return
        // immediately from the wait so the sink can be shut down.
        _vector.notifyAll();
      }
    }
  }
}
