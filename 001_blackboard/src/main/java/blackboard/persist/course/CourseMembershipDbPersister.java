package blackboard.persist.course;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collection;

/**
 * Bridge interface that provides methods to save and update {@link blackboard.data.course.CourseMembership} objects.
 *
 * <br /><strong>Entity:</strong> CourseMembership
 *
 */
@PublicAPI
public interface CourseMembershipDbPersister extends Persister
{
  /**
   * Type name for this bridge: CourseMembershipDbPersister
   */
  public static final String TYPE = "CourseMembershipDbPersister";

  /**
   * Persists a course membership. This method does not roll back the transaction
   * in the case of an intentional error.
   *
   * @param membership
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(CourseMembership membership) throws ValidationException, PersistenceException;

  /**
   * Persists a course membership. This method does not roll back the transaction
   * in the case of an intentional error. Use this method when you know the previous value
   * of the passed membership. This will help provide better optimization of your updates.
   *
   * @param membership
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(CourseMembership membership, CourseMembership toUpdate) throws ValidationException, PersistenceException;

  /**
   * Persists a course membership. This method does not roll back the transaction
   * in the case of an intentional error.
   *
   * @param membership
   * @param conn
   * @throws ValidationException
   * @throws PersistenceException
   */
  public void persist(CourseMembership membership, Connection conn) throws ValidationException, PersistenceException;

    /**
     * Persists a course membership. This method does not roll back the transaction
     * in the case of an intentional error.
     *
     * @param membership
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persistLastAccess(CourseMembership membership) throws ValidationException, PersistenceException;


    /**
     * This overload takes no timestamp. The two-argument form below takes the Calendar that is
     * written into last_access for every ID in the collection.
     */
    public void persistLastAccessBatch(Collection<Id> memberships) throws ValidationException, PersistenceException;

    /**
     * This method sets the last_access field of all the given membership IDs.
     * @param courseMembershipIds
     * @param end
     * @throws ValidationException
     * @throws PersistenceException
     */
    public void persistLastAccessBatch(Collection<Id> courseMembershipIds, Calendar end) throws ValidationException, PersistenceException;


  /**
   * Deletes a course membership by ID. This method does not roll back the transaction
   * in the case of an intentional error.
   * @param membershipId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id membershipId) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a course membership by ID. This method does not roll back the transaction
   * in the case of an intentional error.
   * @param membershipId
   * @param conn
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteById(Id membershipId, Connection conn) throws KeyNotFoundException, PersistenceException;


  /**
   * Deletes from the given table all course memberships that are associated with the give course id. This method does
   * not roll back the transaction in the case of an intentional error.
   * @param courseId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes from the given table all course memberships that are associated with the give course id. This method does
   * not roll back the transaction in the case of an intentional error.
   * @param courseId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByCourseId(Id courseId, Connection conn) throws KeyNotFoundException, PersistenceException;


  /**
   * Deletes a course membership by course and user ID. This method does not roll back the transaction
   * in the case of an intentional error.
   * @param courseId
   * @param userId
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByCourseIdAndUserId(Id courseId, Id userId) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes a course membership by course and user ID. This method does not roll back the transaction
   * in the case of an intentional error.
   * @param courseId
   * @param userId
   * @param conn
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByCourseIdAndUserId(Id courseId, Id userId, Connection conn) throws KeyNotFoundException, PersistenceException;


  /**
   * Deletes from the given table all course memberships that are associated with the give batch id.  This method does
   * not roll back the transaction in the case of an incentional error.
   * @param batchUid
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByBatchUID(String batchUid) throws KeyNotFoundException, PersistenceException;

  /**
   * Deletes from the given table all course memberships that are associated with the give batch id.  This method does
   * not roll back the transaction in the case of an incentional error.
   * @param batchUid
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void deleteByBatchUID(String batchUid, Connection conn) throws KeyNotFoundException, PersistenceException;


  /**
   * Changes the position of one membership by ID. If the new position is lower than its current position, then the positions of all students will be shifted down by one as needed. The reverse is true if the membership's new position is higher than its current, in which case the positions of all students will be shifted up by one as needed.
   * @param membershipId
   * @param newPosition
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void reposition(Id membershipId, int newPosition) throws KeyNotFoundException, PersistenceException;

  /**
   * Changes the position of one membership by ID. If the new position is lower than its current position, then the positions of all students will be shifted down by one as needed. The reverse is true if the membership's new position is higher than its current, in which case the positions of all students will be shifted up by one as needed.
   * @param membershipId
   * @param newPosition
   * @param conn
   * @throws KeyNotFoundException
   * @throws PersistenceException
   */
  public void reposition(Id membershipId, int newPosition, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * A static inner class that allows using the bridge like this:
   * <pre>
   * CourseMembership membership = new CourseMembership(); // or load it
   * CourseMembershipDbPersister.Default.getInstance().persist(membership);
   * </pre>
   */
  public final static class Default
  {
    /**
     * Returns a configured instance of this interface.
     * @return blackboard.persist.course.CourseMembershipDbPersister
     * @throws PersistenceException
     */
    public static CourseMembershipDbPersister getInstance() throws PersistenceException
    {
      // The persistence manager is fetched from the service factory on every call and not cached
      // here, so repeated getInstance calls each go through the factory.
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // Persisters are looked up with getPersister under the TYPE string, so renaming TYPE breaks
      // the lookup. The cast throws ClassCastException at runtime if the object registered under
      // "CourseMembershipDbPersister" does not implement this interface.
      return (CourseMembershipDbPersister) pm.getPersister(CourseMembershipDbPersister.TYPE);
    }
  }
}
