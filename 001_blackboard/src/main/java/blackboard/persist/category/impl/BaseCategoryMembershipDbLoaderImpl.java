package blackboard.persist.category.impl;

import blackboard.data.category.BbCategoryMembership;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.util.List;

/**
 * Shared loader for category memberships. Each call builds a fresh query from getObjectMap(), so
 * where clauses never carry over between calls. Nothing here is cached.
 */
public abstract class BaseCategoryMembershipDbLoaderImpl<T extends BbCategoryMembership> extends NewBaseDbLoader<T>
{

  /**
   * Loads a category membership by id.
   * 
   * @param id
   *            the id
   * @return the bb category membership
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  public T loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  public T loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = getBaseQuery();
    // "id" is matched against the mapped membership id. loadObject is expected to fail with
    // KeyNotFoundException when nothing matches.
    query.addWhere("id", id);

    return loadObject(query, connection);
  }

  /**
   * Loads category memberships by category id.
   * 
   * @param id
   *            the id
   * @return the bb category memberships
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  public List<T> loadByCategoryId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByCategoryId(id, null);
  }

  public List<T> loadByCategoryId(Id id, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = getBaseQuery();
    query.addWhere("CategoryId", id);

    // No order is applied, so the order of the list is whatever the database returns.
    return loadList(query, conn);
  }

  /**
   * Loads category memberships by course id.
   * 
   * @param crsId
   *            the course id
   * @return the bb category memberships
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  public List<T> loadByCourseId(Id crsId) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(crsId, null);
  }

  public List<T> loadByCourseId(Id crsId, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = getBaseQuery();
    query.addWhere("CourseId", crsId);
    return loadList(query, conn);
  }

  /**
   * Loads a category membership by course id and category id.
   * 
   * @param courseId
   *            the course id
   * @param categoryId
   *            the category id
   * @return the bb category membership
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  public T loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException,
      PersistenceException
  {
    return loadByCourseAndCategory(courseId, categoryId, null);
  }

  public T loadByCourseAndCategory(Id courseId, Id categoryId, Connection conn) throws KeyNotFoundException,
      PersistenceException
  {
    SimpleSelectQuery query = getBaseQuery();
    query.addWhere("CourseId", courseId);
    // Both conditions are added to the same query and must match together. The result is expected
    // to be a single row.
    query.addWhere("CategoryId", categoryId);
    return loadObject(query, conn);
  }

  /**
   * Gets the base query.
   * 
   * @return the base query
   */
  protected SimpleSelectQuery getBaseQuery()
  {
    // A new query is returned on every call. Callers add where clauses to it freely without
    // affecting each other.
    return new SimpleSelectQuery(getObjectMap());
  }

  /**
   * Gets the object map.
   * 
   * @return the object map
   */
  abstract protected DbObjectMap getObjectMap();
}
