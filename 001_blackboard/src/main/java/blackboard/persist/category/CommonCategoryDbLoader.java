package blackboard.persist.category;

import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.BbCourseCategory;
import blackboard.data.category.BbOrganizationCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.persist.DataType;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.CachingLoader;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.SelectQuery;

import java.sql.Connection;
import java.util.List;

/**
 * Loads administrative categories of any kind. The course and organization category loaders
 * narrow the results to their own type; the common loader dispatches on the data type of the id.
 * Overloads that take loadRoles also load the portal roles the category is restricted to.
 */
public interface CommonCategoryDbLoader extends CachingLoader
{
  /** The type. */
  static final String TYPE = BbAdminCategory.class.getSimpleName() + "DbLoader";

  /** Data type of course categories. */
  static final DataType COURSE_TYPE = BbCourseCategory.DATA_TYPE;

  /** Data type of organization categories. */
  static final DataType ORG_TYPE = BbOrganizationCategory.DATA_TYPE;

  /** The Default. */
  static final DbLoaderFactory<CommonCategoryDbLoader> Default = DbLoaderFactory.newInstance(CommonCategoryDbLoader.class,
                                                                                             TYPE);

  /**
   * Returns the one category the query selects.
   */
  BbAdminCategory loadItemByQuery(SelectQuery query) throws PersistenceException;

  /**
   * With a Connection, the load runs on that connection and can see the changes of its open
   * transaction.
   */
  BbAdminCategory loadItemByQuery(SelectQuery query, Connection con) throws PersistenceException;

  BbAdminCategory loadItemByQuery(SelectQuery query, Connection con, boolean loadRoles) throws PersistenceException;

  /**
   * The common loader picks the category kind from the data type of the id. KeyNotFoundException
   * is declared for an id that matches no category.
   */
  BbAdminCategory loadById(Id id) throws KeyNotFoundException, PersistenceException;

  BbAdminCategory loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  BbAdminCategory loadById(Id id, Connection con, boolean loadRoles) throws KeyNotFoundException, PersistenceException;

  /**
   * KeyNotFoundException is declared when no category has this title.
   */
  BbAdminCategory loadByTitle(String title) throws KeyNotFoundException, PersistenceException;

  BbAdminCategory loadByTitle(String title, Connection con) throws KeyNotFoundException, PersistenceException;

  BbAdminCategory loadByTitle(String title, Connection con, boolean loadRoles) throws KeyNotFoundException,
                                                                               PersistenceException;

  /**
   * KeyNotFoundException is declared when no category has this batch uid.
   */
  BbAdminCategory loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException;

  BbAdminCategory loadByBatchUid(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns categories of every kind, unless a kind-specific loader narrows them.
   */
  List<? extends BbAdminCategory> loadAll() throws PersistenceException;

  List<? extends BbAdminCategory> loadAll(Connection con) throws PersistenceException;

  /**
   * Loads the categories shown on the front page to the given user.
   */
  List<? extends BbAdminCategory> loadFrontPageDisplayCategories(Id userId) throws PersistenceException;

  List<? extends BbAdminCategory> loadFrontPageDisplayCategories(Id userId, Connection con) throws PersistenceException;

  /**
   * Unlike loadAllowedChildren, applies no per-user restriction.
   */
  List<? extends BbAdminCategory> loadChildren(Id parentId) throws PersistenceException;

  List<? extends BbAdminCategory> loadChildren(Id parentId, boolean loadRoles) throws PersistenceException;

  /**
   * Loads the children of the parent category that the given user may see.
   */
  List<? extends BbAdminCategory> loadAllowedChildren(Id parentId, Id userId) throws PersistenceException;

  List<? extends BbAdminCategory> loadAllowedChildren(Id parentId, Id userId, Connection con) throws PersistenceException;

  /**
   * Loads the categories from the root down to the target category.
   */
  List<? extends BbAdminCategory> loadPath(Id targetId) throws PersistenceException;

  /**
   * The first element is the root and the last is the target.
   */
  List<? extends BbAdminCategory> loadPath(Id targetId, Connection con) throws PersistenceException;

  List<? extends BbAdminCategory> loadPath(Id targetId, Connection con, boolean loadRoles) throws PersistenceException;

  List<? extends BbAdminCategory> loadRootCategories() throws PersistenceException;

  List<? extends BbAdminCategory> loadRootCategories(boolean loadRoles) throws PersistenceException;

  /**
   * A list variant of loadItemByQuery, for queries that select several categories.
   */
  List<? extends BbAdminCategory> loadByQuery(SelectQuery query, Connection con) throws PersistenceException;

  List<? extends BbAdminCategory> loadByQuery(SelectQuery query, Connection con, boolean loadRoles) throws PersistenceException;

  /**
   * Loads the portal role associations of a category.
   */
  List<CategoryRoleAssociation> loadRoleAssociationsForCategory(Id categoryId) throws PersistenceException;

  /**
   * Returns the name of the file the loader's categories are cached under.
   */
  String getCacheFileName();

  /**
   * Drops the cached categories of this loader.
   */
  void refreshCache();
}
