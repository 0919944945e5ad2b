/*
 * Wraps another QueuableLog, forwarding every logging, lifecycle and queue call to it and adding a
 * daily rollover. The constructor builds a single-thread daemon scheduler and schedules a
 * LogRolloverThread to run first at the next midnight and then every 24 hours. Each run pauses the
 * delegate, moves its file to a dated backup name, and unpauses so the delegate's sink starts on a
 * new file. Errors from the move are logged only after unpausing. close stops the scheduler before
 * closing the delegate.
 */
package blackboard.platform.log.impl;

import blackboard.base.InitializationException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogService;
import blackboard.util.BbSystemWrapper;
import blackboard.util.CalendarUtil;
import blackboard.util.ExecutorUtil;
import blackboard.util.FileUtil;
import blackboard.util.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is a wrapper around a QueuableLog instance that adds
 * the functionality to roll the log file once per day.
 *
 */
public class RollableLogger implements QueuableLog
{
  private final QueuableLog _delegate;
  private ScheduledThreadPoolExecutor _scheduler;
  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms.
   */
  private static final long ONE_DAY_IN_MS = 1000L * 60 * 60 * 24;
  
  public RollableLogger(QueuableLog delegate)
  {
    _delegate = delegate;

    String poolName = RollableLogger.class.getSimpleName();
    // Only the pool name depends on this check, for example "RollableLogger (logs/app.log)".
    // LogRolloverThread's constructor below calls getLogName, which forwards to the delegate.
    if(null != delegate)
    {
      poolName += " (" + delegate.getLogFileName() + ")";      
    }

    // A single core thread means two rollovers never run at the same time.
    _scheduler = new ScheduledThreadPoolExecutor(1,new NamedThreadFactory(poolName)
    {
      @Override
      public Thread newThread(final Runnable r)
      {
        final Thread t = super.newThread(r);
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
          @Override
          public Object run() {
            // Each scheduler thread runs with this class's class loader as its context loader,
            // which is set inside a privileged block.
            t.setContextClassLoader(RollableLogger.class.getClassLoader());
            return null;
          }
        });
        // As a daemon thread it does not keep the JVM alive on shutdown.
        t.setDaemon(true);
        return t;
      }
    });

    Calendar now = Calendar.getInstance();
    long midnight = CalendarUtil.getNextMidnight(now).getTimeInMillis();

    LogRolloverThread t = new LogRolloverThread(this);
    // The initial delay is the time left until midnight, so at 23:30 it is 1,800,000 ms. Later
    // runs follow at fixed 24-hour steps from that first midnight.
    _scheduler.scheduleAtFixedRate(t,midnight - now.getTimeInMillis(),ONE_DAY_IN_MS,TimeUnit.MILLISECONDS);
  }

  /**
   * Passed to the scheduler as a Runnable, so run executes on the scheduler thread. The thread
   * name and context loader set here apply only to this object, not to the thread that runs it.
   */
  protected static class LogRolloverThread extends Thread
  {
    /**
     * An instance field used only from the single scheduler thread.
     */
    private final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
    private static final String[] SUFFIXES = new String[] { ".txt", ".log" };

    private RollableLogger _logger;

    public LogRolloverThread(RollableLogger logger)
    {
      super("LogRolloverThread:" + logger.getLogName());
      _logger = logger;
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run() {
          setContextClassLoader(RollableLogger.class.getClassLoader());
          return null;
        }
      });
    }

    @Override
    public void run()
    {
      // A closed log is left alone, and its file is not moved.
      if (!_logger.isOpen())
      {
        return;
      }

      String filename = _logger.getLogFileName();
      Exception error = null;

      try
      {
        File   backupLogFile;
        // Pausing flushes and stops the delegate's sink before the file is moved. If pausing
        // throws, the move is skipped.
        _logger.pause();

        File logFile = ConfigurationServiceFactory.getInstance().resolveFile(filename);
        backupLogFile = getBackupName(filename);
        FileUtil.moveFile(logFile,backupLogFile);
      }
      catch (InitializationException ex)
      {
        error = ex;
      }
      catch (IOException ex)
      {
        error = ex;
      }

      try
      {
        // Unpause runs even when pausing or moving failed, so logging resumes in every case where
        // unpause itself succeeds.
        _logger.unpause();

        // Now that logging is back on, we can log any error we had
        // before
        if(error != null)
        {
          // The earlier error is written to this same log now that it accepts entries again.
          _logger.logWarning("Unable to rotate log file " + filename,error);
        }
      }
      catch (InitializationException ex)
      {
        // Something is really broken
        BbSystemWrapper.logError("Unable to pause/unpause log " + _logger.getLogFileName());
        ex.printStackTrace(System.err);
        if(error != null)
        {
          error.printStackTrace(System.err);
        }
      }
    }


    //////////////////////////////////////////////////////////////////
    // Helper methods
    //////////////////////////////////////////////////////////////////

    protected File getBackupName(String filename)
      throws InitializationException
    {
      ConfigurationService cs = ConfigurationServiceFactory.getInstance();

      for (String suffix : SUFFIXES)
      {
        if (filename.endsWith(suffix))
        {
          // Removing three characters drops "txt" or "log" but keeps the dot. So "server.log"
          // becomes "server." followed by the yyyy-MM-dd date and then ".log".
          filename = filename.substring(0, filename.length() - 3);
          return cs.resolveFile(filename + FORMATTER.format(new Date())
            + suffix);
        }
      }

      // if the suffix is unrecognized, just default to '.txt'.
      return cs.resolveFile(filename + "." + FORMATTER.format(new Date())
        + SUFFIXES[0]);
    }
  }

  ////////////////////////////////////////////////////////////////////
  // Delegate methods
  ////////////////////////////////////////////////////////////////////

  @Override
  public void close()
  {
    AccessController.doPrivileged(new PrivilegedAction<Boolean>()
    {
      @Override
      public Boolean run() {
        // The scheduler stops first so that no rollover starts while or after the delegate closes.
        ExecutorUtil.shutdown(_scheduler);
        return Boolean.TRUE;
      }
    });    
    _delegate.close();
  }

  public QueuableLog getDelegate()
  {
	  return _delegate;
  }
  
  @Override
  public void flush()
  {
    _delegate.flush();
  }

  @Override
  public boolean isOpen()
  {
    return _delegate.isOpen();
  }

  @Override
  public void open() throws InitializationException
  {
    _delegate.open();
  }

  @Override
  public String getLogFileName()
  {
    return _delegate.getLogFileName();
  }

  @Override
  public String getLogName()
  {
    return _delegate.getLogName();
  }

  @Override
  public LogService.Verbosity getVerbosityLevel()
  {
    return _delegate.getVerbosityLevel();
  }

  @Override
  public boolean isDebugEnabled()
  {
    return _delegate.isDebugEnabled();
  }
  
  /**
   * The logging methods below pass straight through to the delegate and add no filtering or
   * formatting.
   */
  @Override
  public void log(String text, LogService.Verbosity level)
  {
    _delegate.log(text,level);
  }

  @Override
  public void log(String text,
                  Throwable  ex,
                  LogService.Verbosity level)
  {
    _delegate.log(text,ex,level);
  }

  @Override
  public void logAudit(String text)
  {
    _delegate.logAudit(text);
  }

  @Override
  public void logAudit(String text,
                       Throwable  ex)
  {
    _delegate.logAudit(text,ex);
  }

  @Override
  public void logDebug(String text)
  {
    _delegate.logDebug(text);
  }

  @Override
  public void logDebug(String text,
                       Throwable  ex)
  {
    _delegate.logDebug(text,ex);
  }

  @Override
  public void logError(String text)
  {
    _delegate.logError(text);
  }

  @Override
  public void logError(String text,
                       Throwable  ex)
  {
    _delegate.logError(text,ex);
  }

  @Override
  public void logFatal(String text)
  {
    _delegate.logFatal(text);
  }

  @Override
  public void logFatal(String text,
                       Throwable  ex)
  {
    _delegate.logFatal(text,ex);
  }

  @Override
  public void logInfo(String text)
  {
    _delegate.logInfo(text);
  }

  @Override
  public void logInfo(String text,
                      Throwable  ex)
  {
    _delegate.logInfo(text,ex);
  }

  @Override
  public void logSqlWarnings(String text,
                             SQLWarning warning)
    throws SQLException
  {
    _delegate.logSqlWarnings(text,warning);
  }

  @Override
  public void logSqlWarnings(ResultSet rs)
    throws SQLException
  {
    _delegate.logSqlWarnings(rs);
  }

  @Override
  public void logSqlWarnings(Connection con)
    throws SQLException
  {
    _delegate.logSqlWarnings(con);
  }

  @Override
  public void logSqlWarnings(Connection con,
                             Statement stat,
                             ResultSet rs)
    throws SQLException
  {
    _delegate.logSqlWarnings(con,stat,rs);
  }

  @Override
  public void logSqlWarnings(Statement stat)
    throws SQLException
  {
    _delegate.logSqlWarnings(stat);
  }

  @Override
  public void logWarning(String text)
  {
    _delegate.logWarning(text);
  }

  @Override
  public void logWarning(String text,
                         Throwable  ex)
  {
    _delegate.logWarning(text,ex);
  }

  @Override
  public void setVerbosityLevel(LogService.Verbosity level)
  {
    _delegate.setVerbosityLevel(level);
  }

  /**
   * The rollover task calls these on the wrapper, and they act on the delegate's sink.
   */
  @Override
  public void pause() throws InitializationException
  {
    _delegate.pause();
  }

  @Override
  public void unpause() throws InitializationException
  {
    _delegate.unpause();
  }

  @Override
  public int numMessagesInQueue()
  {
    return _delegate.numMessagesInQueue();
  }

  @Override
  public void addEntry(LogEntry entry)
  {
    // The queue methods are forwarded too, so a consumer can drain entries through the wrapper.
    _delegate.addEntry(entry);
  }

  @Override
  public LogEntry removeNextMessage() throws InterruptedException
  {
    return _delegate.removeNextMessage();
  }

  @Override
  public void shutdown()
  {
    _delegate.shutdown();
  }
}
