package blackboard.persist.category.impl;

import blackboard.data.Identifiable;
import blackboard.data.ValidationException;
import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.data.role.PortalRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceConstraintException;
import blackboard.persist.PersistenceException;
import blackboard.persist.category.CommonCategoryDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.util.ExceptionUtil;

import java.sql.Connection;

/**
 * Shared persister for category types. Subclasses supply the object maps, the constraint names and
 * the cache notification. Category writes and deletes notify the cache, but role association
 * changes do not.
 */
public abstract class BaseCategoryDbPersisterImpl extends NewBaseDbPersister<Identifiable> implements
    CommonCategoryDbPersister
{

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbPersister#persist(blackboard.data.category.BbAdminCategory)
   */
  /**
   * Persists the category.
   * @param category the category
   * @throws ValidationException the validation exception
   * @throws PersistenceException the persistence exception
   */
  @Override
  public void persist(BbAdminCategory category) throws ValidationException, PersistenceException
  {
    persist(category, null);
  }

  @Override
  public void persist(BbAdminCategory category, Connection connection) throws ValidationException,
      PersistenceException
  {
    // The type check runs before any database work, so a category of the wrong kind is rejected
    // without a write.
    validateCategoryType(category);
    try
    {
      super.doPersist(getCategoryMap(), category, connection);
      // The cache is only notified after a successful persist. A failed write leaves cached data
      // as it was.
      notifyCache();
    } catch (PersistenceException pe)
    {
      // Known constraint failures are turned into clearer exceptions with the original as the
      // cause. A duplicate CategoryId raises a PersistenceConstraintException, and a missing
      // parent raises a plain PersistenceException. Any other failure is rethrown unchanged.
      if (ExceptionUtil.isSqlConstraintViolation(pe, getDuplicateCategoryIdConstraint()))
      {
        throw new PersistenceConstraintException(getDuplicateCategoryIdConstraint(),
            "A category with provided CategoryId already exists", pe);
      } else if (ExceptionUtil.isSqlConstraintViolation(pe, getParentIdConstraint()))
      {
        throw new PersistenceException("No category with id matching provided parentId exists", pe);
      }
      throw pe;
    }
  }

  /**
   * Persists role association.
   * 
   * @param category
   *            the category
   * @param role
   *            the role
   * @return the category role association
   * @throws PersistenceException
   *             the persistence exception
   * @throws ValidationException
   *             the validation exception
   */
  @Override
  public CategoryRoleAssociation persistRoleAssociation(BbAdminCategory category, PortalRole role)
      throws PersistenceException, ValidationException
  {
    validateCategoryType(category);
    CategoryRoleAssociation cra = new CategoryRoleAssociation();
    cra.setCategoryId(category.getId());
    cra.setPortalRole(role);
    persistRoleAssociation(cra);
    return cra;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbPersister#deleteById(blackboard.persist.Id)
   */
  /**
   * Delete by  id.
   * 
   * @param categoryId
   *            the categoryid
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public void deleteById(Id categoryId) throws KeyNotFoundException, PersistenceException
  {
    deleteById(categoryId, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbPersister#deleteById(blackboard.persist.Id, java.sql.Connection)
   */
  /**
   * Deletes by id.
   * @param categoryId the category id
   * @param connection the connection
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  @Override
  public void deleteById(Id categoryId, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    validateCategoryType(categoryId);
    // Deletes go through the delete procedure of the category map, with the id bound to the "id"
    // parameter.
    DeleteProcedureQuery query = new DeleteProcedureQuery(this.getCategoryMap());
    query.addParameter("id", categoryId);
    super.runQuery(query, connection);
    notifyCache();
  }

  /**
   * Persists role assoication.
   * 
   * @param roleAssociation
   *            the role association
   * @throws PersistenceException
   *             the persistence exception
   * @throws ValidationException
   *             the validation exception
   */
  @Override
  public void persistRoleAssociation(CategoryRoleAssociation roleAssociation) throws PersistenceException,
      ValidationException
  {
    // This runs on a null connection and does not call notifyCache. Cached categories keep their
    // old role lists until the cache is refreshed.
    super.doPersist(getAssociationMap(), roleAssociation, null);
  }

  /**
   * Removes role association.
   * 
   * @param category
   *            the category
   * @param role
   *            the role
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public void removeRoleAssociation(BbAdminCategory category, PortalRole role) throws PersistenceException
  {
    validateCategoryType(category);
    // This association object is built but never used. The delete is driven only by the two
    // parameters bound below.
    CategoryRoleAssociation cra = new CategoryRoleAssociation();
    cra.setCategoryId(category.getId());
    cra.setPortalRole(role);

    DeleteProcedureQuery query = new DeleteProcedureQuery(getAssociationMap());
    query.addParameter("categoryId", category.getId());
    query.addParameter("portalRoleId", role.getId());
    // Removing a role does not notify the cache either.
    super.runQuery(query, null);
  }

  /**
   * Validate category type.
   * 
   * @param category
   *            the category
   * @throws PersistenceException
   *             the persistence exception
   */
  abstract void validateCategoryType(BbAdminCategory category) throws PersistenceException;

  /**
   * Validate category type.
   * 
   * @param categoryId
   *            the category id
   * @throws PersistenceException
   *             the persistence exception
   */
  abstract void validateCategoryType(Id categoryId) throws PersistenceException;

  /**
   * Gets the association map.
   * 
   * @return the association map
   */
  abstract DbObjectMap getAssociationMap();

  /**
   * Gets the category map.
   * 
   * @return the category map
   */
  abstract DbObjectMap getCategoryMap();

  /**
   * Gets the duplicate category id  constraint.
   * 
   * @return the duplicate category id  constraint
   */
  abstract String getDuplicateCategoryIdConstraint();

  /**
   * Gets the parent id  constraint.
   * 
   * @return the parent id constraint
   */
  abstract String getParentIdConstraint();

  /**
   * Notify cache.
   * 
   * @throws PersistenceException
   *             the persistence exception
   */
  abstract void notifyCache() throws PersistenceException;
}
