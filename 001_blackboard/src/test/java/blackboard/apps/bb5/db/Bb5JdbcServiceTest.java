/*
 * Checks that, once the platform test support has started, the JDBC service gives the database
 * registered under the key "bb_bb60", and that a connection from that database's connection
 * manager can run a simple query.
 */
package blackboard.apps.bb5.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import blackboard.db.BbDatabase;
import blackboard.platform.db.JdbcServiceFactory;
import blackboard.test.PlatformTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Bb5JdbcServiceTest
{
  @BeforeAll
  static void start() throws Exception
  {
    PlatformTestSupport.start();
  }

  @Test
  void getDatabaseByKeyGivesTheStoreOfTheDatastoresFile() throws Exception
  {
    BbDatabase db = JdbcServiceFactory.getInstance().getDatabaseByKey("bb_bb60");
    assertEquals("bb_bb60", db.getDescriptor().getKey());
    Connection con = db.getConnectionManager().getConnection();
    try (ResultSet rs = con.createStatement().executeQuery("select 1"))
    {
      rs.next();
      assertEquals(1, rs.getInt(1));
    }
    finally
    {
      // The connection goes back to its manager in the finally block, so an assertion that fails
      // does not leave it checked out.
      db.getConnectionManager().releaseConnection(con);
    }
  }
}
