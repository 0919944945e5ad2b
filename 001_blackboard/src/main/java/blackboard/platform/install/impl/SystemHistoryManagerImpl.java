/*
 * Loads the install and upgrade history with one query on a connection from the default database's
 * manager. Each row is mapped to a SystemHistoryEntry, and the entries come back newest first.
 */
package blackboard.platform.install.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.install.SystemHistoryEntry;
import blackboard.platform.install.SystemHistoryManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads the system_history table of the default database.
 */
public class SystemHistoryManagerImpl implements SystemHistoryManager
{
  /**
   * Ordering by pk1 as well breaks ties between entries installed at the same time, so their order
   * is stable.
   */
  private static final String SELECT_ALL =
      "SELECT version, action, date_installed FROM system_history ORDER BY date_installed DESC, pk1 DESC";

  @Override
  public List<SystemHistoryEntry> getSystemHistoryNoEntitlementCheck()
  {
    ConnectionManager cm = BbDatabase.getDefaultInstance().getConnectionManager();
    Connection con = null;
    try
    {
      con = cm.getConnection();
      try (PreparedStatement stmt = con.prepareStatement(SELECT_ALL); ResultSet rs = stmt.executeQuery())
      {
        List<SystemHistoryEntry> result = new ArrayList<>();
        while (rs.next())
        {
          SystemHistoryEntry entry = new SystemHistoryEntry();
          entry.setVersion(rs.getString(1));
          entry.setAction(rs.getString(2));
          // A null timestamp leaves the entry without a date instead of failing; otherwise the
          // instant is copied into a Calendar of the default time zone.
          Timestamp installed = rs.getTimestamp(3);
          if (installed != null)
          {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(installed.getTime());
            entry.setDateInstalled(cal);
          }
          result.add(entry);
        }
        return result;
      }
    }
    catch (SQLException | blackboard.db.ConnectionNotAvailableException e)
    {
      // SQL and connection failures surface as an unchecked PersistenceRuntimeException.
      throw new PersistenceRuntimeException("Could not load the system history", e);
    }
    finally
    {
      // The connection goes back to the manager on every path, after try-with-resources has closed
      // the statement and result set.
      if (con != null)
      {
        cm.releaseConnection(con);
      }
    }
  }
}
