package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.Content;
import blackboard.data.content.ContentStatus;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;

/**
 * The <code>ContentDbPersister</code> defines the <i>persister</i> interface to modify
 * database items of type <code>Content</code>.
 * <p>
 * A <i>persister</i> is a transient object that persists data objects to the database. A new
 * instance of a persister must be created via
 * {@link blackboard.persist.BbPersistenceManager#getPersister(String)} prior to each use.
 */
@PublicAPI
public interface ContentDbPersister extends Persister
{
  /** String ID of type. */
  public static final String TYPE = "ContentDbPersister";

  /**
   * Persists a new data object to the database. This method should only be used to persist
   * new data objects. Use of this method assumes an integrity constraint check will be performed by
   * invoking code.
   * <p>
   * This method will also add content item to the database if it is a child of a piped Course TOC
   *
   * @param content data object to persist
   * @throws ValidationException thrown if the object fails validation before persisting
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(Content content)
    throws ValidationException, PersistenceException;

  /**
   * Persists a new data object to the database, as a child of the target content. This method
   * should only be used to persist new data objects. Use of this method assumes an integrity
   * constraint check will be performed by invoking code.
   * <p>
   * This method will also add content item to the database if it is a child of a piped Course TOC
   * 
   * @param content data object to persist
   * @param parent parent of the new content object.
   * @throws ValidationException thrown if the object fails validation before persisting
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(Content content, Content parent)
    throws ValidationException, PersistenceException;

  /**
   * Persists a new data object to the database using the given connection. This method should
   * only be used to persist new data objects.
   * 
   * @param content data object to persist
   * @param connection connection to use
   * @throws ValidationException thrown if the object fails validation before persisting
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(Content content, Connection connection)
    throws ValidationException, PersistenceException;

  /**
   * Persists a new data object to the database. This method should only be used to persist new data
   * objects. Use of this method assumes an integrity constraint check will be performed by invoking
   * code. If the <code>checkValidation</code> is true, the validation will be performed. Validation
   * of a Content Item will be skipped, if it has already been validated against the target Course
   * TOC, before invoking
   * {@link ContentManager#addSupersetTocItem(blackboard.platform.content.ContentStructure, Id)}.
   * <p>
   * This method will also add content item to the database if it is a child of a piped Course TOC
   * 
   * @param content data object to persist
   * @param connection connection to use
   * @param checkValidation check data object for valid field values before persisting
   * @throws ValidationException thrown if the data content fails validation before saving
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(Content content, Connection connection, boolean checkValidation)
    throws ValidationException, PersistenceException;

  /**
   * Persists a new data object to the database, as a child of the target content. This method
   * should only be used to persist new data objects. Use of this method assumes an integrity
   * constraint check will be performed by invoking code. If the <code>checkValidation</code> is
   * true, the validation will be performed. Validation of a Content Item will be skipped, if it has
   * already been validated against the target Course TOC, before invoking
   * {@link ContentManager#addSupersetTocItem(blackboard.platform.content.ContentStructure, Id)}.
   * <p>
   * This method will also add content item to the database if it is a child of a piped Course TOC
   * 
   * @param content data object to persist
   * @param parent parent of the new content object.
   * @param connection connection to use
   * @param checkValidation check data object for valid field values before persisting
   * @throws ValidationException thrown if the data content fails validation before saving
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(Content content, Content parent, Connection connection,
                      boolean checkValidation)
    throws ValidationException, PersistenceException;

  /**
   * Deletes an existing data object from the database. Deleting a Content object includes removing
   * all of its descendants. Destroys remaining trash can associations.
   * 
   * @param contentId ID of content to delete
   * @throws KeyNotFoundException thrown if no record for content can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void deleteById(Id contentId)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the content with the given ID.
   * 
   * @param contentId ID of content to delete
   * @param connection connection to use
   * @throws KeyNotFoundException thrown if no record for content can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void deleteById(Id contentId, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes the content with the given ID.
   * <p>
   * This method will also delete content item from the database if it is a child of a piped Course
   * TOC
   * 
   * @param contentId ID of content to delete
   * @param connection connection to use
   * @param pipeUpdate indicates piped update
   * @throws KeyNotFoundException thrown if no record for content can be found for the ID
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void deleteById(Id contentId, Connection connection, boolean pipeUpdate)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Change an existing data object's position within its parent's list of children.
   * 
   * @param contentId ID of content to reposition
   * @param newOrdinal the new position to assign to the content among its siblings (must be >= 1)
   * @throws KeyNotFoundException thrown if the object cannot be located in the database
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void reposition(Id contentId, int newOrdinal)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Change an existing data object's position within its parent's list of children.
   * <p>
   * Remarks: a transaction is best
   * 
   * @param contentId ID of content to reposition
   * @param newOrdinal the new position to assign to the content among its siblings (must be >= 1)
   * @param connection connection to use
   * @throws KeyNotFoundException thrown if the object cannot be located in the database
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void reposition(Id contentId, int newOrdinal, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Mark the content as content reviewed.
   * 
   * @param contentId ID of content to get marked
   * @param userId ID of user to get marked
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ValidationException if validation fails
   */
  public void markReviewed(Id contentId, Id userId)
    throws PersistenceException, ValidationException;

  /**
   * Mark the content as content reviewed.
   * 
   * @param contentId ID of content to get marked
   * @param userId ID of user to get marked
   * @param connection connection to use
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ValidationException if validation fails
   */
  public void markReviewed(Id contentId, Id userId, Connection connection)
    throws PersistenceException, ValidationException;

  /**
   * Mark the content as content reviewed with specified review date.
   * 
   * @param contentId ID of content to get marked
   * @param userId ID of user to get marked
   * @param dateReviewed the date/time of the review
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ValidationException if validation fails
   */
  public void markReviewed(Id contentId, Id userId, Calendar dateReviewed)
    throws PersistenceException, ValidationException;

  /**
   * Mark the content as content reviewed with specified review date.
   * 
   * @param contentId ID of content to get marked
   * @param userId ID of user to get marked
   * @param dateReviewed the date/time of the review
   * @param connection connection to use
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ValidationException if validation fails
   */
  public void markReviewed(Id contentId, Id userId, Calendar dateReviewed, Connection connection)
    throws PersistenceException, ValidationException;

  /**
   * Mark the content as content reviewed with specified review date and state.
   * 
   * @param contentId ID of content to get marked
   * @param userId ID of user to get marked
   * @param dateReviewed the date/time of the review
   * @param state the reviewed state
   * @param connection connection to use
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ValidationException if validation fails
   */
  public void markReviewed(Id contentId, Id userId, Calendar dateReviewed, ContentStatus.State state,
                           Connection connection)
    throws PersistenceException, ValidationException;

  /**
   * Mark the content as new (opposite of mark reviewed).
   * 
   * @param contentId ID of content to get marked
   * @param userId ID of user to get marked
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ValidationException if validation fails
   */
  public void markUnreviewed(Id contentId, Id userId)
    throws PersistenceException, ValidationException;

  /**
   * Mark the content as new (opposite of mark reviewed).
   * 
   * @param contentId ID of content to get marked
   * @param userId ID of user to get marked
   * @param connection connection to use
   * @throws PersistenceException if a persistence-related error occurs
   * @throws ValidationException if validation fails
   */
  public void markUnreviewed(Id contentId, Id userId, Connection connection)
    throws PersistenceException, ValidationException;

  /**
   * Handles the notifications for the given content.
   */
  @Deprecated
  public void handleContentNotification(Content content)
    throws PersistenceException, ValidationException;

  /**
   * Function to return an instance of the ContentDbPersister provided by the content system.
   */
  public static final class Default
  {
    /**
     * Returns the appropriate ContentDbPersister.
     *
     * @return ContentDbPersister
     * @throws PersistenceException
     */
    public static ContentDbPersister getInstance()
      throws PersistenceException
    {
      // Look up a fresh persister through the database persistence manager on every call, since
      // the interface Javadoc requires a new persister before each use. Callers that need several
      // writes in one transaction should pass their own Connection to the overloads that take one,
      // not depend on this instance's state.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes the persister registered under TYPE implements ContentDbPersister; a
      // mismatch fails here with ClassCastException. TYPE is the only link between this interface
      // and its registration, so it must not be renamed on one side alone.
      return (ContentDbPersister)bbPm.getPersister(TYPE);
    }
  }
}
