/*
 * Attaches a Recorder to the default connection manager's monitor and takes one connection outside
 * a transaction. It runs one good and one failing statement on that connection and then gives it
 * back. The recorder turns each callback into a short string in a queue. The test drains that
 * queue until it has seen the release, so the expected list fixes both which events occur and
 * their order.
 */
package blackboard.platform.monitor.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.ConnectionManager;
import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorEvent;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.platform.monitor.db.ConnectionPoolListener;
import blackboard.platform.monitor.db.SQLExecutionEvent;
import blackboard.platform.monitor.db.SQLExecutionListener;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The default data store's connection monitor, registered with the connection monitor service at
 * start-up, tells its listeners about connections taken and given back and about the statements
 * run on them (successful or failed), as the pool's JDBC interceptor reports them.
 */
class ConnectionMonitorImplTest
{
  @BeforeAll
  static void startPlatform() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Turns each listener callback into text, with the SQL for statement events. The blocking queue
   * lets the test wait, with a timeout, for events that arrive later.
   */
  private static class Recorder implements ConnectionPoolListener, SQLExecutionListener
  {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override
    public void connectionAcquired(ConnectionMonitorEvent event)
    {
      events.add("acquired");
    }

    @Override
    public void connectionReleased(ConnectionMonitorEvent event)
    {
      events.add("released");
    }

    @Override
    public void sqlExecuted(SQLExecutionEvent event)
    {
      events.add("executed " + event.getSQL());
    }

    @Override
    public void sqlErrorOccurred(SQLExecutionEvent event)
    {
      events.add("failed " + event.getSQL());
    }
  }

  @Test
  void poolAndStatementEventsReachListeners() throws Exception
  {
    ConnectionManager cm = ConnectionManager.getDefaultInstance();
    // The descriptor's key names this data store in the monitor service.
    String key = cm.getDescriptor().getKey();
    assertTrue(ConnectionMonitorServiceFactory.getInstance().getDatabaseNames().contains(key));
    ConnectionMonitor monitor = ConnectionMonitorServiceFactory.getInstance().getMonitor(key);
    Recorder recorder = new Recorder();
    monitor.addMonitorListener(recorder);
    try
    {
      Connection con = cm.getConnectionOutsideTransaction();
      try (Statement st = con.createStatement())
      {
        st.execute("SELECT 1");
        // The missing table makes the statement fail, which must produce a failed event carrying
        // its SQL.
        assertThrows(SQLException.class, () -> st.execute("SELECT * FROM h11piz_no_such_table"));
      }
      finally
      {
        // When the connection is not in auto-commit, its open work is rolled back before release.
        if (!con.getAutoCommit())
        {
          con.rollback();
        }
        cm.releaseConnectionOutsideTransaction(con);
      }

      List<String> seen = new ArrayList<>();
      String event;
      // Stops once the release is seen, or when no event comes within 10 seconds. A timeout leaves
      // the list short, and the comparison fails.
      while (!seen.contains("released") && (event = recorder.events.poll(10, TimeUnit.SECONDS)) != null)
      {
        seen.add(event);
      }
      assertEquals(List.of("acquired", "executed SELECT 1", "failed SELECT * FROM h11piz_no_such_table", "released"),
          seen);
    }
    finally
    {
      // The recorder is detached even when assertions fail.
      monitor.removeMonitorListener(recorder);
    }
  }
}
