/*
 * Declares the loader contract for outcome definitions (gradebook columns). Single definitions are
 * looked up by id, by content id, by AsiData id, by course and link reference id, or by course and
 * category title. Lists are loaded by course, content, category, scale or calculation type, and
 * many methods come with a variant that takes the caller's Connection. The nested Order enum maps
 * each sort choice to a mapped field name. Default fetches whatever implementation is registered
 * under TYPE with the database persistence manager.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loader for the gradebook columns of the old gradebook API (outcome definitions). Deleted
 * definitions are never returned.
 */
public interface OutcomeDefinitionDbLoader extends Loader
{
  /** The string id of this loader. */
  public static final String TYPE = "OutcomeDefinitionDbLoader";

  /**
   * Orders for the lists loaded by course.
   */
  public enum Order
  {
    /**
     * DEFAULT sorts by the same field as POSITION.
     */
    DEFAULT("position"),
    POSITION("position"),
    TITLE("title"),
    /**
     * Sorting by due date uses the mapped field named date.
     */
    DUE_DATE("date"),
    DATE_CREATED("dateCreated");

    private final String _fieldName;

    Order(String fieldName)
    {
      _fieldName = fieldName;
    }

    /**
     * @return the name of the mapped field to order by
     */
    public String toFieldName()
    {
      // For example, TITLE gives "title" and DATE_CREATED gives "dateCreated".
      return _fieldName;
    }
  }

  OutcomeDefinition loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * @return the definition of the course that the tool with the given link reference id created
   * @throws KeyNotFoundException when the course has no such definition
   */
  OutcomeDefinition loadByCourseIdAndLinkRefId(Id courseId, String linkRefId) throws KeyNotFoundException,
      PersistenceException;
  /**
   * Same lookup as loadById(Id), run on the caller's connection.
   */
  OutcomeDefinition loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Finds the definition tied to a content item, given that content's id.
   */
  OutcomeDefinition loadByContentId(Id id) throws KeyNotFoundException, PersistenceException;
  OutcomeDefinition loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Keyed by an AsiData id; the overload below takes the caller's connection.
   */
  OutcomeDefinition loadByAsiDataId(Id id) throws KeyNotFoundException, PersistenceException;
  OutcomeDefinition loadByAsiDataId(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadByCourseId(Id courseId, Order order) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadOutcomesByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadOutcomesByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Takes a content id like loadByContentId, but returns a list of definitions.
   */
  List<OutcomeDefinition> loadByCourseContentId(Id contentId) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadByCourseContentId(Id contentId, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Combines a sort choice from Order with the caller's connection.
   */
  List<OutcomeDefinition> loadByCourseId(Id courseId, Order order, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Lists the definitions in one category, given the category's id.
   */
  List<OutcomeDefinition> loadByCategoryId(Id categoryId) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadByCategoryId(Id categoryId, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Lists the definitions that use the given scale.
   */
  List<OutcomeDefinition> loadByScaleId(Id scaleId) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadByScaleId(Id scaleId, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * Keeps only the course's definitions of the given OutcomeDefinition.CalculationType.
   */
  List<OutcomeDefinition> loadByCourseIdAndCalculationType(Id courseId, OutcomeDefinition.CalculationType ct, Connection con) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadByCourseIdAndCalculationType(Id courseId, OutcomeDefinition.CalculationType ct) throws KeyNotFoundException, PersistenceException;
  /**
   * Returns a single definition rather than a list, matched by the title of its category within
   * the course.
   */
  OutcomeDefinition loadByCourseIdAndCategoryTitle(Id courseId, String categoryTitle) throws KeyNotFoundException, PersistenceException;
  OutcomeDefinition loadByCourseIdAndCategoryTitle(Id courseId, String categoryTitle, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the loader registered with the persistence manager.
   */
  public static final class Default
  {
    public static OutcomeDefinitionDbLoader getInstance() throws PersistenceException
    {
      // The manager and the loader are looked up on every call; this class caches neither.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast throws ClassCastException if a loader of another type is registered under TYPE.
      return (OutcomeDefinitionDbLoader) bbPm.getLoader(TYPE);
    }
  }
}
