package blackboard.persist.category.impl;

import blackboard.data.category.BbAdminCategory;
import blackboard.data.category.CategoryRoleAssociation;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.category.CommonCategoryDbLoader;
import blackboard.persist.impl.LoadPathQuery;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared loader for category types. Single-item lookups by id, title and batch uid are cached in
 * CoreCache under getCacheDataType(), and refreshCache clears every entry of that type. Cached
 * entries are built without role associations, so callers that need portal roles must use the
 * overloads that take loadRoles.
 */
public abstract class BaseCategoryDbLoaderImpl<T extends BbAdminCategory> extends NewBaseDbLoader<T> implements
    CommonCategoryDbLoader
{

  /**
   * Loads item by query.
   * 
   * @param q
   *            the q
   * @return the item by query
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public T loadItemByQuery(SelectQuery q) throws PersistenceException
  {
    // A null connection is passed through to loadObject unchanged. Choosing the connection is left
    // to the base loader.
    return loadItemByQuery(q, null);
  }

  /**
   * Loads item by query.
   * 
   * @param query
   *            the query
   * @param connection
   *            the connection
   * @return the item by query
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public T loadItemByQuery(SelectQuery query, Connection connection) throws PersistenceException
  {
    return super.loadObject(query, connection);
  }

  /**
   * Loads item by query.
   * 
   * @param query
   *            the query
   * @param connection
   *            the connection
   * @param loadRoles
   *            the load roles
   * @return the item by query
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public T loadItemByQuery(SelectQuery query, Connection connection, boolean loadRoles) throws PersistenceException
  {
    // With loadRoles true the category must have loaded, because getId() is called on it before
    // roles are joined.
    T category = super.loadObject(query, connection);
    if (loadRoles)
      joinRole(category, getLoadRoleAssociationQuery(category.getId()));

    return category;
  }

  /**
   * Loads category by id.
   * 
   * @param id
   *            the id
   * @return the t
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public T loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  /**
   * Loads category by id.
   * 
   * @param id
   *            the id
   * @param connection
   *            the connection
   * @return the t
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public T loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    // The key is the cache data type, the method name and the id. Entries therefore never collide
    // with the title or batch uid lookups, even when the parameter values are equal.
    CacheKey ck = new CacheKey(getCacheDataType(), "loadById");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();
    // A cached category is returned as-is, so callers share one instance. Changing it changes what
    // later callers see until refreshCache runs.
    T category = (T) cache.getValue(ck);
    if (category != null)
    {
      return category;
    } else
    {
      // The cache is always filled with loadRoles false. Roles joined later by other calls are not
      // part of the cached copy.
      category = loadById(id, connection, false);
      cache.addEntry(ck, category);
      return category;
    }
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadById(blackboard.persist.Id, java.sql.Connection, boolean)
   */
  /**
   * Loads category by id.
   * 
   * @param id
   *            the id
   * @param connection
   *            the connection
   * @param loadRoles
   *            the load roles
   * @return the t
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public T loadById(Id id, Connection connection, boolean loadRoles) throws KeyNotFoundException, PersistenceException
  {
    return loadItemByQuery(getBaseQuery().searchById(id), connection, loadRoles);
  }

  /**
   * Loads category by title.
   * 
   * @param title
   *            the title
   * @return the t
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  public T loadByTitle(String title) throws KeyNotFoundException, PersistenceException
  {
    return loadByTitle(title, null);
  }

  /**
   * Loads category by title.
   * @param title the title
   * @param connection the connection
   * @return the t
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  public T loadByTitle(String title, Connection connection) throws KeyNotFoundException, PersistenceException
  {
    // Keyed by title, so two categories with the same title would share one cache slot.
    CacheKey ck = new CacheKey(getCacheDataType(), "loadByTitle");
    ck.addParameter(title);
    CoreCache cache = CoreCache.getInstance();
    T category = (T) cache.getValue(ck);
    if (category != null)
    {
      return category;
    } else
    {
      category = loadByTitle(title, connection, false);
      cache.addEntry(ck, category);
      return category;
    }
  }

  /**
   * Loads category by title.
   * 
   * @param title
   *            the title
   * @param connection
   *            the connection
   * @param loadRoles
   *            the load roles
   * @return the t
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  public T loadByTitle(String title, Connection connection, boolean loadRoles) throws KeyNotFoundException,
      PersistenceException
  {
    return loadItemByQuery(getBaseQuery().searchByTitle(title), connection, loadRoles);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadAll()
   */
  /**
   * Loads all categories.
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadAll(java.sql.Connection)
   */
  /**
   * Loads all categories.
   * @param connection the connection
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadAll(Connection connection) throws PersistenceException
  {
    // The cache is read under the "loadAll" key but never written here. Every miss queries the
    // database again, and any hit depends on another writer storing a List<T> under this key.
    CacheKey ck = new CacheKey(getCacheDataType(), "loadAll");
    CoreCache cache = CoreCache.getInstance();
    List<T> categoryList = (List<T>) cache.getValue(ck);
    if (categoryList != null)
    {
      return categoryList;
    } else
    {
      // The list comes back sorted by the Title column.
      categoryList = super.loadList(getBaseQuery().addOrderBy("Title"), connection);
      return categoryList;
    }
  }

  /**
   * Loads by batch uid.
   * 
   * @param uuid
   *            the uuid
   * @return the t
   * @throws KeyNotFoundException
   *             the key not found exception
   * @throws PersistenceException
   *             the persistence exception
   */
  public T loadByBatchUid(String uuid) throws KeyNotFoundException, PersistenceException
  {
    return loadByBatchUid(uuid, null);
  }

  /**
   * Loads by batch uid.
   * @param uuid the uuid
   * @param conn the conn
   * @return the t
   * @throws KeyNotFoundException the key not found exception
   * @throws PersistenceException the persistence exception
   */
  public T loadByBatchUid(String uuid, Connection conn) throws KeyNotFoundException, PersistenceException
  {
    // The uuid value is matched with searchByCategoryId, not by id, so the batch uid lookup goes
    // through the category's CategoryId column.
    CacheKey ck = new CacheKey(getCacheDataType(), "loadByBatchUid");
    ck.addParameter(uuid);
    CoreCache cache = CoreCache.getInstance();
    T category = (T) cache.getValue(ck);
    if (category != null)
    {
      return category;
    } else
    {
      category = super.loadObject(getBaseQuery().searchByCategoryId(uuid), conn);
      cache.addEntry(ck, category);
      return category;
    }

  }

  /**
   * Loads category front page category.
   * 
   * @param userId
   *            the userId
   * @return the list<t>
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public List<T> loadFrontPageDisplayCategories(Id userId) throws PersistenceException
  {
    return loadFrontPageDisplayCategories(userId, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadFrontPageDisplayCategories(blackboard.persist.Id, java.sql.Connection)
   */
  /**
   * Loads category front page category.
   * @param userId the userId
   * @param connection the connection
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadFrontPageDisplayCategories(Id userId, Connection connection) throws PersistenceException
  {
    return super.loadList(getFrontPageQuery(userId), connection);
  }

  /**
   * Loads children.
   * 
   * @param parentId
   *            the parent id
   * @param loadRoles
   *            the load roles
   * @return the list<t>
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public List<T> loadChildren(Id parentId, boolean loadRoles) throws PersistenceException
  {
    // A null or unset parent means the root level. That case switches to loadRootCategories, which
    // filters for roots instead of matching a parent id.
    if (null == parentId || Id.UNSET_ID.equals(parentId))
    {
      return this.loadRootCategories(loadRoles);
    } else
    {
      // The connection is null, so children are always loaded with whatever connection the base
      // loader picks.
      return loadByQuery(getBaseQuery().searchByParentId(parentId), null, loadRoles);
    }
  }

  /**
   * Loads children.
   * 
   * @param parentId
   *            the parent id
   * @return the list<t>
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public List<T> loadChildren(Id parentId) throws PersistenceException
  {
    return loadChildren(parentId, false);
  }

  /**
   * Loads allowed children.
   * 
   * @param parentId
   *            the parent id
   * @param userId
   *            the user id
   * @return the list< T>
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public List<T> loadAllowedChildren(Id parentId, Id userId) throws PersistenceException
  {
    return loadAllowedChildren(parentId, userId, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadAllowedChildren(blackboard.persist.Id, blackboard.persist.Id, java.sql.Connection)
   */
  /**
   * Loads allowed children.
   * 
   * @param parentId   the parent id
   * @param userId the user id
   * @param connection the connection
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadAllowedChildren(Id parentId, Id userId, Connection connection) throws PersistenceException
  {
    return super.loadList(getLoadAllowedChildrenQuery(parentId, userId), connection);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadPath(blackboard.persist.Id)
   */
  /**
   * Loads a path to any specified node.
   * 
   * @param targetId
   *            the target id
   * @return the list< T>
   * @throws PersistenceException
   *             the persistence exception
   */
  @Override
  public List<T> loadPath(Id targetId) throws PersistenceException
  {
    return loadPath(targetId, null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadPath(blackboard.persist.Id, java.sql.Connection)
   */
  /**
   * Loads a path to any specified node.
   * @param targetId the target id
   * @param connection the connection
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadPath(Id targetId, Connection connection) throws PersistenceException
  {
    return loadPath(targetId, connection, false);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadPath(blackboard.persist.Id, java.sql.Connection, boolean)
   */
  /**
   * Loads a path to a specified node.
   * @param targetId the target id
   * @param connection the connection
   * @param loadRoles the load roles
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadPath(Id targetId, Connection connection, boolean loadRoles) throws PersistenceException
  {
    // "oc" is the table alias LoadPathQuery uses for the category map.
    LoadPathQuery q = new LoadPathQuery(getObjectMap(), "oc", targetId);
    return loadByQuery(q, connection, loadRoles);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadRootCategories()
   */
  /**
   * Load root categories.
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadRootCategories() throws PersistenceException
  {
    return loadRootCategories(false);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadRootCategories(boolean)
   */
  /**
   * Load root categories.
   * @param loadRoles the load roles
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadRootCategories(boolean loadRoles) throws PersistenceException
  {
    return loadByQuery(getBaseQuery().onlyRootCategories(), null, loadRoles);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadByQuery(blackboard.persist.impl.SelectQuery, java.sql.Connection)
   */
  /**
   * Loads categories based on query.
   * @param query the query
   * @param connection the connection
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadByQuery(SelectQuery query, Connection connection) throws PersistenceException
  {
    return loadByQuery(query, connection, false);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadByQuery(blackboard.persist.impl.SelectQuery, java.sql.Connection, boolean)
   */
  /**
   * Loads categories based on query.
   * @param query the query
   * @param connection the connection
   * @param loadRoles the load roles
   * @return the list<t>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<T> loadByQuery(SelectQuery query, Connection connection, boolean loadRoles) throws PersistenceException
  {
    // Roles are filled in one batch query for the whole list, not one query per category.
    List<T> list = super.loadList(query, connection);
    if (loadRoles)
    {
      loadRoleAssociations(list);
    }
    return list;
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#loadRoleAssociationsForCategory(blackboard.persist.Id)
   */
  /**
   * Load role associations for category.
   * @param catId the cat id
   * @return the list< category role association>
   * @throws PersistenceException the persistence exception
   */
  @Override
  public List<CategoryRoleAssociation> loadRoleAssociationsForCategory(Id catId) throws PersistenceException
  {
    // A null id gives an empty, modifiable list without touching the database.
    return ((catId == null) ? new ArrayList<CategoryRoleAssociation>() : new QueryLoader<CategoryRoleAssociation>().loadList(this, getLoadRoleAssociationQuery(catId), null));
  }

  /* (non-Javadoc)
   * @see blackboard.persist.category.CommonCategoryDbLoader#refreshCache()
   */
  /**
   * Refresh cache.
   */
  @Override
  public void refreshCache()
  {
    FilterCacheByLoader fcbl = new FilterCacheByLoader(getCacheDataType());
    // This drops every cache entry of this loader's data type, across all lookup kinds.
    CoreCache.getInstance().clear(fcbl);
  }

  /**
   * Gets the cache data type.
   * 
   * @return the cache data type
   */
  abstract protected String getCacheDataType();

  /**
   * Gets the object map.
   * 
   * @return the object map
   */
  abstract protected DbObjectMap getObjectMap();

  /**
   * Gets the load role association list query.
   * 
   * @param categories
   *            the categories
   * @return the load role association list query
   * @throws PersistenceException
   *             the persistence exception
   */
  abstract protected UnmarshallSelectQuery getLoadRoleAssociationListQuery(List<T> categories) throws PersistenceException;

  /**
   * Gets the load role association query.
   * 
   * @param categoryId
   *            the category id
   * @return the load role association query
   * @throws PersistenceException
   *             the persistence exception
   */
  abstract protected UnmarshallSelectQuery getLoadRoleAssociationQuery(Id categoryId) throws PersistenceException;

  /**
   * Gets the load front page query.
   * 
   * @param userId
   *            the user id
   * @return the load front page query
   */
  protected UnmarshallSelectQuery getFrontPageQuery(Id userId)
  {
    // Front-page categories are limited to those visible to userId and sorted by Title.
    return getBaseQuery().restrictToUser(userId).onlyFrontPageCategories().addOrderBy("Title");
  }

  /**
   * Gets the load allowed children query.
   * 
   * @param parentId
   *            the parent id
   * @param userId
   *            the user id
   * @return the load allowed children query
   */
  protected UnmarshallSelectQuery getLoadAllowedChildrenQuery(Id parentId, Id userId)
  {
    return getBaseQuery().searchByParentId(parentId).restrictToUser(userId);
  }

  /**
   * Joins role.
   * 
   * @param category
   *            the category
   * @param query
   *            the query
   * @throws PersistenceException
   *             the persistence exception
   */
  protected void joinRole(T category, UnmarshallSelectQuery query) throws PersistenceException
  {
    // A single category is wrapped in a one-element list so it can reuse the batch join.
    joinRoleList(Arrays.asList(category), query);
  }

  /**
   * Gets the base query.
   * 
   * @return the base query
   */
  abstract protected CategoryDbQuery getBaseQuery();

  /**
   * Join role list.
   * 
   * @param categories
   *            the categories
   * @param query
   *            the query
   * @throws PersistenceException
   *             the persistence exception
   */
  protected void joinRoleList(List<T> categories, UnmarshallSelectQuery query) throws PersistenceException
  {
    // Categories are indexed by id so each association finds its owner in constant time. If two
    // categories share an id, the later one wins.
    Map<Id, T> categoryMap = new HashMap<Id, T>();
    for (T cat : categories)
    {
      categoryMap.put(cat.getId(), cat);
    }

    List<CategoryRoleAssociation> assocList = new QueryLoader<CategoryRoleAssociation>().loadList(this, query, null);
    for (CategoryRoleAssociation assoc : assocList)
    {
      // Every association returned by the query must match a category in the map. An association
      // for an id outside the list leaves cat null and fails on the next line.
      T cat = categoryMap.get(assoc.getCategoryId());
      // Roles are appended to the existing portal role list. Joining twice on the same object adds
      // duplicates.
      cat.getPortalRoles().add(assoc.getPortalRole());
    }
  }

  /**
   * Load role associations.
   * 
   * @param categories
   *            the categories
   * @throws PersistenceException
   *             the persistence exception
   */
  protected void loadRoleAssociations(List<T> categories) throws PersistenceException
  {
    // An empty or null list returns early, so no role query is built with nothing to filter on.
    if (categories == null || (categories.isEmpty()))
    {
      return;
    }
    joinRoleList(categories, getLoadRoleAssociationListQuery(categories));
  }
}
