package blackboard.platform.session.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbUtil;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.QueryParameter;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.IntegerMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionType;
import blackboard.util.CalendarUtil;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * DB access for session data.
 *
 */
public class SessionDAO extends SimpleDAO<BbSessionImpl> implements BbSessionDef
{
  ///////////////////////////////////////////////////////////////////////////
  // Static
  ///////////////////////////////////////////////////////////////////////////

  public static IFactory<SessionDAO> Factory = SingletonFactory.getFactory(new SessionDAO());

  ///////////////////////////////////////////////////////////////////////////
  // Instance
  ///////////////////////////////////////////////////////////////////////////

  private final DbObjectMap _updateTimestampMap = new DbBbObjectMap(BbSessionImpl.class, "sessions");

  /**
   *  Constructor.
   */
  private SessionDAO()
  {
    // The main map is built in a static helper because no instance state can be used before
    // super() returns.
    super(buildMap());

    // This second map has only the id and timestamp, so an update through it writes just the
    // timestamp column for the given session_id.
    _updateTimestampMap.addMapping(new IdMapping(
            "id", BbSessionImpl.DATA_TYPE,
            "session_id", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
    _updateTimestampMap.addMapping(new CalendarMapping("Timestamp",
            "timestamp", Mapping.Use.NONE, Mapping.Use.INPUT, false));
  }

  private static DbObjectMap buildMap()
  {
    DbObjectMap map = new DbBbObjectMap(BbSessionImpl.class, "sessions");
    map.addMapping(new IdMapping(
        "id", BbSessionImpl.DATA_TYPE,
        "session_id", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));

    // Each mapping pairs a bean property with a column in "sessions". The two Use arguments choose
    // whether the column is read, written or skipped in each direction.
    map.addMapping(new StringMapping("UserName", "user_id", Mapping.Use.NONE, Mapping.Use.INPUT, false, true));
    map.addMapping(new StringMapping("IdHash", "md5", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("IdSecureHash", "secured_md5", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.NONE, Mapping.Use.INPUT, false, true));
    // Timestamp is NONE both ways here, so general persists never write it;
    // persistSessionAccessTime writes it through _updateTimestampMap.
    map.addMapping(new CalendarMapping("Timestamp", "timestamp", Mapping.Use.NONE, Mapping.Use.NONE, false));
    map.addMapping(new StringMapping("OneTimeToken", "one_time_token", Mapping.Use.NONE, Mapping.Use.INPUT, false));
    map.addMapping(new IdMapping("UserId", User.DATA_TYPE, "user_id_pk1", Mapping.Use.NONE, Mapping.Use.INPUT, false));
    map.addMapping(new IntegerMapping("UserIdPk2", "user_id_sos_id_pk2", Mapping.Use.NONE, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("Fingerprint", "fingerprint", Mapping.Use.NONE, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("FileServerHash", "file_server_md5", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("FileOneTimeHash", "file_one_time_md5", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new IntegerMapping("Flags", "flags", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    return map;
  }

  public DbObjectMap getDbObjectMap()
  {
    return getDAOSupport().getMap();
  }

  /**
   * Insert a new session in the database
   *
   * @param session session to be added to the database
   */
  public void insertSession(BbSessionImpl session)
  {
    InsertProcedureQuery insertQuery = new InsertProcedureQuery(getDAOSupport().getMap(), session);
    getDAOSupport().execute(insertQuery);  
  }

  /**
   * Persists the session and flushes it from the session cache.
   *
   * @param session session to be updated in the database
   */
  public void updateSession(BbSessionImpl session)
  {
    try
    {
      // The finally block still flushes the cache when persist throws, so a stale cached copy is
      // not kept after a failed write.
      persist(session);
    }
    finally
    {
      // this should happen even if persist() fails
      BbSessionCache.getInstance().flush(session);
    }
  }

  /**
   * Removes the given session from the cache and the database
   *
   * @param session session to be removed from the database
   */
  public void removeSession(BbSession session)
  {
    // remove the session from the cache
    BbSessionCache cache = BbSessionCache.getInstance();
    // The cache entry is flushed by MD5 before the stored procedure runs. If the delete fails, the
    // next lookup simply reloads from the database.
    cache.flushByMd5(session.getBbSessionIdMd5());

    RemoveSessionQuery query = new RemoveSessionQuery(session);
    getDAOSupport().execute(query);
  }
  
  /**
   * Return an existing session from the database
   *
   * @param hash the MD5 of the session
   * @param secured true if MD5 is secured otherwise false
   * @return loaded session object
   */
  public BbSessionImpl loadSession(String hash, boolean secured)
  {
    // Try regular session
    BbSessionType type = secured ? BbSessionType.Secure : BbSessionType.Normal;
    // A null here means no row matched on the normal or secure hash, and the file server hash is
    // tried next.
    BbSessionImpl result = loadSession(hash, type);

    // Try file server session
    if (result == null)
      result = loadFileServerSession(hash);

    return result;
  }

  /**
   * Takes in the session's md5 hash and session type and returns the Session object for the match.
   *
   * @param hash The MD5 hash of the session.
   * @param type The type of the session.
   * @return Database row matching the session MD5 and type or null if none exists.
   */
  public BbSessionImpl loadSession(String hash, BbSessionType type)
  {
    // The type picks which hash column to match. File types are checked before secure types, so a
    // type that is both uses FileServerHash.
    String hashType = type.isFileType()
                      ? "FileServerHash"
                      : type.isSecureType()
                        ? "IdSecureHash"
                        : "IdHash";

    try
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      query.addWhere(hashType, hash);
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      // No matching row gives null instead of an exception, so callers must check the result for
      // null.
      return null;
    }
  }
  
  /**
   * Return a file server session from the database
   *
   * @param hash the MD5 of the session
   * @return loaded session object
   */
  public BbSessionImpl loadFileServerSession(String hash)
  {
    return loadSession(hash, BbSessionType.FileServer);
  }

  /**
   * Return a one time file server session from the database
   *    
   * @param hash the MD5 of the session
   * @return loaded session object
   */
  public BbSessionImpl loadFileServerSessionOneTime(String hash)
  {
    try
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      query.addWhere("FileOneTimeHash", hash);
      return getDAOSupport().load(query);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
  }
  
  /**
   * Retrieves a list of active (non-expired) sessions.
   * @return list of active sessions or empty list
   */
  public List<BbSession> loadActiveSessions()
  {
    return loadSessions(null, true);
  }
  
  /**
   * Retrieves list of active or all sessions.
   * @param userId id of the user to get sessions for. if null then all users' sessions
   * @param activeSessions if set then only active sessions are returned
   * @return list of sessions of users
   */
  public List<BbSession> loadSessions(Id userId, boolean activeSessions)
  {
    try
    {
      SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
      if (activeSessions)
      {
        // Sessions count as active if their timestamp falls within the timeout. The timeout is
        // narrowed to int here, so the value must fit in an int of milliseconds. For example, a
        // timeout of 10,800,000 ms keeps sessions touched in the last 3 hours.
        Timestamp ts = new Timestamp(System.currentTimeMillis() - (SessionInvalidationTask.getSessionTimeout()).intValue());
        query.addDateAfterWhere("Timestamp", CalendarUtil.timestampToCalendar(ts));
      }
      if (null != userId)
      {
        query.addWhere("UserId", userId);
      }
      query.run();
      return new QueryLoader<BbSession>().getResults(query);
    }
    catch (Exception e)
    {
      // Any failure is logged and an empty list is returned, so callers cannot tell an error apart
      // from having no sessions.
      LogServiceFactory.getInstance().logWarning("SessionDAO.getActiveSessions(Id) threw an Exception while attempting to retrieve active sessions for userId=" + userId, e);
      return new ArrayList<BbSession>();
    }
  }

  /**
   * Takes in a <code>Set</code> of secured session hashes and returns the subset of them
   * that exists in the <code>SESSIONS</code> table.
   *
   * @param sessionHashes the session to search for in the <code>SESSIONS</code> table
   * @return the session hashes that exist in the <code>SESSIONS</code> table, or an empty list
   * @throws SQLException
   */
  public List<String> getValidSessionsBySecuredHash(Set<String> sessionHashes) throws SQLException
  {
    return getValidSessions(sessionHashes, "IdSecureHash");
  }

  /**
   * Takes in a <code>Set</code> of session hashes and returns the subset of them
   * that exists in the <code>SESSIONS</code> table.
   *
   * @param sessionHashes the sessions to search for in the <code>SESSIONS</code> table
   * @return the session hashes that exist in the <code>SESSIONS</code> table, or an empty list
   * @throws SQLException
   */
  public List<String> getValidSessionsByHash(Set<String> sessionHashes) throws SQLException
  {
    return getValidSessions(sessionHashes, "IdHash");
  }

  /**
   * Specified by the caller what that column representation is in the
   * <code>Set</code>
   *
   * @throws SQLException
   */
  private List<String> getValidSessions(Set<String> sessionHashes, String columnMapKey) throws SQLException
  {
    // An empty set returns early, which avoids building an IN clause with no values.
    if (sessionHashes.size() < 1)
    {
      return Collections.emptyList();
    }

    DbObjectMap objectMap = getDbObjectMap();
    String tableName = objectMap.getTableName();
    String columnName = objectMap.getMapping(columnMapKey).getColumns()[0];

    String inClause = QueryUtil.createInCriteria(objectMap, tableName, columnMapKey, sessionHashes).generateSql();

    String sql = "SELECT " + columnName + " FROM " + tableName + " WHERE " + inClause;

    List<String> foundHashes = new ArrayList<>();

    try (JdbcQueryHelper query = new JdbcQueryHelper(sql))
    {
      // JDBC parameters are 1-based. Values are bound in the set's own iteration order, which must
      // match the placeholders that createInCriteria generated from the same set.
      int x = 1;
      for (String hash : sessionHashes)
      {
        query.setString(x++, hash);
      }

      ResultSet resultSet = query.executeQuery();
      while(resultSet.next())
      {
        // Only hashes present in the table come back, so the result is a subset of the input with
        // no order guaranteed.
        foundHashes.add(resultSet.getString(1));
      }
    }

    return foundHashes;
  }

  /**
   * Updates session timestamp and lastAccessTimeMillis
   *
   * @param session
   * @param sessionAccessUpdateMinInterval minimum interval before the session is updated
   */
  @Deprecated
  public void updateSessionAccessTime(BbSessionImpl session, long sessionAccessUpdateMinInterval)
  {
    long currentTime = (new Date()).getTime();
    long lastAccessTime = session.getLastAccessTimeMillis();
    // The write is skipped unless more than the minimum interval has passed since the last access.
    // This limits database writes on busy sessions.
    if( sessionAccessUpdateMinInterval < (currentTime - lastAccessTime))
    {
      // we need to persist the session
      session.setLastAccessTimeMillis(currentTime);
      try
      {
        persistSessionAccessTime(session);
      }
      catch(Exception e)
      {
        // The in-memory access time is rolled back when the write fails, so the next call tries
        // the write again.
        session.setLastAccessTimeMillis(lastAccessTime);
        LogServiceFactory.getInstance().logError("Error updating sessions.timestamp", e);
      }
      finally 
      {
        // The cache is flushed whether or not the write succeeded.
        BbSessionCache.getInstance().flush(session);
      }
    }
  }
  /**
   * persists the changes to the session's timestamp field in the db
   */
  protected void persistSessionAccessTime(BbSessionImpl session)
  {
    UpdateQuery query = new UpdateQuery(_updateTimestampMap, session);
    getDAOSupport().execute(query);    
  }

  /**
   * Removes the given session.
   */
  private static class RemoveSessionQuery extends StoredProcedureQuery
  {
    private static final String[] PARAM_LIST = { "p1" };
    private final BbSession _session;

    /**
     * Constructor.
     */
    public RemoveSessionQuery(BbSession session)
    {
      super("sessions_rm", PARAM_LIST);
      _session = session;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.ProcedureQuery#marshallParams(java.sql.CallableStatement)
     */
    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {
      // The single stored procedure parameter is the session's numeric key, not its hash.
      DbUtil.setLong(stmt, 1, _session.getBbSessionKey());
    }
  }
  
  /**
   * @param sessionIDs list of session ids, comma separated
   */
  public void removeSessionsGivenSessionIDs(String sessionIDs) throws PersistenceException
  {
    RemoveSessionByIDsQuery query = new RemoveSessionByIDsQuery(sessionIDs);
    query.run();
  }

  private static class RemoveSessionByIDsQuery extends StoredProcedureQuery
  {
    final String _sessionIds;
    
    public RemoveSessionByIDsQuery(String sessionIds)
    {
      super("sessions_batch_rm");
      _sessionIds = sessionIds;
    
      // When the ID list is null, the session_ids parameter is not registered or bound at all, and
      // only the delimiter is passed.
      if(_sessionIds != null)
        addInputParameter("session_ids");

      addInputParameter("strDelimiter");
    }

    @Override
    protected void marshallParams(CallableStatement stmt) throws SQLException
    {      
      if(_sessionIds != null)
        DbUtil.setString(stmt, getColumnPosition("session_ids"), _sessionIds);

      // The delimiter is always a comma, so sessionIDs must be comma-separated.
      DbUtil.setString(stmt, getColumnPosition("strDelimiter"), ",");
    }
  }
  
  /**
   * Loads expired authenticated sessions in chunks
   * @param queryChunkSize
   * @param minutes
   * @throws PersistenceException
   */
  public List<BbSession> loadExpiredAuthenticatedSessions(int queryChunkSize, int minutes) throws PersistenceException
  {
    LoadExpiredSessionsQuery query = new LoadExpiredSessionsQuery(queryChunkSize, minutes, FIND_EXPIRED_AUTHENTICATED_SESSIONS);
    query.run();
    return new QueryLoader<BbSession>().getResults(query);
  }
  
  /**
   * Loads expired non-authenticated sessions in chunks
   * @param queryChunkSize
   * @param minutes
   * @throws PersistenceException
   */
  public List<BbSession> loadExpiredNonAuthenticatedSessions(int queryChunkSize, int minutes) throws PersistenceException
  {
    LoadExpiredSessionsQuery query = new LoadExpiredSessionsQuery(queryChunkSize, minutes, FIND_EXPIRED_NON_AUTHENTICATED_SESSIONS);
    query.run();
    return new QueryLoader<BbSession>().getResults(query);
  }
  
  /**
   * Gets the expired sessions, queried using chunks.
   */
  private static class LoadExpiredSessionsQuery extends UnmarshallSelectQuery
  {
    private int _queryChunkSize;
    private int _minutes;
    private boolean _findExpiredAuthentictedSessions;
    
    /**
     * These property names limit unmarshalling to the columns selected in prepareStatement.
     */
    private static final String[] FIELDS = new String[]{"id", "UserId", "UserName", "IdHash", "IdSecureHash", "Flags"};
    
    public LoadExpiredSessionsQuery(int queryChunkSize, int minutes, boolean findExpiredAuthentictedSessions)
    {
      _queryChunkSize = queryChunkSize;
      _minutes = minutes;
      _findExpiredAuthentictedSessions = findExpiredAuthentictedSessions;
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
      DbType dbType = getBbDatabase().getType();
      DbTypeLimit limit = dbType.getLimit();
      
      StringBuilder sql = new StringBuilder("SELECT ");
      sql.append("user_id_pk1");
      sql.append(", ");
      sql.append("session_id");
      sql.append(", ");
      sql.append("user_id");
      sql.append(", ");
      sql.append("timestamp");
      sql.append(", ");
      sql.append("md5");
      sql.append(", ");
      sql.append("secured_md5");
      sql.append(", ");
      sql.append("flags");
      sql.append(" FROM ");
      sql.append("sessions");
      sql.append(" WHERE ");
      
      //timestamp is older than
      DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
      // The age condition comes from the database type's function, and its minute count is bound
      // later as a query parameter.
      sql.append(functions.timestampOlderThanNMinutes("timestamp"));

      //authenticated session condition
      if (_findExpiredAuthentictedSessions)
      {
        // Rows with a null user_id fail both the != 'guest' test and the equality test. Only the
        // non-authenticated branch adds IS NULL, so null users are treated as guests.
        sql.append(AND_AUTHENTICATED_USER_ID_STATEMENT);
      }
      else
      {
        sql.append(AND_NOT_AUTHENTICATED_USER_ID_STATEMENT);  
      }

      // Ordering oldest first means each chunk holds the longest-expired sessions.
      sql.append(" ORDER BY ");
      sql.append("timestamp");
      sql.append(" ASC");

      QueryParameter param = new QueryParameter(this, _minutes, Optional.absent());
      List<QueryParameter> params = Lists.newArrayList(param);
      
      //sub-set by specified chunk size
      return limit.prepareLimitStatement(sql.toString(), params, con, 0, _queryChunkSize);
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      return new DbBbObjectMapUnmarshaller(new FilteredDbObjectMap(SessionDAO.Factory.getInstance().getDbObjectMap(), FIELDS), "");
    }     
  }
  
  /* Query where clause for non-authenticated sessions */
  private static final String AND_NOT_AUTHENTICATED_USER_ID_STATEMENT = " AND ( user_id = 'guest' OR user_id IS NULL ) ";

  /* Query where clause for authenticated sessions */
  private static final String AND_AUTHENTICATED_USER_ID_STATEMENT = " AND ( user_id != 'guest' ) ";
  
  /* validates the query where clause to find expired authenticated sessions */
  private static final boolean FIND_EXPIRED_AUTHENTICATED_SESSIONS = true;
  
  /* validates the query where clause to find expired non-authenticated sessions */
  private static final boolean FIND_EXPIRED_NON_AUTHENTICATED_SESSIONS = false;

}
