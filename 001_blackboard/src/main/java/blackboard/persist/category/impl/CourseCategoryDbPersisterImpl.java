/*
 * Supplies the course-specific parts of the shared category persister: the category and
 * role-association maps, the constraint names, the type checks and the cache refresh. Saving a
 * course category runs the inherited doPersist with the course category map. It then asks the
 * persistence manager to refresh the course category loader.
 */
package blackboard.persist.category.impl;

import blackboard.data.ValidationException;
import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbCourseCategory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CourseCategoryDbLoader;
import blackboard.persist.category.CourseCategoryDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;

/**
 * Course Category DB Persister implementation.
 *
 */
public class CourseCategoryDbPersisterImpl extends BaseCategoryDbPersisterImpl  implements CourseCategoryDbPersister 
{
  /**
   * Constraint names handed to the base class through the two getters at the end.
   */
  private static String CATEGORY_ID_CONSTRAINT = "gateway_categories_ak1";
  private static String PARENT_ID_CONSTRAINT = "gateway_categories_fk2";
  
  /**
   * @see blackboard.persist.category.CourseCategoryDbPersister#persist(blackboard.data.category.BbCourseCategory)
   */
  public void persist(BbCourseCategory target) throws ValidationException, PersistenceException
  {
    // Routes to the two-argument course overload with a null connection.
    this.persist(target, null);
  }


/* (non-Javadoc)
 * @see blackboard.persist.category.CategoryDbPersister#persist(blackboard.data.category.BbAdminCategory)
 */
public void persist(BbAdminCategory target) throws ValidationException, PersistenceException
{
  // Overload resolution uses the static type BbAdminCategory, so this reaches the BbAdminCategory
  // two-argument overload rather than the course one below, even when target is a course category.
  this.persist(target, null);
}

  /**
   * @see blackboard.persist.category.CourseCategoryDbPersister#persist(blackboard.data.category.BbCourseCategory, java.sql.Connection)
   */
  public void persist(BbCourseCategory target, Connection con) throws ValidationException, PersistenceException
  {
    super.doPersist(CourseCategoryDbMap.MAP, target, con);
    // The refresh runs only after doPersist returns normally; if doPersist throws, no refresh
    // happens.
    this.notifyCache();
  }

  protected void validateCategoryType(BbAdminCategory target) throws PersistenceException
  {
    // Rejects any category whose runtime class is not BbCourseCategory, reporting its data type in
    // the message.
    if(!(target instanceof BbCourseCategory))
    {
      throw new PersistenceException("Invalid handling of category of type " + target.getDataType());
    }
  }
  
  protected void validateCategoryType(Id id) throws PersistenceException
  {
    // Compares the Id's data type with the course category type, so the Id must carry a data type.
    if(!id.getDataType().equals(BbCourseCategory.DATA_TYPE))
    {
      throw new PersistenceException("Invalid handling of category of type " + id.getDataType());
    }
  }
  
  /**
   * @see blackboard.persist.category.impl.BaseCategoryDbPersisterImpl#getAssociationMap()
   */
  protected DbObjectMap getAssociationMap()
  {
    return CategoryRoleAssociationDbMap.GC_MAP;
  }
  
  /**
   * @see blackboard.persist.category.impl.BaseCategoryDbPersisterImpl#getCategoryMap()
   */
  protected DbObjectMap getCategoryMap()
  {
    return CourseCategoryDbMap.MAP;
  }
  
  /**
   * @see blackboard.persist.category.impl.BaseCategoryDbPersisterImpl#notifyCache()
   */
  protected void notifyCache() throws PersistenceException
  {
    // Asks the persistence manager to refresh the loader registered under the course category
    // type.
    _pm.refreshLoader(CourseCategoryDbLoader.TYPE);
  }
  
  /**
   * @see blackboard.persist.category.impl.BaseCategoryDbPersisterImpl#getDuplicateCategoryIdConstraint()
   */
  protected String getDuplicateCategoryIdConstraint()
  {
    return CATEGORY_ID_CONSTRAINT;
  }
  
  /**
   * @see blackboard.persist.category.impl.BaseCategoryDbPersisterImpl#getParentIdConstraint()
   */
  protected String getParentIdConstraint()
  {
    return PARENT_ID_CONSTRAINT;
  }
}
