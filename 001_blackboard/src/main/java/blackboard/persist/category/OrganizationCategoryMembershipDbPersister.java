package blackboard.persist.category;

import blackboard.data.ValidationException;
import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * The Interface OrganizationCategoryMembershipDbPersister.
 */
public interface OrganizationCategoryMembershipDbPersister extends CommonCategoryMembershipDbPersister
{
  /** The type. */
  static final String TYPE = "BbOrganizationCategoryMembershipDbPersister";
  /** The Default. */
  public static final DbPersisterFactory<OrganizationCategoryMembershipDbPersister> Default = DbPersisterFactory.newInstance(OrganizationCategoryMembershipDbPersister.class,
                                                                                                                              TYPE);

  /**
   * Persist.
   *
   * @param membership the membership
   * @throws ValidationException the validation exception
   * @throws PersistenceException the persistence exception
   */
  public void persist(BbOrganizationCategoryMembership membership) throws ValidationException, PersistenceException;

  /**
   * Persist.
   *
   * @param membership the membership
   * @param con the con
   * @throws ValidationException the validation exception
   * @throws PersistenceException the persistence exception
   */
  public void persist(BbOrganizationCategoryMembership membership, Connection con) throws ValidationException,
                                                                                  PersistenceException;

  /**
   * Delete by batch uid.
   *
   * @param uuid the uuid
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  public void deleteByBatchUID(String uuid) throws KeyNotFoundException, PersistenceException;

  /**
   * Delete by batch uid.
   *
   * @param uuid the uuid
   * @param con the con
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  public void deleteByBatchUID(String uuid, Connection con) throws KeyNotFoundException, PersistenceException;
}
