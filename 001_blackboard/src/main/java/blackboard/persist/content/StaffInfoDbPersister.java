package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.StaffInfo;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.ConcurrentModificationException;

/**
 * The <code>StaffInfoDbPersister</code> defines the <i>persister</i> interface to modify
 * database items of type <code>StaffInfo</code>.
 * <p>
 * A <i>persister</i> is a transient object that persists data objects to the database. A new
 * instance of a persister must be created via
 * {@link blackboard.persist.BbPersistenceManager#getPersister(String)} prior to each use.
 */
@PublicAPI
public interface StaffInfoDbPersister extends Persister
{
  /** The <code>TYPE</code> constant represents the String ID of this persister. */
  public static final String TYPE = "StaffInfoDbPersister";

  /**
   * Persists the given staff information to the database.
   * 
   * @param staffInfo data object to persist
   * @throws ValidationException thrown if the object fails validation before persisting
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(StaffInfo staffInfo)
    throws ValidationException, PersistenceException;

  /**
   * Persists a new data object to the database within the scope of a given database
   * <code>Connection</code>. This method should only be used to persist new data objects.Use of
   * this method assumes that an integrity constraint check will be performed by invoking code.
   * <p>
   * <strong>Remarks:</strong>
   * When a single persist operation is performed, this method assumes that a transaction exists.
   * <p>
   * When a group of persist operations are performed, this method will be called with a connection
   * associated with an active transaction by the {@link blackboard.persist.BbPersistenceManager}
   * managing those persist operations.
   * 
   * @param staffInfo data object to persist
   * @param connection connection to use
   * @throws ValidationException thrown if the object fails validation before persisting
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void persist(StaffInfo staffInfo, Connection connection)
    throws ValidationException, PersistenceException;

  /**
   * Deletes the staff information with the given ID.
   * 
   * @param id ID of the data object to delete
   * @throws KeyNotFoundException thrown if the object cannot be located in the database
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void deleteById(Id id)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a record from the database given a data object ID and within the scope of a given
   * database <code>Connection</code>. Consumers of this API must analyze for dependants of the
   * object being deleted, and must handle those dependants according to the application-specific
   * criteria.
   * <p>
   * <strong>Remarks:</strong>
   * <p>
   * When a single delete operation is performed, this method assumes that a transaction exists
   * <p>
   * When a group of delete operations are performed, this method will be called with a connection
   * associated with an active transaction by the {@link blackboard.persist.BbPersistenceManager}
   * managing those delete operations.
   * 
   * @param id ID of the data object to delete
   * @param connection connection to use
   * @throws KeyNotFoundException thrown if the object cannot be located in the database
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void deleteById(Id id, Connection connection)
    throws KeyNotFoundException, PersistenceException;

  /**
   * Change an existing data object's position.
   * 
   * @param id their ID to change position
   * @param newOrdinal 1 based new position
   * @throws ConcurrentModificationException if the positions were modified concurrently
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void reposition(Id id, int newOrdinal)
    throws ConcurrentModificationException, PersistenceException;

  /**
   * Change an existing data object's position.
   * 
   * @param id their ID to change position
   * @param newOrdinal 1 based new position
   * @param connection connection to use
   * @throws ConcurrentModificationException if the positions were modified concurrently
   * @throws PersistenceException if a persistence-related error occurs
   */
  public void reposition(Id id, int newOrdinal, Connection connection)
    throws ConcurrentModificationException, PersistenceException;

  /**
   * Function to return an instance of the StaffInfoDbPersister provided by the content system.
   */
  public static final class Default
  {
    /**
     * Returns the appropriate StaffInfoDbPersister.
     * 
     * @return StaffInfoDbPersister
     * @throws PersistenceException
     */
    public static StaffInfoDbPersister getInstance()
        throws PersistenceException
    {
      // Get a new persister on every call, as the interface Javadoc requires. The overloads that
      // take a Connection assume the caller already holds an active transaction, so a caller that
      // wants single persist or delete operations grouped in one transaction should pass that
      // connection rather than use the no-connection methods.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast assumes TYPE resolves to a StaffInfoDbPersister implementation; any other
      // registration under that name fails here with ClassCastException. The TYPE string must stay
      // in step with that registration.
      return (StaffInfoDbPersister)bbPm.getPersister(TYPE);
    }
  }
}
