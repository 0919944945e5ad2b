/*
 * Tracks one database's connection pool usage and its SQL executions, turning the pool's
 * acquire/release callbacks and each executed statement into events sent to the listeners held by
 * the inherited monitor support. The constructor wraps the pool and connection details in a
 * DatabaseInfoImpl and registers the new monitor with the connection monitor service. Each handler
 * picks only the listeners of the matching kind and skips building an event when there are none. A
 * SQLCountListener is pulled out and called directly on the executing thread, while all other SQL
 * listeners go through the support's dispatch, which may be asynchronous.
 */
package blackboard.platform.monitor.db.impl;

import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorEvent;
import blackboard.platform.monitor.db.ConnectionMonitorListener;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.platform.monitor.db.ConnectionPoolListener;
import blackboard.platform.monitor.db.DatabaseInfo;
import blackboard.platform.monitor.db.SQLExecutionEvent;
import blackboard.platform.monitor.db.SQLExecutionListener;
import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.servlet.RequestTracingFilter;

import com.google.common.base.Suppliers;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.function.Supplier;

public class ConnectionMonitorImpl extends AbstractMonitor<ConnectionMonitorEvent, ConnectionMonitorListener>
    implements ConnectionMonitor
{
  /**
   * The service instance must be a ConnectionMonitorServiceImpl or the cast throws; the monitor
   * registers itself before construction finishes.
   */
  public ConnectionMonitorImpl(int currentPoolSize, int minPoolSize, int maxPoolSize,
      String databaseHost, String databaseInstance, String databaseName, String databaseUser)
  {
    _database = new DatabaseInfoImpl(currentPoolSize, minPoolSize, maxPoolSize, databaseHost,
        databaseInstance, databaseName, databaseUser);
    ConnectionMonitorServiceImpl cms = (ConnectionMonitorServiceImpl) ConnectionMonitorServiceFactory
        .getInstance();
    cms.addMonitor(this);
  }

  @Override
  public String toString()
  {
    return _database.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.db.ConnectionMonitor#getDatabaseName()
   */
  @Override
  public String getDatabaseName()
  {
    return _database.getDatabaseName();
  }

  public DatabaseInfo getDatabase()
  {
    return _database;
  }

  public void handleConnectionAcquired(int connectionCount)
  {
    // Usage is stored before the monitoring check, so getConnectionUsage stays current even when
    // no one is listening.
    _database.setConnectionUsage(connectionCount);
    if(!isMonitoring())
      return;
    Collection<ConnectionMonitorListener> listeners = getConnectionPoolListeners();
    if(!listeners.isEmpty())
    {
      getMonitorSupport().fireEvent(new ConnectionPoolAcquiredEvent(this), listeners);
    }
  }
  
  public void handleConnectionReleased(int connectionCount)
  {
    _database.setConnectionUsage(connectionCount);
    if(!isMonitoring())
      return;
    Collection<ConnectionMonitorListener> listeners = getConnectionPoolListeners();
    if(!listeners.isEmpty())
    {
      getMonitorSupport().fireEvent(new ConnectionPoolReleasedEvent(this), listeners);
    }
  }
  
  public void handleSQLExecuted(String sql, long elapsedTime, SQLException err)
  {
    if(!isMonitoring())
      return;
    Collection<ConnectionMonitorListener> listeners = getSQLExecutionListeners();
    
    // Memoizing builds the event at most once and only if some listener needs it; both get() calls
    // run here on the calling thread, so the trace id is read from the thread that executed the
    // SQL.
    Supplier<SQLExecutionEvent> event = Suppliers.memoize(
        () -> new SQLExecutionEvent(this, sql, elapsedTime, RequestTracingFilter.getTraceId(), err));
    
    // The count listener is removed from the set so the support dispatch below does not notify it
    // a second time; calling it directly keeps it on this thread, where its trace id lookup and
    // counter apply.
    getAndRemoveSQLCountListener(listeners).ifPresent(l -> fireEvent(event.get(), l));

    // With listeners {count, other}, the count listener is invoked above and only other is passed
    // on; with just {count} the set is now empty and the support is never called.
    if(!listeners.isEmpty())
    {
      getMonitorSupport().fireEvent(event.get(), listeners);
    }
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.impl.AbstractMonitor#fireEvent(blackboard.platform.monitor.MonitorEvent
   * , blackboard.platform.monitor.MonitorListener)
   */
  @Override
  public void fireEvent(ConnectionMonitorEvent e, ConnectionMonitorListener l)
  {
    // The casts rely on the handlers having picked listeners of the matching interface for each
    // event type.
    if(e instanceof ConnectionPoolAcquiredEvent)
    {
      ((ConnectionPoolListener) l).connectionAcquired(e);
    }
    else if(e instanceof ConnectionPoolReleasedEvent)
    {
      ((ConnectionPoolListener) l).connectionReleased(e);
    }
    else if(e instanceof SQLExecutionEvent)
    {
      SQLExecutionEvent sqlEvent = (SQLExecutionEvent) e;
      // A null error means success, so sqlExecuted is called; any SQLException routes to
      // sqlErrorOccurred instead.
      if(sqlEvent.getError() == null)
      {
        ((SQLExecutionListener) l).sqlExecuted((SQLExecutionEvent) e);
      }
      else
      {
        ((SQLExecutionListener) l).sqlErrorOccurred((SQLExecutionEvent) e);
      }

    }
  }
  
  @Override
  public String getThreadPrefix()
  {
    // Appends the database name, so a prefix P becomes "P (name)" and pools for different
    // databases get distinct thread names.
    return super.getThreadPrefix() + " (" + _database.getDatabaseName() + ")";
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.db.ConnectionMonitor#getConnectionUsage()
   */
  @Override
  public int getConnectionUsage()
  {
    return _database.getConnectionUsage();
  }

  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.db.ConnectionMonitor#getDatabaseHost()
   */
  @Override
  public String getDatabaseHost()
  {
    return _database.getDatabaseHost();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.db.ConnectionMonitor#getDatabaseInstance()
   */
  @Override
  public String getDatabaseInstance()
  {
    return _database.getDatabaseInstance();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.db.ConnectionMonitor#getDatabaseUser()
   */
  @Override
  public String getDatabaseUser()
  {
    return _database.getDatabaseUser();
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.db.ConnectionMonitor#getMinPoolSize()
   */
  @Override
  public int getMinPoolSize()
  {
    return _database.getMinPoolSize();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.db.ConnectionMonitor#getMaxPoolSize()
   */
  @Override
  public int getMaxPoolSize()
  {
    return _database.getMaxPoolSize();
  }
  
  /**
   * A fresh HashSet is built on each call, so callers may change it without touching the support's
   * own listener set.
   */
  private Collection<ConnectionMonitorListener> getConnectionPoolListeners()
  {
    Collection<ConnectionMonitorListener> listeners = new HashSet<>();
    for(ConnectionMonitorListener listener : getMonitorSupport().getListeners())
    {
      if(listener instanceof ConnectionPoolListener)
      {
        listeners.add(listener);
      }
    }
    return listeners;
  }
  
  /**
   * The set returned here is edited later by getAndRemoveSQLCountListener, which is why it must be
   * a new, mutable copy.
   */
  private Collection<ConnectionMonitorListener> getSQLExecutionListeners()
  {
    Collection<ConnectionMonitorListener> listeners = new HashSet<>();
    for(ConnectionMonitorListener listener : getMonitorSupport().getListeners())
    {
      if(listener instanceof SQLExecutionListener)
      {
        listeners.add(listener);
      }
    }
    return listeners;
  }
  
  /**
   * Edits the given collection in place, dropping every SQLCountListener from it and returning one
   * of them if any were present.
   */
  private Optional<ConnectionMonitorListener> getAndRemoveSQLCountListener(Collection<ConnectionMonitorListener> listeners)
  {
    Collection<ConnectionMonitorListener> sqlCntListeners = new HashSet<>();
    
    listeners.removeIf(l -> {
      if(l instanceof SQLCountListener)
      {
        sqlCntListeners.add(l);
        return true;
      }
      return false;
    });
    
    return sqlCntListeners.stream().findFirst();
  }
  
  private DatabaseInfoImpl _database = null;
  

  /**
   * Carries only the monitor; its type alone tells fireEvent to call connectionAcquired.
   */
  private static class ConnectionPoolAcquiredEvent extends ConnectionMonitorEvent
  {
    public ConnectionPoolAcquiredEvent(ConnectionMonitor monitor)
    {
      super(monitor);
    }
  }

  /**
   * Carries only the monitor; its type alone tells fireEvent to call connectionReleased.
   */
  private static class ConnectionPoolReleasedEvent extends ConnectionMonitorEvent
  {
    public ConnectionPoolReleasedEvent(ConnectionMonitor monitor)
    {
      super(monitor);
    }
  }


}
