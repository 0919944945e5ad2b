/*
 * Reads rows of bb_instance_host into VirtualHost objects. Each public lookup appends a WHERE or
 * ORDER BY to the shared SELECT and passes at most one parameter to load, which runs it through
 * VxiQueries.run on the caller's connection or on one taken from the loader's database. Lookups
 * that expect one host hand the list to single, which turns an empty result into a
 * KeyNotFoundException.
 */
package blackboard.platform.vxi.persist.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.data.VirtualInstallation;
import blackboard.platform.vxi.persist.VirtualHostDbLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads virtual hosts from the table bb_instance_host.
 */
public class VirtualHostDbLoaderImpl extends NewBaseDbLoader<VirtualHost> implements VirtualHostDbLoader
{
  /**
   * The column order here fixes the positions 1 to 5 that load reads; add columns at the end, or
   * renumber the reads there.
   */
  private static final String SELECT = "SELECT pk1, bb_instance_pk1, hostname, online_ind, default_ind FROM bb_instance_host";

  @Override
  public VirtualHost loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public VirtualHost loadById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    // The id must be a PkId, or the cast throws ClassCastException.
    return single(load(SELECT + " WHERE pk1 = ?", ((PkId) id).getPk1(), conn), "id " + id);
  }

  @Override
  public VirtualHost loadByHostname(String hostname) throws KeyNotFoundException, PersistenceException
  {
    return loadByHostname(hostname, null);
  }

  @Override
  public VirtualHost loadByHostname(String hostname, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    // LOWER on both sides makes the match ignore case: "Example.EDU" finds a row stored as
    // "example.edu"; if several rows match, single returns the first one the database gives.
    return single(load(SELECT + " WHERE LOWER(hostname) = LOWER(?)", hostname, conn), "host name " + hostname);
  }

  @Override
  public List<VirtualHost> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  @Override
  public List<VirtualHost> loadAll(Connection conn) throws PersistenceException
  {
    // A null parameter means load binds nothing, so this query has no placeholder.
    return load(SELECT + " ORDER BY pk1", null, conn);
  }

  @Override
  public List<VirtualHost> loadAllByVirtualInstallationId(Id id, Connection conn) throws PersistenceException
  {
    return load(SELECT + " WHERE bb_instance_pk1 = ? ORDER BY pk1", ((PkId) id).getPk1(), conn);
  }

  @Override
  public List<VirtualHost> loadAllByVirtualInstallationId(Id id) throws PersistenceException
  {
    return loadAllByVirtualInstallationId(id, null);
  }

  private static VirtualHost single(List<VirtualHost> hosts, String what) throws KeyNotFoundException
  {
    if (hosts.isEmpty())
    {
      throw new KeyNotFoundException("No virtual host with " + what);
    }
    return hosts.get(0);
  }

  /**
   * Runs the query, with the parameter if it is not null, on the given connection or on one of the
   * loader's database.
   */
  private List<VirtualHost> load(String sql, Object param, Connection conn) throws PersistenceException
  {
    return VxiQueries.run(_bbDatabase, conn, "Error loading virtual hosts", con -> {
      List<VirtualHost> hosts = new ArrayList<VirtualHost>();
      JdbcQueryHelper query = new JdbcQueryHelper(con, sql);
      if (param != null)
      {
        query.setParameters(param);
      }
      query.forEach(row -> {
        VirtualHost host = new VirtualHost();
        // VxiQueries.id wraps a PersistenceException from id generation in a runtime exception so
        // it can leave the lambda; run turns it back into a PersistenceException.
        host.setId(VxiQueries.id(_pm, VirtualHost.DATA_TYPE, row.getLong(1)));
        host.setVirtualInstallationId(VxiQueries.id(_pm, VirtualInstallation.DATA_TYPE, row.getLong(2)));
        host.setHostname(row.getString(3));
        host.setOnlineIndicator(row.getYesNo(4, false));
        host.setIsDefault(row.getYesNo(5, false));
        // Marks the freshly read host as unchanged, since it matches its row.
        host.setIsDirty(false);
        hosts.add(host);
      });
      return hosts;
    });
  }
}
