package blackboard.test;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Plain SQL on the default database, for tests that make and remove their own rows.
 */
public final class TestDb
{
  private TestDb()
  {
  }

  /** Runs an insert, update or delete. */
  public static void sql(String sql) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    // The connection is released in finally, even when the statement throws.
    try (Statement stmt = con.createStatement())
    {
      stmt.executeUpdate(sql);
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  /** @return the first column of the query's first row */
  public static long sqlLong(String sql) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql))
    {
      // The result of next() is ignored; on an empty result getLong throws SQLException rather
      // than returning a value.
      rs.next();
      return rs.getLong(1);
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }
}
