package blackboard.platform.monitor.impl;

import blackboard.platform.monitor.Monitor;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.monitor.MonitorListener;

/**
 * Base of the monitors: keeps the listeners and sends the events through a {@link MonitorSupport}
 * (asynchronously, on one thread per monitor, named after {@link #getThreadPrefix()}). Subclasses
 * fire events with {@code getMonitorSupport().fireEvent(event)} and deliver each one to a listener
 * in {@link #fireEvent(MonitorEvent, MonitorListener)}.
 *
 * @param <E> the kind of event
 * @param <L> the kind of listener
 */
public abstract class AbstractMonitor<E extends MonitorEvent<?>, L extends MonitorListener>
  implements Monitor<L>, MonitorSupport.EventHandler<E, L>
{
  private final MonitorSupport<E, L> _support;

  protected AbstractMonitor()
  {
    // The support gets this monitor as its handler before any subclass constructor has run, so
    // subclass fields are not yet set here.
    _support = new MonitorSupport<E, L>(this);
  }

  /**
   * @return the support that keeps the listeners and sends the events
   */
  public MonitorSupport<E, L> getMonitorSupport()
  {
    return _support;
  }

  /**
   * Delivers one event to one listener.
   */
  @Override
  public abstract void fireEvent(E event, L listener);

  /**
   * @return the name of the thread that sends the events; the class name by default
   */
  @Override
  public String getThreadPrefix()
  {
    // A LogMonitorImpl, for example, sends on a thread named after "LogMonitorImpl".
    return getClass().getSimpleName();
  }

  @Override
  public void addMonitorListener(L listener)
  {
    _support.addMonitorListener(listener);
  }

  @Override
  public void removeMonitorListener(L listener)
  {
    _support.removeMonitorListener(listener);
  }

  @Override
  public boolean isMonitoring()
  {
    // Subclasses check this before making an event, so no event is built when nobody listens.
    return _support.isMonitoring();
  }

  @Override
  public long getNumEvents()
  {
    return _support.numEvents();
  }

  @Override
  public int getNumListeners()
  {
    return _support.numListeners();
  }

  /**
   * Drops the listeners and stops the event thread; the monitor sends no more events.
   */
  public void close()
  {
    // After this no events are sent.
    _support.close();
  }

  /**
   * @return whether {@link #close()} was called
   */
  public boolean isClosed()
  {
    return _support.isClosed();
  }
}
