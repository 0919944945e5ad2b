package blackboard.persist.role.impl;

import blackboard.base.BbList;
import blackboard.data.role.PortalRole;
import blackboard.db.DbUtil;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.cache.CoreCache;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.role.PortalRoleSearch;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.persist.user.impl.UserRoleDbMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class PortalRoleDbLoaderImpl extends NewBaseDbLoader<PortalRole> implements PortalRoleDbLoader
{

  /* (non-Javadoc)
  * @see blackboard.persist.role.PortalRoleDbLoader#loadById(blackboard.persist.Id)
  */
  @Override
  public PortalRole loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    // A null connection is passed on to the base loader, which works without a caller-supplied
    // connection.
    return loadById(id, null);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.role.PortalRoleDbLoader#loadById(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public PortalRole loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    PortalRole value = null;
    // The cache key depends only on the method name and id, not on the connection, so a result
    // loaded under one transaction is served to every caller.
    CacheKey ck = new CacheKey(TYPE, "loadById");
    ck.addParameter(id);
    CoreCache cache = CoreCache.getInstance();
    value = (PortalRole) cache.getValue(ck);

    // A cached role without a valid id is treated as a miss and loaded again; the other lookups
    // accept any non-null cached value.
    if (value != null && Id.isValid(value.getId()))
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    query.addWhere("id", id);
    // Only rows with row_status 0 are returned, so deleted or inactive roles count as not found.
    query.addWhere("RowStatus", 0);
    value = super.loadObject(query, con);
    // Reached only if loadObject returned, since a missing row throws KeyNotFoundException before
    // this line.
    cache.addEntry(ck, value);

    return value;
  }


  /* (non-Javadoc)
 * @see blackboard.persist.role.PortalRoleDbLoader#loadByRoleName(java.lang.String)
 */
  @Override
  public PortalRole loadByRoleName(String name) throws KeyNotFoundException, PersistenceException
  {
    return loadByRoleName(name, null);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.role.PortalRoleDbLoader#loadByRoleName(java.lang.String, java.sql.Connection)
   */
  @Override
  public PortalRole loadByRoleName(String name, Connection con) throws KeyNotFoundException, PersistenceException
  {
    PortalRole value = null;
    // Keyed on the exact name string, while the query match depends on the database's collation.
    CacheKey ck = new CacheKey(TYPE, "loadByRoleName");
    ck.addParameter(name);
    CoreCache cache = CoreCache.getInstance();
    value = (PortalRole) cache.getValue(ck);

    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    query.addWhere("RoleName", name);
    query.addWhere("RowStatus", 0);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);

    return value;
  }


  /* (non-Javadoc)
   * @see blackboard.persist.role.PortalRoleDbLoader#loadByRoleId(java.lang.String)
   */
  @Override
  public PortalRole loadByRoleId(String roleId) throws KeyNotFoundException, PersistenceException
  {
    return loadByRoleId(roleId, null);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.role.PortalRoleDbLoader#loadByRoleId(java.lang.String, java.sql.Connection)
   */
  @Override
  public PortalRole loadByRoleId(String roleId, Connection con) throws KeyNotFoundException, PersistenceException
  {
    PortalRole value = null;
    CacheKey ck = new CacheKey(TYPE, "loadByRoleId");
    ck.addParameter(roleId);
    CoreCache cache = CoreCache.getInstance();
    value = (PortalRole) cache.getValue(ck);

    if (value != null)
    {
      return value;
    }

    // Matches role_id with LOWER on both sides, so "student" and "STUDENT" find the same row but
    // are cached under separate keys.
    final LoadByRoleIdQuery query = new LoadByRoleIdQuery(roleId);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);

    return value;
  }


    /* (non-Javadoc)
     * @see blackboard.persist.CachingLoader#refreshCache()
     */
  public void refreshCache()
  {
    // Drops every entry this loader cached under TYPE. The per-user role cache is separate and is
    // not cleared here.
    FilterCacheByLoader filter =
            new FilterCacheByLoader(TYPE);
    CoreCache.getInstance().clear(filter);
  }


  /*
   * (non-Javadoc)
   * @see blackboard.persist.CachingLoader#getCacheFileName()
   */
  public String getCacheFileName()
  {
    // Name returned to the caching framework for this loader; it must stay as it is wherever it is
    // relied on.
    return "institution_roles.db";
  }


  /* (non-Javadoc)
 * @see blackboard.persist.role.PortalRoleDbLoader#loadRemovable()
 */
  @Override
  public BbList<PortalRole> loadRemovable() throws PersistenceException
  {
    return loadRemovable(null);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.role.PortalRoleDbLoader#loadRemovable(java.sql.Connection)
   */
  @Override
  public BbList<PortalRole> loadRemovable(Connection con) throws PersistenceException
  {
    BbList<PortalRole> value = null;
    CacheKey ck = new CacheKey(TYPE, "loadRemovable");
    CoreCache cache = CoreCache.getInstance();
    // The cached list is returned as is, so a caller changing it changes what later callers get.
    value = (BbList) cache.getValue(ck);

    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    query.addWhere("RowStatus", 0);
    // Filters on IsRemovable true, the same flag PortalRoleSearch binds as Y/N.
    query.addWhere("IsRemovable", Boolean.TRUE);
    value = super.loadList(query, con);
    cache.addEntry(ck, value);

    return value;
  }


  /* (non-Javadoc)
 * @see blackboard.persist.role.PortalRoleDbLoader#loadAll()
 */
  @Override
  public BbList<PortalRole> loadAll() throws PersistenceException
  {
    return loadAll(null);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.role.PortalRoleDbLoader#loadAll(java.sql.Connection)
   */
  @Override
  public BbList<PortalRole> loadAll(Connection con) throws PersistenceException
  {
    BbList<PortalRole> value = null;
    CacheKey ck = new CacheKey(TYPE, "loadAll");
    CoreCache cache = CoreCache.getInstance();
    // Shared cached list, as in loadRemovable; callers must not change it.
    value = (BbList) cache.getValue(ck);

    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    query.addWhere("RowStatus", 0);
    value = super.loadList(query, con);
    cache.addEntry(ck, value);

    return value;
  }


  /* (non-Javadoc)
* @see blackboard.persist.role.PortalRoleDbLoader#loadByPortalRoleSearch(blackboard.persist.role.PortalRoleSearch)
*/
  @Override
  public List<PortalRole> loadByPortalRoleSearch(PortalRoleSearch search) throws PersistenceException
  {
    // Not cached, and the null connection lets the base loader pick one. Results follow the
    // search's paging and sort.
    return super.loadList(search.getQuery(), null);
  }


  /* (non-Javadoc)
 * @see blackboard.persist.role.PortalRoleDbLoader#loadAvailableRolesAll()
 */
  @Override
  public BbList<PortalRole> loadAvailableRolesAll() throws PersistenceException
  {
    return loadAvailableRolesAll(null);
  }


  /* (non-Javadoc)
 * @see blackboard.persist.role.PortalRoleDbLoader#loadAvailableRolesAll(java.sql.Connection)
 */
  @Override
  public BbList<PortalRole> loadAvailableRolesAll(Connection con) throws PersistenceException
  {
    // Same filter as loadAll but bypasses the cache, so every call hits the database and returns a
    // new list.
    BbList<PortalRole> value = null;
    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    query.addWhere("RowStatus", 0);
    value = super.loadList(query, con);

    return value;
  }


  
  /* (non-Javadoc)
 * @see blackboard.persist.role.PortalRoleDbLoader#loadDefault()
 */
  @Override
  public PortalRole loadDefault() throws PersistenceException
  {
    return loadDefault(null);
  }


  /* (non-Javadoc)
  * @see blackboard.persist.role.PortalRoleDbLoader#loadDefault(java.sql.Connection)
  */
  @Override
  public PortalRole loadDefault(Connection con) throws PersistenceException
  {
    PortalRole value = null;
    CacheKey ck = new CacheKey(TYPE, "loadDefault");
    CoreCache cache = CoreCache.getInstance();
    value = (PortalRole) cache.getValue(ck);

    if (value != null)
    {
      return value;
    }

    SimpleSelectQuery query = new SimpleSelectQuery(PortalRoleDbMap.MAP);
    // The default role is the one with role id "STUDENT", matched exactly, unlike loadByRoleId.
    query.addWhere("RoleID", "STUDENT");
    query.addWhere("RowStatus", 0);
    value = super.loadObject(query, con);
    cache.addEntry(ck, value);

    return value;
  }


  /* (non-Javadoc)
   * @see blackboard.persist.role.PortalRoleDbLoader#loadAllByUserId(blackboard.persist.Id)
   */
  @Override
  public BbList<PortalRole> loadAllByUserId(Id userId) throws PersistenceException
  {
    return loadAllByUserId(userId, null);
  }


  /* (non-Javadoc)
   * @see blackboard.persist.role.PortalRoleDbLoader#loadAllByUserId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public BbList<PortalRole> loadAllByUserId(Id userId, Connection con) throws PersistenceException
  {
    BbList<PortalRole> secondaryList = null;
    PortalRole primaryRole = null;

    // Works on a copy of the secondary list, so adding the primary role below does not
    // change the cache.
    secondaryList = loadSecondaryRolesByUserId(userId, con);
    primaryRole = loadPrimaryRoleByUserId(userId, con);

    // The primary role goes last. If it also appears as a secondary role, it shows up twice.
    if (primaryRole != null)
    {
      secondaryList.add(primaryRole);
    }

    return secondaryList;
  }


  /**
   * Loads the primary role of the user
   *
   * @param userId id of the user of interest
   * @return primary role
   * @throws PersistenceException
   */
  public PortalRole loadPrimaryRoleByUserId(Id userId) throws PersistenceException
  {
    return loadPrimaryRoleByUserId(userId, null);
  }

  /**
   * Loads the primary role of the user
   *
   * @param userId id of the user of interest
   * @param con    connection to use
   * @return primary role
   * @throws PersistenceException
   */
  public PortalRole loadPrimaryRoleByUserId(Id userId, Connection con) throws PersistenceException
  {
    PortalRole portalRole = null;
    UserPortalRoleCache userPortalRoleCache = UserPortalRoleCache.getInstance();

    // Primary and secondary roles are cached per user in UserPortalRoleCache, which refreshCache
    // does not clear.
    portalRole = userPortalRoleCache.getPrimaryRoleByUserId(userId);
    if (portalRole != null)
    {
      return portalRole;
    }

    final LoadPrimaryRoleByUserIdQuery query = new LoadPrimaryRoleByUserIdQuery(userId);
    portalRole = super.loadObject(query, con);

    // Only reached after loadObject returns; a user without a matching role throws instead of
    // caching null.
    userPortalRoleCache.putPrimaryRoleByUserId(userId, portalRole);
    return portalRole;
  }


  /**
   * Loads all secondary roles of the user
   *
   * @param userId id of the user of interest
   * @return List<PortalRole>  secondary roles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId) throws PersistenceException
  {
    return loadSecondaryRolesByUserId(userId, null);
  }

  /**
   * Loads all secondary roles of the user
   *
   * @param userId id of the user of interest
   * @param con    connection to use
   * @return List<PortalRole>  secondary roles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, Connection con) throws PersistenceException
  {
    BbList<PortalRole> portalRoles = null;
    UserPortalRoleCache userPortalRoleCache = UserPortalRoleCache.getInstance();
    // Both paths return a copy, so a caller may change the result without changing the cache.
    portalRoles = userPortalRoleCache.getSecondaryRoleByUserId(userId);
    if (portalRoles != null)
    {
      return new BbList<PortalRole>(portalRoles);
    }

    final LoadSecondaryRolesByUserIdQuery query = new LoadSecondaryRolesByUserIdQuery(userId);
    portalRoles = super.loadList(query, con);

    userPortalRoleCache.putSecondaryRoleByUserId(userId, portalRoles);
    // The copy keeps the cached list from changes made by callers such as loadAllByUserId.
    return new BbList<PortalRole>(portalRoles);
  }


  /**
   * admin flag that, when true, returns the disabled secondary roles for a user
   *
   * @param userId id of the user of interest
   * @param disableSecondaryRolesFlag if boolean flag
   * @return List<PortalRole>  secondary roles
   * @throws PersistenceException
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, boolean disableSecondaryRolesFlag)
          throws PersistenceException
  {
    return loadSecondaryRolesByUserId(userId, disableSecondaryRolesFlag, null);
  }


  /**
   * @inheritDoc
   */
  public BbList<PortalRole> loadSecondaryRolesByUserId(Id userId, boolean disableSecondaryRolesFlag, Connection con)
          throws PersistenceException
  {
    // Not cached. With the flag set it returns roles whose link row has a non-zero row_status,
    // that is, disabled assignments.
    final LoadSecondaryRolesByUserIdQuery query = new LoadSecondaryRolesByUserIdQuery(userId, disableSecondaryRolesFlag);
    return super.loadList(query, con);
  }


  /**
   * Load single PortalRole by role ID (case insensitive).
   */
  private static class LoadByRoleIdQuery extends UnmarshallSelectQuery
  {

    /** The _role id. */
    String _roleId = null;


    /**
     * Instantiates a new load by role id query.
     *
     * @param id String
     */
    public LoadByRoleIdQuery(String id)
    {
      _roleId = id;
    } // PortalRoleDbLoaderImpl.LoadByRoleIdQuery.LoadByRoleIdQuery()


    /**
     * @inheritDoc
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(PortalRoleDbMap.MAP, "pr");
    }


    /**
     * @inheritDoc
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + PortalRoleDbMap.MAP.getSelectColumnListSql("pr"));
      sql.append(" FROM " + PortalRoleDbMap.MAP.getTableName() + " pr");
      // The only bind is the role id; LOWER on both sides makes the match case-insensitive.
      sql.append(" WHERE LOWER(role_id) = LOWER(?)");
      sql.append(" AND row_status = 0");

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      // Bound with setNString so non-ASCII role ids keep their characters.
      DbUtil.setNString(_bbDatabase, stmt, 1, _roleId);
      return stmt;
    }

  } // PortalRoleDbLoaderImpl.LoadByRoleIdQuery


  /**
   * Query used to load secondary portal roles based on the given user id
   */
  private static class LoadSecondaryRolesByUserIdQuery extends UnmarshallSelectQuery
  {

    /** The _user id. */
    Id _userId = Id.UNSET_ID;
    
    /** The disable secondary roles flag. */
    boolean disableSecondaryRolesFlag = false;


    /**
     * Instantiates a new load secondary roles by user id query.
     *
     * @param id the id
     */
    public LoadSecondaryRolesByUserIdQuery(Id id)
    {
      _userId = id;
    } // PortalRoleDbLoaderImpl.LoadSecondaryRolesByUserIdQuery.LoadSecondaryRolesByUserIdQuery()


    /**
     * Instantiates a new load secondary roles by user id query.
     *
     * @param id the id
     * @param flag the flag
     */
    public LoadSecondaryRolesByUserIdQuery(Id id, boolean flag)
    {
      _userId = id;
      disableSecondaryRolesFlag = flag;
    } // PortalRoleDbLoaderImpl.LoadSecondaryRolesByUserIdQuery.LoadSecondaryRolesByUserIdQuery()


    /**
     * @inheritDoc
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(PortalRoleDbMap.MAP, "pr");
    } // PortalRoleDbLoaderImpl.LoadSecondaryRolesByUserIdQuery.createUnmarshaller()


    /**
     * @inheritDoc
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + PortalRoleDbMap.MAP.getSelectColumnListSql("pr"));
      sql.append(" FROM " + PortalRoleDbMap.MAP.getTableName() + " pr, ");
      sql.append("      " + UserRoleDbMap.MAP.getTableName() + " ur");
      sql.append(" WHERE ur.users_pk1 = ?");
      sql.append("       AND pr.row_status = 0");

      // Exactly one of these two branches applies: active links when the flag is false, non-active
      // links when it is true.
      if (disableSecondaryRolesFlag == false)
      {
        sql.append("       AND ur.row_status = 0");
      }
      if (disableSecondaryRolesFlag == true)
      {
        sql.append("       AND ur.row_status != 0");
      }

      // Join to user_roles on role pk1. The role row itself must always be active, whatever the
      // flag.
      sql.append("       AND pr.pk1 = ur.institution_roles_pk1");
      // Checked before the statement is prepared, so an unset user id fails without running SQL.
      _userId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);
      return stmt;
    } // PortalRoleDbLoaderImpl.LoadSecondaryRolesByUserIdQuery.prepareStatement()

  } // PortalRoleDbLoaderImpl.LoadSecondaryRolesByUserIdQuery


  /**
   * Query used to load the primary portal role based on the given user id
   */
  private static class LoadPrimaryRoleByUserIdQuery extends UnmarshallSelectQuery
  {

    /** The _user id. */
    Id _userId = Id.UNSET_ID;


    /**
     * Instantiates a new load primary role by user id query.
     *
     * @param id Id
     */
    public LoadPrimaryRoleByUserIdQuery(Id id)
    {
      _userId = id;
    } // PortalRoleDbLoaderImpl.LoadPrimaryRoleByUserIdQuery.LoadPrimaryRoleByUserIdQuery()


    /**
     * @inheritDoc
     */
    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(PortalRoleDbMap.MAP, "pr");
    } // PortalRoleDbLoaderImpl.LoadPrimaryRoleByUserIdQuery.createUnmarshaller()


    /**
     * @inheritDoc
     */
    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + PortalRoleDbMap.MAP.getSelectColumnListSql("pr"));
      sql.append(" FROM " + PortalRoleDbMap.MAP.getTableName() + " pr, ");
      sql.append("      " + UserDbMap.MAP.getTableName() + " u");
      sql.append(" WHERE u.pk1 = ?");
      sql.append("       AND pr.row_status = 0");
      // The primary role is the one referenced directly from the user row, not from user_roles.
      sql.append("       AND pr.pk1 = u.institution_roles_pk1");

      // An unset id fails here before the statement is prepared.
      _userId.assertIsSet();
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _userId);
      return stmt;
    } // PortalRoleDbLoaderImpl.LoadPrimaryRoleByUserIdQuery.prepareStatement()


  } // PortalRoleDbLoaderImpl.LoadPrimaryRoleByUserIdQuery

}
