/*
 * Extends the outcome definition loader with lookups by category title, by link reference id and
 * by content handler, plus a class average per definition. Each lookup comes in a pair, the second
 * taking a Connection. Default.getInstance resolves the registered implementation through the
 * persistence manager.
 */
package blackboard.persist.gradebook.impl;

import blackboard.data.gradebook.impl.OutcomeDefinition;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;

/**
 * Further loads of outcome definitions: by category title, by link reference and class averages.
 */
public interface OutcomeDefinitionDbLoaderEx extends OutcomeDefinitionDbLoader
{
  List<OutcomeDefinition> loadListByCourseIdAndCategoryTitle(Id courseId, String categoryTitle) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadListByCourseIdAndCategoryTitle(Id courseId, String categoryTitle, Connection con) throws KeyNotFoundException, PersistenceException;
  /**
   * The class average comes in float and BigDecimal forms, each with or without a Connection; a
   * float holds fewer exact decimal digits than the BigDecimal.
   */
  float loadClassAverageById(Id outcomeDefinitionId) throws KeyNotFoundException, PersistenceException;
  BigDecimal loadClassAverageByIdBigDecimal(Id outcomeDefinitionId) throws KeyNotFoundException, PersistenceException;
  float loadClassAverageById(Id outcomeDefinitionId, Connection con) throws KeyNotFoundException, PersistenceException;
  BigDecimal loadClassAverageByIdBigDecimal(Id outcomeDefinitionId, Connection conn) throws KeyNotFoundException, PersistenceException;
  /**
   * Unlike the course-scoped variant below, declares no KeyNotFoundException, only
   * PersistenceException.
   */
  OutcomeDefinition loadByLinkRefId(String link_ref_id) throws PersistenceException;
  OutcomeDefinition loadByLinkRefId(String link_ref_id, Connection con) throws PersistenceException;
  OutcomeDefinition loadByCourseIdAndLinkRefId(Id course_id, String link_ref_id) throws PersistenceException, KeyNotFoundException;
  OutcomeDefinition loadByCourseIdAndLinkRefId(Id course_id, String link_ref_id, Connection con) throws PersistenceException, KeyNotFoundException;

  /**
   * @return the course's undeleted definitions whose content item has the given content handler
   */
  List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler) throws KeyNotFoundException, PersistenceException;
  List<OutcomeDefinition> loadByCourseIdAndContentHandler(Id courseId, String contentHandler, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the loader registered with the persistence manager under the base loader's type.
   */
  public static final class Default
  {
    public static OutcomeDefinitionDbLoaderEx getInstance() throws PersistenceException
    {
      // Asks the factory for the database persistence manager on every call; nothing here caches
      // the loader.
      BbPersistenceManager bbPm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // TYPE is the key inherited from OutcomeDefinitionDbLoader; the cast throws
      // ClassCastException unless the loader registered under it implements this extended
      // interface.
      return (OutcomeDefinitionDbLoaderEx) bbPm.getLoader(TYPE);
    }
  }
}
