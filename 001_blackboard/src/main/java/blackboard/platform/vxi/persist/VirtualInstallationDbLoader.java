/*
 * Declares how virtual installations are read: by id, by bbuid or all of them, each in a form that
 * runs on a connection the caller passes and one that does not. Default.getInstance asks
 * DbLoaderFactory for the implementation registered under TYPE.
 */
package blackboard.platform.vxi.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.util.List;

/**
 * Loads {@link VirtualInstallation}s (table bb_instance of the administration database).
 */
public interface VirtualInstallationDbLoader extends Loader
{
  public static final String TYPE = "VirtualInstallationDbLoader";

  public VirtualInstallation loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Runs on the given connection; with null, the implementation here takes a connection of its own
   * database and releases it afterwards.
   */
  public VirtualInstallation loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  public VirtualInstallation loadByBbUid(String bbUid) throws KeyNotFoundException, PersistenceException;

  public VirtualInstallation loadByBbUid(String bbUid, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<VirtualInstallation> loadAll() throws PersistenceException;

  public List<VirtualInstallation> loadAll(Connection con) throws PersistenceException;

  public static final class Default
  {
    public static VirtualInstallationDbLoader getInstance() throws PersistenceException
    {
      return DbLoaderFactory.newInstance(VirtualInstallationDbLoader.class, TYPE).getInstance();
    }
  }
}
