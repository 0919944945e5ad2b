package blackboard.persist.category;

import blackboard.data.category.BbOrganizationCategoryMembership;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * The Interface OrganizationCategoryMembershipDbLoader.
 */
public interface OrganizationCategoryMembershipDbLoader extends CommonCategoryMembershipDbLoader
{
  /** The type. */
  static final String TYPE = "BbOrganizationCategoryMembershipDbLoader";
  /** The Default. */
  public static final DbLoaderFactory<OrganizationCategoryMembershipDbLoader> Default = DbLoaderFactory.newInstance(OrganizationCategoryMembershipDbLoader.class,
                                                                                                                    TYPE);

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryMembershipDbLoader#loadById(blackboard.persist.Id)
   */
  /**
   * Load by id.
   *
   * @param id the id
   * @return the bb organization category membership
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  @Override
  public BbOrganizationCategoryMembership loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryMembershipDbLoader#loadByCategoryId(blackboard.persist.Id)
   */
  /**
   * Load by category id.
   *
   * @param categoryId the category id
   * @return the list<bb organization category membership>
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<BbOrganizationCategoryMembership> loadByCategoryId(Id categoryId) throws KeyNotFoundException,
                                                                               PersistenceException;

  /**
   * Load by Organization id.
   *
   * @param OrganizationId the Organization id
   * @return the list<bb organization category membership>
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  public List<BbOrganizationCategoryMembership> loadByOrganizationId(Id OrganizationId) throws KeyNotFoundException,
                                                                                           PersistenceException;

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryMembershipDbLoader#loadByCourseAndCategory(blackboard.persist.Id, blackboard.persist.Id)
   */
  /**
   * Load by course and category.
   *
   * @param courseId the course id
   * @param categoryId the category id
   * @return the bb organization category membership
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  @Override
  public BbOrganizationCategoryMembership loadByCourseAndCategory(Id courseId, Id categoryId) throws KeyNotFoundException,
                                                                                              PersistenceException;

  /**
   * Load by batch uid.
   *
   * @param uuid the uuid
   * @param con the con
   * @return the bb organization category membership
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  public BbOrganizationCategoryMembership loadByBatchUID(String uuid, Connection con) throws KeyNotFoundException,
                                                                                     PersistenceException;

  /**
   * Load by batch uid.
   *
   * @param uuid the uuid
   * @return the bb organization category membership
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  public BbOrganizationCategoryMembership loadByBatchUID(String uuid) throws KeyNotFoundException, PersistenceException;
}
