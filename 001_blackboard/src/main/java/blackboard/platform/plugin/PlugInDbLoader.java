/*
 * Declares the read side for installed plug-ins as a caching loader: loading all plug-ins of a
 * virtual installation, loading one by id or handle on a given connection, refreshing the cache
 * and naming its cache file. The nested Default fetches the implementation by name from the
 * database persistence manager.
 */
package blackboard.platform.plugin;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.util.List;

/**
 * Loads installed plug-ins; the implementation is bound under {@link #TYPE}.
 */
public interface PlugInDbLoader extends blackboard.persist.CachingLoader
{
  String TYPE = "PlugInDbLoader";

  /**
   * Gives the loader registered under {@link #TYPE}.
   */
  final class Default
  {
    private Default()
    {
    }

    public static PlugInDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if the loader bound under TYPE does not implement this
      // interface.
      return (PlugInDbLoader) pm.getLoader(TYPE);
    }
  }

  List<PlugIn> loadAll(VirtualInstallation vi) throws PersistenceException;

  void refreshCache() throws PersistenceException;

  String getCacheFileName();

  PlugIn loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  PlugIn loadByHandle(String handle, Connection con) throws PersistenceException;

  boolean hasDisabledModulesWithNoModuleGroupAssociations(Id pluginId) throws PersistenceException;
}
