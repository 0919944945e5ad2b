package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.Outcome;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for the grades of the old gradebook API (outcomes, rows of gradebook_grade).
 */
public interface OutcomeDbLoader extends Loader
{
  /** The string id of this loader. */
  public static final String TYPE = "OutcomeDbLoader";

  Outcome loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * The Connection overloads run the load on a connection the caller holds. The other overloads
   * pass none.
   */
  Outcome loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * @param courseMembershipId the course membership whose grades are loaded
   * @return the grades of that member in every column
   */
  List<Outcome> loadByCourseUserId(Id courseMembershipId) throws KeyNotFoundException, PersistenceException;

  List<Outcome> loadByCourseUserId(Id courseMembershipId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  /**
   * @param outcomeDefinitionId the column whose grades are loaded
   * @return the grades of every member in that column
   */
  List<Outcome> loadByOutcomeDefinitionId(Id outcomeDefinitionId) throws KeyNotFoundException, PersistenceException;

  /**
   * Grades whose column definition no longer loads are still returned, just without a definition.
   */
  List<Outcome> loadByOutcomeDefinitionId(Id outcomeDefinitionId, Connection con) throws KeyNotFoundException,
      PersistenceException;

  /**
   * @param outcomeDefinitionId the column whose grades are loaded
   * @param onlyStudents true to keep only the grades of members in the student role
   * @return the grades in that column
   */
  List<Outcome> loadByOutcomeDefinitionIdOnlyStudents(Id outcomeDefinitionId, boolean onlyStudents)
      throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the loader registered with the persistence manager.
   */
  public static final class Default
  {
    /**
     * The loader is looked up on every call. The cast throws ClassCastException when whatever is
     * registered under TYPE does not implement this interface.
     */
    public static OutcomeDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      return (OutcomeDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
