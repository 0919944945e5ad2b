/*
 * Loads plugin rows from the plugins table through PlugInDbMap, by installation, by id or by
 * handle. It names its cache file, and a cache refresh reinitialises the plugin manager. It also
 * runs a named external query to tell whether a plugin has disabled modules that belong to no
 * module group.
 */
package blackboard.platform.plugin.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbLoader;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.sql.Connection;
import java.util.List;

public class PlugInDbLoaderImpl extends NewBaseDbLoader<PlugIn> implements PlugInDbLoader
{
  @Override
  public List<PlugIn> loadAll(VirtualInstallation vi) throws PersistenceException
  {
    // The database is resolved from the given installation, and the connection is released in
    // finally even when getConnection fails and leaves it null.
    BbDatabase db = BbDatabase.getInstance(vi);
    Connection conn = null;
    try
    {
      conn = db.getConnectionManager().getConnection();
      SimpleSelectQuery query = new SimpleSelectQuery(PlugInDbMap.MAP);
      return super.loadList(query, conn);
    }
    catch (Exception e)
    {
      throw new PersistenceException("PlugInDbLoaderImpl.loadAll()", e);
    }
    finally
    {
      db.getConnectionManager().releaseConnection(conn);
    }
  }

  @Override
  public void refreshCache() throws PersistenceException
  {
    // A refresh reinitialises the whole plugin manager through its factory rather than reloading
    // rows in this class.
    PlugInManagerFactory.getInstance().reInit();
  }

  @Override
  public String getCacheFileName()
  {
    return "plugin_synch.db";
  }

  @Override
  public PlugIn loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PlugInDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @Override
  public PlugIn loadByHandle(String handle, Connection con) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(PlugInDbMap.MAP);
    query.addWhere("Handle", handle);

    return super.loadObject(query, con);
  }
  
  @Override
  public boolean hasDisabledModulesWithNoModuleGroupAssociations(Id pluginId) throws PersistenceException
  {
    // The SQL is looked up by name in the external query factory. The row handler reads the first
    // column as an int count.
    ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("portal/module/loadNumDisabledAndNoModuleGroupModulesByPluginId");
    query.setValue("plugin_pk1", pluginId);
    query.setRowHandler((selectQuery, rst) -> rst.getInt(1));
    try
    {
      int result = new QueryLoader<Integer>().loadObject(this, query, null);
      // Any count above zero means true; for example, 3 matching modules gives true and 0 gives
      // false.
      return (result > 0);
    }
    catch (KeyNotFoundException e)
    {
      // No returned row is treated the same as a count of zero.
      return false;
    }
  }



}
