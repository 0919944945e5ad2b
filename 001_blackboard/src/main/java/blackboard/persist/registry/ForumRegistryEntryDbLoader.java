package blackboard.persist.registry;

import blackboard.data.registry.ForumRegistryEntry;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads the registry entries of discussion board forums.
 */
public interface ForumRegistryEntryDbLoader extends Loader
{
  /** Key under which the persistence manager registers this loader. */
  public static final String TYPE = "ForumRegistryEntryDbLoader";

  /** Loads the registry entries of the forum. */
  List<ForumRegistryEntry> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException;

  /**
   * Same lookup as above, on the caller's connection.
   */
  List<ForumRegistryEntry> loadByForumId(Id forumId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  /**
   * Finds the entry with the key whose value is the link reference id, among the forums of the
   * course.
   *
   * @return the entry, or null when no forum of the course has it
   */
  ForumRegistryEntry loadByLinkRefIdAndKey(String key, Id courseId, String linkRefId) throws PersistenceException;

  /**
   * Static accessor for the registered loader.
   */
  public static final class Default
  {
    public static ForumRegistryEntryDbLoader getInstance() throws PersistenceException
    {
      // Nothing is held here. Each call asks the current database persistence manager, and the
      // cast assumes the registered type.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (ForumRegistryEntryDbLoader) pm.getLoader(ForumRegistryEntryDbLoader.TYPE);
    }
  }
}
