package blackboard.persist.registry;

import blackboard.data.registry.Registry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * Loads the settings of content files.
 */
public interface FileRegistryEntryDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "FileRegistryEntryDbLoader";

  /** @return the settings of the file, an empty registry when it has none */
  Registry loadRegistryByFileId( Id fileId ) throws PersistenceException;

  /**
   * Like the one-argument form, this gives an empty registry, not an exception, when the file has
   * no settings.
   */
  Registry loadRegistryByFileId( Id fileId, Connection con ) throws PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static FileRegistryEntryDbLoader getInstance() throws PersistenceException
    {
      // The manager is fetched on each call, and the cast assumes the registered loader implements
      // this interface.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (FileRegistryEntryDbLoader) pm.getLoader( FileRegistryEntryDbLoader.TYPE );
    }
  }
}
