package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.AttemptFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for the files of user attempts.
 */
public interface AttemptFileDbLoader extends Loader
{
  /** The string id of this loader. */
  public static final String TYPE = "AttemptFileDbLoader";

  /**
   * Declares KeyNotFoundException for an id that matches no file.
   */
  AttemptFile loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param con the connection to load with; null for a connection of the loader's own
   */
  AttemptFile loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * @return every file of the attempt
   */
  List<AttemptFile> loadByAttemptId(Id attemptId) throws PersistenceException;

  /**
   * @return the files of the attempt of one type
   */
  List<AttemptFile> loadByAttemptIdAndFileType(Id attemptId, AttemptFile.FileType fileType) throws PersistenceException;

  /**
   * Returns the loader registered with the persistence manager.
   */
  public static final class Default
  {
    /**
     * Looks the loader up by TYPE on each call. The cast throws ClassCastException if another kind
     * of object is registered under that name.
     */
    public static AttemptFileDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (AttemptFileDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
