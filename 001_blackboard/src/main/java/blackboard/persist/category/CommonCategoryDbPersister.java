package blackboard.persist.category;

import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.data.role.PortalRole;
import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

import java.sql.Connection;

/**
 * Saves and deletes administrative categories of any kind, and the portal roles a category is
 * restricted to.
 */
public interface CommonCategoryDbPersister extends Persister
{
  /** The type. */
  static final String TYPE = BbAdminCategory.class.getSimpleName() + "DbPersister";

  /** The Default. */
  static final DbPersisterFactory<CommonCategoryDbPersister> Default = DbPersisterFactory.newInstance(CommonCategoryDbPersister.class,
                                                                                                      TYPE);

  /**
   * The category's own data; its role restrictions are saved with persistRoleAssociation.
   */
  void persist(BbAdminCategory category) throws ValidationException, PersistenceException;

  /**
   * With a Connection, the save runs on it and can join that connection's transaction.
   */
  void persist(BbAdminCategory category, Connection con) throws ValidationException, PersistenceException;

  /**
   * Restricts the category to the role and returns the saved association.
   */
  CategoryRoleAssociation persistRoleAssociation(BbAdminCategory category, PortalRole role) throws PersistenceException,
                                                                                            ValidationException;

  /**
   * Saves an association the caller has already built.
   */
  void persistRoleAssociation(CategoryRoleAssociation roleAssociation) throws PersistenceException, ValidationException;

  /**
   * Removes the restriction of the category to the role.
   */
  void removeRoleAssociation(BbAdminCategory category, PortalRole role) throws PersistenceException;

  /**
   * KeyNotFoundException is declared for an id that matches no category.
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
