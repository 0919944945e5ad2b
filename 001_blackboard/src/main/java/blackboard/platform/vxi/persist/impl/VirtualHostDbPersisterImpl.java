package blackboard.platform.vxi.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.persist.VirtualHostDbPersister;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Saves virtual hosts in the table bb_instance_host.
 */
public class VirtualHostDbPersisterImpl implements VirtualHostDbPersister
{
  private BbPersistenceManager _pm;
  private BbDatabase _bbDatabase;
  private AppVersion _appVersion;

  @Override
  public void init(BbPersistenceManager pm, AppVersion appVersion)
  {
    _pm = pm;
    _appVersion = appVersion;
    _bbDatabase = ((DatabaseContainer) pm.getContainer()).getBbDatabase();
  }

  @Override
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  @Override
  public void persist(VirtualHost host) throws ValidationException, PersistenceException
  {
    persist(host, null);
  }

  @Override
  public void persist(VirtualHost host, Connection conn) throws ValidationException, PersistenceException
  {
    if (host.getHostname().trim().length() == 0)
    {
      throw new ValidationException("A virtual host needs a host name");
    }
    if (!Id.isValidPkId(host.getVirtualInstallationId()))
    {
      throw new ValidationException("Virtual host " + host.getHostname() + " has no virtual installation");
    }
    boolean insert = !Id.isValidPkId(host.getId());
    String sql = insert
        ? "INSERT INTO bb_instance_host (bb_instance_pk1, hostname, online_ind, default_ind) VALUES (?, ?, ?, ?)"
        : "UPDATE bb_instance_host SET bb_instance_pk1 = ?, hostname = ?, online_ind = ?, default_ind = ? WHERE pk1 = ?";
    ConnectionManager cm = (conn == null) ? _bbDatabase.getConnectionManager() : null;
    Connection con = conn;
    PreparedStatement stmt = null;
    ResultSet keys = null;
    try
    {
      if (con == null)
      {
        con = cm.getConnection();
      }
      stmt = insert ? con.prepareStatement(sql, new String[] { "pk1" }) : con.prepareStatement(sql);
      stmt.setInt(1, ((PkId) host.getVirtualInstallationId()).getPk1());
      stmt.setString(2, host.getHostname().trim());
      stmt.setString(3, host.getOnlineIndicator() ? "Y" : "N");
      stmt.setString(4, host.getIsDefault() ? "Y" : "N");
      if (!insert)
      {
        stmt.setInt(5, ((PkId) host.getId()).getPk1());
      }
      int rows = stmt.executeUpdate();
      if (insert)
      {
        keys = stmt.getGeneratedKeys();
        if (keys.next())
        {
          host.setId(_pm.generateId(VirtualHost.DATA_TYPE, keys.getLong(1)));
        }
      }
      else if (rows == 0)
      {
        throw new KeyNotFoundException("No virtual host with id " + host.getId());
      }
      host.setIsDirty(false);
    }
    catch (SQLException | ConnectionNotAvailableException e)
    {
      throw new PersistenceException("Error saving virtual host " + host.getHostname() + ": " + e.getMessage(), e);
    }
    finally
    {
      DbUtil.close(keys);
      DbUtil.close(stmt);
      if (cm != null && con != null)
      {
        cm.releaseConnection(con);
      }
    }
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    ConnectionManager cm = (conn == null) ? _bbDatabase.getConnectionManager() : null;
    Connection con = conn;
    PreparedStatement stmt = null;
    try
    {
      if (con == null)
      {
        con = cm.getConnection();
      }
      stmt = con.prepareStatement("DELETE FROM bb_instance_host WHERE pk1 = ?");
      stmt.setInt(1, ((PkId) id).getPk1());
      if (stmt.executeUpdate() == 0)
      {
        throw new KeyNotFoundException("No virtual host with id " + id);
      }
    }
    catch (SQLException | ConnectionNotAvailableException e)
    {
      throw new PersistenceException("Error deleting virtual host " + id + ": " + e.getMessage(), e);
    }
    finally
    {
      DbUtil.close(stmt);
      if (cm != null && con != null)
      {
        cm.releaseConnection(con);
      }
    }
  }
}
