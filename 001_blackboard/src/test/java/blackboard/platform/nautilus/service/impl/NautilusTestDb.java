/*
 * Gives the notification tests two static helpers that run a raw SQL string on a connection from
 * the default database's connection manager. Each helper releases the connection in a finally
 * block, so the connection goes back even when the statement throws.
 */
package blackboard.platform.nautilus.service.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Plain SQL on the default database for the notification tests' own rows.
 */
final class NautilusTestDb
{
  private NautilusTestDb()
  {
  }

  /**
   * Runs an INSERT, UPDATE or DELETE and discards the affected-row count.
   */
  static void sql(String sql) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement())
    {
      stmt.executeUpdate(sql);
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }

  /**
   * Returns column 1 of the first row as a long, for key and count lookups.
   */
  static long sqlLong(String sql) throws Exception
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = cm.getConnection();
    try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql))
    {
      // The result of next() is not checked, so the query must return at least one row.
      rs.next();
      return rs.getLong(1);
    }
    finally
    {
      cm.releaseConnection(con);
    }
  }
}
