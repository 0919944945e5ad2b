package blackboard.persist.category;

import blackboard.data.ValidationException;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * The Interface OrganizationCategoryDbPersister.
 */
public interface OrganizationCategoryDbPersister extends CommonCategoryDbPersister
{
  /** The type. */
  static final String TYPE = BbOrganizationCategory.class.getSimpleName() + "DbPersister";
  /** The Default. */
  static final DbPersisterFactory<OrganizationCategoryDbPersister> Default = DbPersisterFactory.newInstance(OrganizationCategoryDbPersister.class,
                                                                                                            TYPE);

  /**
   * Persist.
   *
   * @param cat the cat
   * @throws ValidationException the validation exception
   * @throws PersistenceException the persistence exception
   */
  public void persist(BbOrganizationCategory cat) throws ValidationException, PersistenceException;

  /**
   * Uses an existing Connection object to persist the category.
   *
   * @param cat the cat
   * @param con the con
   * @throws ValidationException the validation exception
   * @throws PersistenceException the persistence exception
   */
  public void persist(BbOrganizationCategory cat, Connection con) throws ValidationException, PersistenceException;
}
