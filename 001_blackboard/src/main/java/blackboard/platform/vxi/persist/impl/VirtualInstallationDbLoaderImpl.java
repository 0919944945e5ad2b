package blackboard.platform.vxi.persist.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualInstallationDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads virtual installations from the table bb_instance.
 */
public class VirtualInstallationDbLoaderImpl extends NewBaseDbLoader<VirtualInstallation> implements VirtualInstallationDbLoader
{
  private static final String SELECT = "SELECT pk1, bbuid, name, description, remote_ind, db_type, db_host, db_port, "
                                       + "db_user, db_pass, db_instance_type, db_instance, online_ind, stat_db_host, "
                                       + "stat_db_port, stat_db_pass, stat_enabled_ind, min_conn_pool_size, "
                                       + "max_conn_pool_size FROM bb_instance";

  @Override
  public VirtualInstallation loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public VirtualInstallation loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return single(load(SELECT + " WHERE pk1 = ?", ((PkId) id).getPk1(), con), "id " + id);
  }

  @Override
  public VirtualInstallation loadByBbUid(String bbUid) throws KeyNotFoundException, PersistenceException
  {
    return loadByBbUid(bbUid, null);
  }

  @Override
  public VirtualInstallation loadByBbUid(String bbUid, Connection con) throws KeyNotFoundException, PersistenceException
  {
    return single(load(SELECT + " WHERE bbuid = ?", bbUid, con), "bbuid " + bbUid);
  }

  @Override
  public List<VirtualInstallation> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  @Override
  public List<VirtualInstallation> loadAll(Connection con) throws PersistenceException
  {
    return load(SELECT + " ORDER BY pk1", null, con);
  }

  private static VirtualInstallation single(List<VirtualInstallation> list, String what) throws KeyNotFoundException
  {
    if (list.isEmpty())
    {
      throw new KeyNotFoundException("No virtual installation with " + what);
    }
    return list.get(0);
  }

  /**
   * Runs the query, with the parameter if it is not null, on the given connection or on one of the
   * loader's database.
   */
  private List<VirtualInstallation> load(String sql, Object param, Connection conn) throws PersistenceException
  {
    ConnectionManager cm = (conn == null) ? _bbDatabase.getConnectionManager() : null;
    Connection con = conn;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      if (con == null)
      {
        con = cm.getConnection();
      }
      stmt = con.prepareStatement(sql);
      if (param != null)
      {
        stmt.setObject(1, param);
      }
      rs = stmt.executeQuery();
      List<VirtualInstallation> list = new ArrayList<VirtualInstallation>();
      while (rs.next())
      {
        list.add(unmarshall(rs));
      }
      return list;
    }
    catch (SQLException | ConnectionNotAvailableException e)
    {
      throw new PersistenceException("Error loading virtual installations: " + e.getMessage(), e);
    }
    finally
    {
      DbUtil.close(rs);
      DbUtil.close(stmt);
      if (cm != null && con != null)
      {
        cm.releaseConnection(con);
      }
    }
  }

  private VirtualInstallation unmarshall(ResultSet rs) throws SQLException, PersistenceException
  {
    VirtualInstallation vi = new VirtualInstallation();
    vi.setId(_pm.generateId(VirtualInstallation.DATA_TYPE, rs.getLong("pk1")));
    vi.setBbUid(rs.getString("bbuid"));
    vi.setName(rs.getString("name"));
    vi.setDescription(rs.getString("description"));
    vi.setIsRemote("Y".equals(rs.getString("remote_ind")));
    vi.setDbType(rs.getString("db_type"));
    vi.setDbHost(rs.getString("db_host"));
    vi.setDbPort(rs.getInt("db_port"));
    vi.setDbUser(rs.getString("db_user"));
    vi.setDbPass(rs.getString("db_pass"));
    vi.setDbInstanceType(rs.getString("db_instance_type"));
    vi.setDbInstance(rs.getString("db_instance"));
    vi.getBbAttributes().setBoolean("OnlineInd", "Y".equals(rs.getString("online_ind")));
    vi.setStatDbHost(rs.getString("stat_db_host"));
    vi.setStatDbPort(rs.getInt("stat_db_port"));
    vi.setStatDbPass(rs.getString("stat_db_pass"));
    vi.setStatIsEnabled("Y".equals(rs.getString("stat_enabled_ind")));
    vi.getBbAttributes().setInteger("MinConnPoolSize", rs.getInt("min_conn_pool_size"));
    vi.getBbAttributes().setInteger("MaxConnPoolSize", rs.getInt("max_conn_pool_size"));
    vi.setIsDirty(false);
    return vi;
  }
}
