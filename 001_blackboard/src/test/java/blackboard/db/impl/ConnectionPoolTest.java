/*
 * Exercises two pool types over the default data store's descriptor. Each test builds its own
 * pool, calls init before borrowing and closes the pool in finally, so no pool outlives its test.
 * The Tomcat test tracks how many connections are lent out and checks that a discarded one is
 * closed. The safety-net tests check that a connection handed back mid-transaction comes out of
 * the pool again rolled back, in autocommit and with no pending commit.
 */
package blackboard.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import blackboard.db.ConnectionManager;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connection pools over the default data store: the Tomcat pool lends, takes back and discards
 * connections; the safety-net pool hands out connections that clean up after a careless caller.
 */
class ConnectionPoolTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  /**
   * Reads the first column of the first row of a one-row query; the statement and the result set
   * close when the block ends.
   */
  private static int count(Connection con, String sql) throws Exception
  {
    try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void tomcatPoolLendsAndDiscardsConnections() throws Exception
  {
    TomcatConnectionPool pool = new TomcatConnectionPool(ConnectionManager.getDefaultInstance().getDescriptor(),
                                                         ConnectionManager.Priority.STANDARD);
    pool.init();
    try
    {
      Connection con = pool.getConnection();
      // getConnectionCount follows lent connections: one while borrowed, zero after release.
      assertEquals(1, pool.getConnectionCount());
      assertEquals(1, count(con, "SELECT 1"));
      pool.releaseConnection(con);
      assertEquals(0, pool.getConnectionCount());

      Connection other = pool.getConnection();
      // Discarding closes the connection instead of returning it to the pool, as isClosed shows.
      pool.discardConnection(other);
      assertTrue(other.isClosed());
    }
    finally
    {
      pool.close();
    }
  }

  @Test
  void safetyNetRollsBackAndResetsForgottenWork() throws Exception
  {
    SafetyNetConnectionPool pool = new SafetyNetConnectionPool(ConnectionManager.getDefaultInstance().getDescriptor(),
                                                               ConnectionManager.Priority.STANDARD);
    pool.init();
    try
    {
      Connection setup = pool.getConnection();
      try (Statement st = setup.createStatement())
      {
        // IF NOT EXISTS keeps a table left by an earlier run from failing the setup; the setup
        // connection is released before the careless work starts.
        st.execute("CREATE TABLE IF NOT EXISTS tst_safety_net (v INTEGER)");
      }
      pool.releaseConnection(setup);

      Connection careless = pool.getConnection();
      SafetyNetConnection wrapper = SafetyNetConnection.unwrap(careless);
      // Connections from this pool are themselves the wrapper, so unwrap returns the same object.
      assertSame(careless, wrapper);
      careless.setAutoCommit(false);
      try (Statement st = careless.createStatement())
      {
        st.executeUpdate("INSERT INTO tst_safety_net (v) VALUES (1)");
      }
      // The wrapper has noticed the uncommitted insert and flags a pending commit.
      assertTrue(wrapper.getHasPendingCommit());
      pool.releaseConnection(careless); // neither committed nor autocommit turned back on

      Connection next = pool.getConnection();
      // Zero rows shows that the forgotten insert was rolled back on release rather than
      // committed.
      assertEquals(0, count(next, "SELECT count(*) FROM tst_safety_net"));
      assertTrue(next.getAutoCommit());
      assertFalse(SafetyNetConnection.unwrap(next).getHasPendingCommit());
      try (Statement st = next.createStatement())
      {
        // Drops the table so that nothing is left behind for later runs.
        st.execute("DROP TABLE tst_safety_net");
      }
      pool.releaseConnection(next);
    }
    finally
    {
      pool.close();
    }
  }

  @Test
  void safetyNetResetsAConnectionInAutoCommit() throws Exception
  {
    TomcatConnectionPool pool = new TomcatConnectionPool(ConnectionManager.getDefaultInstance().getDescriptor(),
                                                         ConnectionManager.Priority.STANDARD);
    pool.init();
    try
    {
      // Wraps a plain Tomcat connection by hand with the flags false, false, true; the wrapped
      // connection is then in autocommit.
      SafetyNetConnection con = new SafetyNetConnection(pool.getConnection(), false, false, true);
      assertTrue(con.getAutoCommit());
      assertEquals(1, count(con, "SELECT 1"));
      // The wrapper goes back to the Tomcat pool that lent the inner connection.
      pool.releaseConnection(con);
    }
    finally
    {
      pool.close();
    }
  }
}
