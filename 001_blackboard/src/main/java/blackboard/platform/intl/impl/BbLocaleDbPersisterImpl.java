/*
 * Writes one locale as a row of bb_locale by deleting any row with the same code and inserting a
 * fresh one inside a single transaction, so saving works as both insert and update. A separate
 * method deletes a row by code. init must supply the persistence manager before either call; SQL
 * and connection failures are rethrown as PersistenceException.
 */
package blackboard.platform.intl.impl;

import blackboard.base.AppVersion;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbLocaleDbPersister;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Saves locale records in the table bb_locale, one row per locale code.
 */
public class BbLocaleDbPersisterImpl implements BbLocaleDbPersister
{
  private BbPersistenceManager _pm;
  private AppVersion _appVersion;

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;
  }

  @Override
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  @Override
  public void persist(BbLocale l) throws PersistenceException
  {
    ConnectionManager cm = ((DatabaseContainer) _pm.getContainer()).getBbDatabase().getConnectionManager();
    Connection con = null;
    PreparedStatement del = null;
    PreparedStatement ins = null;
    try
    {
      con = cm.getConnection();
      // Without manual commit the delete could succeed and the insert fail, losing the locale's
      // row; the catch rolls both statements back together.
      con.setAutoCommit(false);
      del = con.prepareStatement("DELETE FROM bb_locale WHERE locale = ?");
      del.setString(1, l.getLocale());
      del.executeUpdate();
      // The nineteen placeholders match the nineteen names in the loader's COLUMNS, and values are
      // bound by position in that order.
      ins = con.prepareStatement("INSERT INTO bb_locale (" + BbLocaleDbLoaderImpl.COLUMNS
                                 + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      // Trace: eleven text columns take positions 1 to 11, the seven flags 12 to 18, leaving i at
      // 19 for ultra_override_code, which is why the last bind does not increment.
      int i = 1;
      ins.setString(i++, l.getLocale());
      ins.setString(i++, l.getName());
      ins.setString(i++, l.getAlias());
      ins.setString(i++, l.getBasedOnLocale());
      ins.setString(i++, l.getBbVersion());
      ins.setString(i++, l.getVersion() == null ? null : l.getVersion().toString());
      ins.setString(i++, l.getVendorId());
      ins.setString(i++, l.getVendorName());
      ins.setString(i++, l.getVendorURL());
      ins.setString(i++, l.getVendorDescription());
      ins.setString(i++, l.getCalendarType() == null ? null : l.getCalendarType().getFieldName());
      // Flag order must follow the indicator columns in COLUMNS; each true is stored as Y and each
      // false as N, which the loader reads back.
      for (boolean flag : new boolean[] { l.getIsLeftToRight(), l.getIsEditable(), l.getIsAvailable(),
                                          l.getIsUserEnabled(), l.getIsCourseEnabled(), l.getIsOrganizationEnabled(),
                                          l.getIsUltraCompat() })
      {
        ins.setString(i++, flag ? "Y" : "N");
      }
      ins.setString(i, l.getUltraOverrideCode());
      ins.executeUpdate();
      con.commit();
    }
    catch (SQLException | ConnectionNotAvailableException e)
    {
      DbUtil.rollbackConnection(con);
      throw new PersistenceException("Error saving locale " + l.getLocale() + ": " + e.getMessage(), e);
    }
    finally
    {
      DbUtil.close(del);
      DbUtil.close(ins);
      if (con != null)
      {
        try
        {
          // Autocommit is restored before the connection returns to the pool so later users of it
          // do not inherit a manual transaction.
          con.setAutoCommit(true);
        }
        catch (SQLException e)
        {
          // the connection goes back to the pool either way
        }
        cm.releaseConnection(con);
      }
    }
  }

  @Override
  public void deleteByLocale(String localeCode) throws PersistenceException
  {
    ConnectionManager cm = ((DatabaseContainer) _pm.getContainer()).getBbDatabase().getConnectionManager();
    Connection con = null;
    PreparedStatement stmt = null;
    try
    {
      con = cm.getConnection();
      stmt = con.prepareStatement("DELETE FROM bb_locale WHERE locale = ?");
      stmt.setString(1, localeCode);
      // Runs in the connection's default commit mode; a code with no row deletes nothing and
      // raises no error.
      stmt.executeUpdate();
    }
    catch (SQLException | ConnectionNotAvailableException e)
    {
      throw new PersistenceException("Error deleting locale " + localeCode + ": " + e.getMessage(), e);
    }
    finally
    {
      DbUtil.close(stmt);
      if (con != null)
      {
        cm.releaseConnection(con);
      }
    }
  }
}
