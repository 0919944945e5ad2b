package blackboard.platform.monitor.log.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.log.LogMonitor;
import blackboard.platform.monitor.log.LogMonitorEvent;
import blackboard.platform.monitor.log.LogMonitorListener;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The {@link LogMonitor} of one log: keeps the last lines written to it (for system snapshots) and
 * tells the listeners about each.
 */
public class LogMonitorImpl extends AbstractMonitor<LogMonitorEvent, LogMonitorListener> implements LogMonitor
{
  /** Lines kept when no size is given. */
  public static final int DEFAULT_BUFFER_LINES = 500;

  private final String _logName;
  private final int _bufferLines;
  /**
   * Guarded by its own lock in both lineLogged and getBuffer.
   */
  private final Deque<String> _buffer = new ArrayDeque<String>();

  public LogMonitorImpl(String logName)
  {
    this(logName, DEFAULT_BUFFER_LINES);
  }

  public LogMonitorImpl(String logName, int bufferLines)
  {
    _logName = logName;
    _bufferLines = bufferLines;
  }

  @Override
  public String getLogName()
  {
    return _logName;
  }

  /**
   * Takes a line written to the log: buffers it, dropping the oldest beyond the buffer size, and
   * tells the listeners.
   */
  public void lineLogged(String line)
  {
    synchronized (_buffer)
    {
      _buffer.addLast(line);
      // A loop rather than a single removal. With 500 lines kept, the 501st line drops the oldest
      // one. A size of 0 keeps nothing.
      while (_buffer.size() > _bufferLines)
      {
        _buffer.removeFirst();
      }
    }
    // The line is buffered even when nobody listens; an event is made only when there is a
    // listener.
    if (isMonitoring())
    {
      getMonitorSupport().fireEvent(new LogMonitorEvent(this, line));
    }
  }

  /**
   * @return the buffered lines, oldest first, one per line
   */
  public String getBuffer()
  {
    synchronized (_buffer)
    {
      // Lines are joined with the platform line separator, oldest first.
      return String.join(System.lineSeparator(), _buffer);
    }
  }

  @Override
  public void fireEvent(LogMonitorEvent event, LogMonitorListener listener)
  {
    listener.lineLogged(event);
  }
}
