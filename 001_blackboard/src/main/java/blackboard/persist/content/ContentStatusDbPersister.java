package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * The <code>ContentStatusDbPersister</code> defines the <i>persister</i> interface which
 * persists changes to database items of type <code>ContentStatus</code>.
 * <p>
 * A <i>persister</i> is a transient object that persists data objects to the database. A new
 * instance of a persister must be created via
 * {@link blackboard.persist.BbPersistenceManager#getPersister(String)} prior to each use.
 */

public interface ContentStatusDbPersister extends Persister
{
  /**
   * The <code>TYPE</code> constant represents the String ID of this persister.
   */
  public static final String TYPE = "ContentStatusDbPersister";

  /**
   * Create the factory used to fetch the persister instance.
   */
  public static final DbPersisterFactory<ContentStatusDbPersister> Default = 
    DbPersisterFactory.newInstance( ContentStatusDbPersister.class, TYPE );

  /**
   * Persists changes to the content status.
   * 
   * @param contentStatus content status to persist
   * @throws ValidationException thrown if the session fails validation before persisting
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(ContentStatus contentStatus)
    throws ValidationException, PersistenceException;
  
  /**
   * Removes the content statuses.
   * 
   * @param contentId id of the content to use.
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void delete(Id contentId)
    throws PersistenceException;    

  /**
   * Removes the content status.
   * 
   * @param contentId id of the content to use.
   * @param userId id of the user to use.
   * @throws PersistenceException if a persistence-related error occurs 
   */
  public void delete(Id contentId, Id userId)
    throws PersistenceException;

  /**
   * Clean content status
   *
   * @param content
   * @throws PersistenceException A PersistenceException occurred.
   */
  public void cleanStatus(Content content)
    throws PersistenceException;
}
