package blackboard.platform.monitor.impl;

import blackboard.platform.log.LogService;
import blackboard.platform.monitor.MonitorEvent;
import blackboard.platform.monitor.MonitorEventFilter;
import blackboard.platform.monitor.MonitorListener;
import blackboard.util.ExceptionUtil;
import blackboard.util.ExecutorUtil;
import blackboard.util.ThreadPoolFactory;
import blackboard.util.ThreadUtil;

import com.google.common.base.Throwables;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Provides support for firing {@link MonitorEvent}s.
 */
public class MonitorSupport<E extends MonitorEvent<?>, L extends MonitorListener> implements ThreadFactory
{

  public static interface EventHandler<E, L>
  {
    void fireEvent(E e, L l);
    String getThreadPrefix();
  }

  public MonitorSupport(EventHandler<E, L> handler)
  {
    this(handler, true);
  }
  
  public MonitorSupport(EventHandler<E, L> handler, boolean async)
  {
    _handler = handler;
    setAsync(async);
  }

  public static void shutdown()
  {
    // Static flag: once set, isMonitoring is false for every MonitorSupport in the process.
    SHUTTING_DOWN = true;
    ExecutorFactory.shutdown();
  }
  
  /**
   * Whether or not the {@link MonitorEvent}s are fired asynchronously.
   * Default is true.
   */
  public final boolean isAsync()
  {
    return _async;
  }
  
  /**
   * Set whether or not to fire all {@link MonitorEvent}s asynchronously.
   */
  public final synchronized void setAsync(boolean async)
  {
    // Drops any existing executor so the next async fire creates a new one, and a switch to
    // synchronous leaves no thread behind.
    ExecutorFactory.unregister(_executor);
    _executor = null;
    _async = async;
  }

  /**
   * Cleans up resources associated with this monitor and closes its threads
   * which support async behavior.
   */
  public synchronized void close()
  {
    // Cleared first so no new events are dispatched while the executor shuts down.
    _listeners.clear();
    if(null != _executor)
    {
      AccessController.doPrivileged(new PrivilegedAction<Object>()
      {
        @Override
        public Object run()
        {
          ExecutorUtil.shutdown(_executor);
          return null;
        }
      });
      _executor = null;
    }
    _isClosed = true;
  }

  /**
   * Whether or not this MonitorSupport instance has been closed
   */
  public boolean isClosed()
  {
    return _isClosed;
  }

  /**
   * The number of {@link MonitorListener}s.
   */
  public int numListeners()
  {
    return _listeners.size();
  }

  public long numEvents()
  {
    return _numEvents;
  }
  
  /**
   * Adds a {@link MonitorListener} for notification.
   */
  public void addMonitorListener(L listener)
  {
    _listeners.add(listener);
  }

  /**
   * Removes a {@link MonitorListener} from further notification.
   */
  public void removeMonitorListener(L listener)
  {
    _listeners.remove(listener);
  }

  /**
   * Fires the given {@link MonitorEvent}. This may cause this instance to be
   * locked and block further execution until the event is fired.
   */
  public final void fireEvent(final E event)
  {
    fireEvent(event, getListeners());
  }

  /**
   * Fires the given {@link MonitorEvent} This may cause this instance to be
   * locked and block further execution until the event is fired.
   */
  public final void fireEvent(final E event, Collection<L> listeners)
  {
    // Filtering happens on the calling thread before any hand-off to the executor.
    listeners = filterListeners(event, listeners);
    if(isAsync())
      getExecutor().execute(new AsyncEvent(event, listeners));
    else
      fireEventNow(event, listeners);
  }

  private synchronized ExecutorService getExecutor()
  {
    if(null == _executor)
    {
      // Created lazily so monitors that never fire asynchronously start no thread.
      _executor = ExecutorFactory.getExecutor(_handler.getThreadPrefix());
    }
    return _executor;
  }

  public Collection<L> filterListeners(E event, Collection<L> listeners)
  {
    List<L> notifiees = new LinkedList<L>();

    // figure out who all should be notified.
    for(L listener : listeners)
    {
      try
      {
        // the monitor is implemented so that it can
        // filter event notification based upon the
        // event type
        if(listener instanceof MonitorEventFilter<?>)
        {
          // An exception from accepts is caught below, so a failing filter just excludes that
          // listener.
          if(((MonitorEventFilter<E>)listener).accepts(event))
          {
            notifiees.add(listener);
          }
        }

        // no filter means accept anything
        else
        {
          notifiees.add(listener);
        }
      }

      // ignore throwable yet do not mask ThreadDeath
      // (ThreadDeath is a valid Throwable)
      catch(Throwable t)
      {
        // ThreadDeath is rethrown; other throwables are logged through MonitorOverride so logging
        // cannot itself raise monitored events.
        ExceptionUtil.checkForThreadDeath(t);
        MonitorOverride.log(t.getMessage(), t, LogService.Verbosity.DEBUG);
      }
    }
    return notifiees;
  }

  public Collection<L> getListeners()
  {
    return Collections.unmodifiableCollection(_listeners);
  }

  public boolean isMonitoring()
  {
    // All four must hold; a closed support, a shutdown, no listeners or an active override each
    // turn monitoring off.
    return (!SHUTTING_DOWN) && (!isClosed()) && (numListeners() > 0) && MonitorOverride.isMonitoring();
  }

  public Thread newThread(Runnable r)
  {
    try
    {
      return ThreadUtil.callWithContextClassLoader(new Callable<Thread>()
      {
        @Override
        public Thread call() throws Exception
        {
          // Created under this class's loader so the thread does not keep the caller's context
          // class loader.
          return new Thread(r, _handler.getThreadPrefix());
        }
      }, this.getClass().getClassLoader());
    }
    catch(Exception e)
    {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  private void fireEventNow(E event, Collection<L> listeners)
  {
    // Not synchronized; concurrent synchronous fires can lose increments.
    ++_numEvents;
    for(L listener : listeners)
    {
      _handler.fireEvent(event, listener);
    }
  }

  // Inner Classes ------------------------------------------------------------

  private class AsyncEvent implements Runnable
  {
    private final Collection<L> _asyncListeners;
    private final E _asyncEvent;

    public AsyncEvent(E event, Collection<L> listeners)
    {
      _asyncEvent = event;
      // Copied so later changes to the caller's collection do not affect a queued event.
      _asyncListeners = new ArrayList<>(listeners);
    }

    @Override
    public void run()
    {
      MonitorSupport.this.fireEventNow(_asyncEvent, _asyncListeners);
    }
  }

  private final Set<L> _listeners = new CopyOnWriteArraySet<>();
  private final EventHandler<E, L> _handler;
  private ExecutorService _executor = null;
  private boolean _isClosed = false;
  private static boolean SHUTTING_DOWN = false;
  private long _numEvents = 0;
  private volatile boolean _async = true;

  private static class ExecutorFactory
  {
    public static synchronized ExecutorService getExecutor(String threadName)
    {
      // One thread per executor, so async events of one monitor are delivered in the order they
      // were fired.
      ExecutorService executor = ThreadPoolFactory.getThreadPool(threadName, 1);
      _executors.add(executor);
      return executor;
    }

    public static synchronized void unregister(ExecutorService executor)
    {
      if(null == executor)
        return;
      ExecutorUtil.shutdown(executor);
      _executors.remove(executor);
    }

    public static void shutdown()
    {
      // Locks the set while the other methods lock the class, so this does not exclude concurrent
      // getExecutor or unregister calls.
      synchronized(_executors)
      {
        for(ExecutorService executor : _executors)
        {
          ExecutorUtil.shutdown(executor);
        }
      }
    }

    // Data Members ------------------------------------------------------------

    private static final Set<ExecutorService> _executors = new HashSet<>();
  }

}
