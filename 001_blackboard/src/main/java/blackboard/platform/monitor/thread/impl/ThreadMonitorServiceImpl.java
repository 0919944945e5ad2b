package blackboard.platform.monitor.thread.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.thread.ThreadMonitor;
import blackboard.platform.monitor.thread.ThreadMonitorListener;
import blackboard.platform.monitor.thread.ThreadMonitorService;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Thread-related implementation for {@link ThreadMonitorService}. Provides
 * support for thread dumps and related information.
 */
public class ThreadMonitorServiceImpl extends AbstractMonitorService<ThreadMonitor>
  implements ThreadMonitorService
{

  /**
   * The maximum depth of the stack trace when running a thread dump.
   */
  private final static int MAXIMUM_STACKTRACE_DEPTH = 20;

  /**
   * Delegates calls to {@link #getThreadNames()} to the ThreadInfo
   * list returned from {@link #getThreadDump()}
   */
  private static class ThreadNameList extends AbstractList<String>
  {
    /**
     * The thread info elements.
     */
    private final List<ThreadInfo> _threads;
    
    /**
     * Public constructor. 
     * @param threads the thread info elements, not <code>null</code>.
     */
    public ThreadNameList( List<ThreadInfo> threads )
    {
      _threads = threads;
    }
    
    /* (non-Javadoc)
     * @see java.util.AbstractList#get(int)
     */
    @Override
    public String get(int index)
    {
      // Entries are never null; threads that ended between the id lookup and the info lookup
      // are dropped from the list.
      return _threads.get(index).getThreadName();
    }

    /* (non-Javadoc)
     * @see java.util.AbstractCollection#size()
     */
    @Override
    public int size()
    {
      return _threads.size();
    }
  }
  
  /**
   * {@link ThreadMonitor} implementation.
   */
  private final ThreadMonitorImpl _monitor;
  
  /**
   * Platform {@link ThreadMXBean}.
   */
  private final ThreadMXBean _threadMXBean;
  
  /**
   * Constructor.
   */
  public ThreadMonitorServiceImpl()
  {
    _threadMXBean = ManagementFactory.getThreadMXBean();
    _monitor = new ThreadMonitorImpl();
    // The monitor is registered through the overridden addMonitor, so the wrapper is what gets
    // stored, while getMonitor returns the unwrapped instance.
    addMonitor(_monitor);
  }
  
  @Override
  public List<String> getThreadNames()
  {
    return new ThreadNameList(getThreadDump());
  }

  @Override
  public List<ThreadInfo> getThreadDump()
  {
    return AccessController.doPrivileged((PrivilegedAction<List<ThreadInfo>>) () -> {
      long[] ids = _threadMXBean.getAllThreadIds();
      return getThreadInfo(ids);
    });
  }
  
  @Override
  public List<ThreadInfo> getDeadlockedThreads()
  {
    return AccessController.doPrivileged((PrivilegedAction<List<ThreadInfo>>) () -> {
      // findMonitorDeadlockedThreads returns null, not an empty array, when there is no deadlock.
      long[] ids = _threadMXBean.findMonitorDeadlockedThreads();
      return getThreadInfo(ids);
    });
  }
  
  @Override
  public ThreadMonitor getMonitor()
  {
    return _monitor;
  }
  
  @Override
  public void addMonitor(ThreadMonitor monitor)
  {
    // Every monitor is wrapped before it is stored, so the base service never keeps the caller's
    // object.
    super.addMonitor(new ThreadMonitorWrapper(monitor));
  }
  
  /**
   * Retrieves a list of {@link ThreadInfo} for the given thread IDs.
   * @param ids an array of thread IDs, may be <code>null</code>.
   * @return a thread dump, never <code>null</code>.
   */
  private List<ThreadInfo> getThreadInfo(long[] ids)
  {
    // A null ids array is handled here and becomes an empty list.
    if( null == ids )
    {
      return Collections.emptyList();
    }
    // The array from getThreadInfo may hold null entries for threads that ended; they are dropped
    // from the list.
    List<ThreadInfo> infos = new ArrayList<ThreadInfo>(Arrays.asList(
      _threadMXBean.getThreadInfo(ids, MAXIMUM_STACKTRACE_DEPTH)));
    infos.removeAll(Collections.singleton(null));
    return Collections.unmodifiableList(infos);
  }
  
  /**
   * Wraps the delegate {@link ThreadMonitor} and forwards all calls to it.
   */
  private static class ThreadMonitorWrapper implements ThreadMonitor
  {
    private final ThreadMonitor _delegate;

    public ThreadMonitorWrapper( ThreadMonitor delegate )
    {
      _delegate = delegate;
    }
    /* (non-Javadoc)
     * @see blackboard.platform.monitor.thread.ThreadMonitor#addMonitorListener(blackboard.platform.monitor.thread.ThreadMonitorListener)
     */
    @Override
    public void addMonitorListener(ThreadMonitorListener listener)
    {
      _delegate.addMonitorListener(listener);
    }

    @Override
    public boolean isMonitoring()
    {
      return _delegate.isMonitoring();
    }

    @Override
    public long getNumEvents()
    {
      return _delegate.getNumEvents();
    }

    @Override
    public int getNumListeners()
    {
      return _delegate.getNumListeners();
    }

    @Override
    public void removeMonitorListener(ThreadMonitorListener listener)
    {
      _delegate.removeMonitorListener(listener);
    }
  }
  
}
