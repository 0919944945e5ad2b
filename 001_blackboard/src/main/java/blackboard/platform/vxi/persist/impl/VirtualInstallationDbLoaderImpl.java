/*
 * Reads rows of bb_instance into VirtualInstallation objects. Each public lookup appends a WHERE
 * or ORDER BY to SELECT and calls load, which runs the query through VxiQueries.run on the
 * caller's connection or one taken from the loader's database, then maps every row with
 * unmarshall. Lookups that expect one installation pass the list to single, which throws
 * KeyNotFoundException when it is empty. Some columns have no setter on VirtualInstallation and
 * are kept as named BbAttributes instead.
 */
package blackboard.platform.vxi.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualInstallationDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads virtual installations from the table bb_instance.
 */
public class VirtualInstallationDbLoaderImpl extends NewBaseDbLoader<VirtualInstallation> implements VirtualInstallationDbLoader
{
  /**
   * Nineteen columns whose order is the position each getter in unmarshall reads; a new column
   * goes at the end, with its read added there.
   */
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
    // The cast requires the id to be a PkId.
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
    // The bbuid must match exactly; unlike host names it is not compared in lower case.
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
    // With a null parameter nothing is bound, and ORDER BY pk1 gives the list in key order; an
    // empty table gives an empty list.
    return load(SELECT + " ORDER BY pk1", null, con);
  }

  /**
   * When several rows match, the first one the database returns is used.
   */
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
    return VxiQueries.run(_bbDatabase, conn, "Error loading virtual installations", con -> {
      List<VirtualInstallation> list = new ArrayList<VirtualInstallation>();
      JdbcQueryHelper query = new JdbcQueryHelper(con, sql);
      // Only set when the SQL has a placeholder; loadAll passes null.
      if (param != null)
      {
        query.setParameters(param);
      }
      query.forEach(row -> list.add(unmarshall(row)));
      return list;
    });
  }

  /**
   * Reads a row of {@link #SELECT}, its columns in that order.
   */
  private VirtualInstallation unmarshall(JdbcQueryHelper row)
  {
    VirtualInstallation vi = new VirtualInstallation();
    // Id generation errors leave the lambda as runtime exceptions through VxiQueries.id and come
    // back from run as a PersistenceException.
    vi.setId(VxiQueries.id(_pm, VirtualInstallation.DATA_TYPE, row.getLong(1)));
    vi.setBbUid(row.getString(2));
    vi.setName(row.getString(3));
    vi.setDescription(row.getString(4));
    vi.setIsRemote(row.getYesNo(5, false));
    vi.setDbType(row.getString(6));
    vi.setDbHost(row.getString(7));
    vi.setDbPort(intOrZero(row.getInt(8)));
    vi.setDbUser(row.getString(9));
    vi.setDbPass(row.getString(10));
    vi.setDbInstanceType(row.getString(11));
    vi.setDbInstance(row.getString(12));
    // Kept under the attribute name OnlineInd, as are the pool sizes below, so code reading them
    // must use the same names.
    vi.getBbAttributes().setBoolean("OnlineInd", row.getYesNo(13, false));
    vi.setStatDbHost(row.getString(14));
    vi.setStatDbPort(intOrZero(row.getInt(15)));
    vi.setStatDbPass(row.getString(16));
    vi.setStatIsEnabled(row.getYesNo(17, false));
    vi.getBbAttributes().setInteger("MinConnPoolSize", intOrZero(row.getInt(18)));
    vi.getBbAttributes().setInteger("MaxConnPoolSize", intOrZero(row.getInt(19)));
    // A loaded installation starts as unchanged, since it matches its row.
    vi.setIsDirty(false);
    return vi;
  }

  /** A null number reads as 0, as JDBC's getInt gives it. */
  private static int intOrZero(Integer value)
  {
    // Unboxing a null Integer would throw NullPointerException; a port of 5432 stays 5432, a null
    // one becomes 0.
    return value == null ? 0 : value;
  }
}
