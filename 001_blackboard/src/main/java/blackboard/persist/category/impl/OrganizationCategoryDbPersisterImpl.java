/*
 * Persists community categories through BaseCategoryDbPersisterImpl, supplying the organization
 * category map, the role-association map and the constraint names the base class asks for. After a
 * save completes, it asks the persistence manager to refresh the organization category loader so
 * cached categories are reloaded. The two validateCategoryType checks reject a category or an id
 * of any other type with a PersistenceException.
 */
package blackboard.persist.category.impl;

import blackboard.data.ValidationException;
import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.OrganizationCategoryDbLoader;
import blackboard.persist.category.OrganizationCategoryDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;

public class OrganizationCategoryDbPersisterImpl extends BaseCategoryDbPersisterImpl implements OrganizationCategoryDbPersister
{
  /**
   * Constraint names handed to the base class through getDuplicateCategoryIdConstraint and
   * getParentIdConstraint.
   */
  private static String CATEGORY_ID_CONSTRAINT = "community_categories_ak1";
  private static String PARENT_ID_CONSTRAINT = "community_categories_fk2";

  public OrganizationCategoryDbPersisterImpl()
  {
    super();
  }

  /**
   * Persist a category to the database and refresh the category cache.
   * @param orgCategory the community category to persist
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Override
  public void persist(BbOrganizationCategory orgCategory)
      throws ValidationException, PersistenceException
  {
    this.persist(orgCategory, null);
  }

  /**
   * Persist a category to the database and refresh the category cache.
   * @param orgCategory the community category to persist
   * @param con connection to use
   * @throws ValidationException
   * @throws PersistenceException
   */
  @Override
  public void persist(BbOrganizationCategory orgCategory, Connection con)
      throws ValidationException, PersistenceException
  {
    // If doPersist throws, notifyCache is skipped, so the cache is refreshed only after a save
    // that completed.
    super.doPersist(OrganizationCategoryDbMap.MAP, orgCategory, con);

    notifyCache();
  }

  @Override
  protected void validateCategoryType(BbAdminCategory category) throws PersistenceException
  {
    if(! (category instanceof BbOrganizationCategory))
    {
      throw new PersistenceException("Invalid handling of category of type "
                                      + category.getDataType());
    }
  }

  @Override
  protected void validateCategoryType(Id categoryId) throws PersistenceException
  {
    // Checks the id's data type, because only an Id is available here and not the category object.
    if(!categoryId.getDataType().equals(BbOrganizationCategory.DATA_TYPE))
    {
      throw new PersistenceException("Invalid handling of category of type "
                                      + categoryId.getDataType());
    }
  }

  @Override
  protected DbObjectMap getAssociationMap()
  {
    return CategoryRoleAssociationDbMap.CC_MAP;
  }

  @Override
  protected DbObjectMap getCategoryMap()
  {
    return OrganizationCategoryDbMap.MAP;
  }

  @Override
  protected String getDuplicateCategoryIdConstraint()
  {
    return CATEGORY_ID_CONSTRAINT;
  }

  @Override
  protected String getParentIdConstraint()
  {
    return PARENT_ID_CONSTRAINT;
  }

  @Override
  protected void notifyCache() throws PersistenceException
  {
    // Refreshes the loader registered under OrganizationCategoryDbLoader.TYPE, the same type the
    // loader reports from getCacheDataType.
    _pm.refreshLoader(OrganizationCategoryDbLoader.TYPE);
  }
}
