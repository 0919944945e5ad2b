package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.ContentFile;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;

/**
 * The <i>persister</i> interface to modify database items of type <code>ContentFile</code>, the
 * files attached to course content.
 */
@PublicAPI
public interface ContentFileDbPersister extends Persister
{
  /** The <code>TYPE</code> constant represents the String ID of this persister. */
  public static final String TYPE = "ContentFileDbPersister";

  /**
   * Inserts or updates the content file.
   *
   * @param contentFile data object to persist
   * @throws ValidationException if the object fails validation before persisting
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(ContentFile contentFile) throws ValidationException, PersistenceException;

  /**
   * Inserts or updates the content file within the given connection's transaction.
   *
   * @param contentFile data object to persist
   * @param con connection to use, or null
   * @throws ValidationException if the object fails validation before persisting
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(ContentFile contentFile, Connection con) throws ValidationException, PersistenceException;

  /**
   * @param id ID of the content file to delete
   * @throws KeyNotFoundException if no content file has the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @param id ID of the content file to delete
   * @param con connection to use, or null
   * @throws KeyNotFoundException if no content file has the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the persister that the persistence manager binds to {@link #TYPE}.
   */
  public static final class Default
  {
    /**
     * Looks the persister up anew on every call; nothing is cached here. PersistenceException when
     * the manager cannot supply it.
     */
    public static ContentFileDbPersister getInstance() throws PersistenceException
    {
      // The database persistence manager is where a persister is bound to TYPE.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Throws ClassCastException if the object bound to TYPE does not implement
      // ContentFileDbPersister.
      return (ContentFileDbPersister) bbPm.getPersister(TYPE);
    }
  }
}
