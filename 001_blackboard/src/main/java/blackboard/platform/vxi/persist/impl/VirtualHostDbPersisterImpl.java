/*
 * Writes VirtualHost objects to bb_instance_host and deletes them by id. persist checks the host
 * name and installation id, then inserts when the host has no valid id and updates otherwise; an
 * insert reads the new key back by host name and sets it on the host as an id. Both writes go
 * through VxiQueries.run, on the caller's connection or one of the database fetched in init, so
 * init must run first. A row missing on update or delete ends in a KeyNotFoundException.
 */
package blackboard.platform.vxi.persist.impl;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.db.BbDatabase;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.vxi.data.VirtualHost;
import blackboard.platform.vxi.persist.VirtualHostDbPersister;

import java.sql.Connection;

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
    // A name of only blanks, such as "  ", is rejected; the name stored below is the trimmed one.
    if (host.getHostname().trim().length() == 0)
    {
      throw new ValidationException("A virtual host needs a host name");
    }
    if (!Id.isValidPkId(host.getVirtualInstallationId()))
    {
      throw new ValidationException("Virtual host " + host.getHostname() + " has no virtual installation");
    }
    // No valid id means the host has not been saved yet, so it is inserted.
    boolean insert = !Id.isValidPkId(host.getId());
    String hostname = host.getHostname().trim();
    String sql = insert
        ? "INSERT INTO bb_instance_host (bb_instance_pk1, hostname, online_ind, default_ind) VALUES (?, ?, ?, ?)"
        : "UPDATE bb_instance_host SET bb_instance_pk1 = ?, hostname = ?, online_ind = ?, default_ind = ? WHERE pk1 = ?";
    Long pk1 = VxiQueries.run(_bbDatabase, conn, "Error saving virtual host " + hostname, con -> {
      JdbcQueryHelper save = new JdbcQueryHelper(con, sql);
      // Bound in the column order both statements share, so the update's WHERE key follows at
      // position 5.
      save.setParameters(((PkId) host.getVirtualInstallationId()).getPk1(), hostname, host.getOnlineIndicator(),
                         host.getIsDefault());
      if (!insert)
      {
        save.setInt(5, ((PkId) host.getId()).getPk1());
        // No row updated means the id is not in the table; the null return tells the code after
        // run to throw KeyNotFoundException.
        return save.executeUpdate() == 0 ? null : Long.valueOf(((PkId) host.getId()).getPk1());
      }
      save.executeUpdate();
      // the host name is unique, so it finds the key of the new row
      return new JdbcQueryHelper(con, "SELECT pk1 FROM bb_instance_host WHERE hostname = ?").setString(1, hostname)
          .getFirstLong(null);
    });
    if (pk1 == null)
    {
      throw new KeyNotFoundException("No virtual host with id " + host.getId());
    }
    if (insert)
    {
      // Only an insert needs a new id; an update keeps the id the host already had.
      host.setId(_pm.generateId(VirtualHost.DATA_TYPE, pk1.longValue()));
    }
    host.setIsDirty(false);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    deleteById(id, null);
  }

  @Override
  public void deleteById(Id id, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    int rows = VxiQueries.run(_bbDatabase, conn, "Error deleting virtual host " + id,
        con -> new JdbcQueryHelper(con, "DELETE FROM bb_instance_host WHERE pk1 = ?").setInt(1, ((PkId) id).getPk1())
            .executeUpdate());
    // Deleting an id not in the table changes 0 rows and is reported as a missing key.
    if (rows == 0)
    {
      throw new KeyNotFoundException("No virtual host with id " + id);
    }
  }
}
