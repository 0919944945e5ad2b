package blackboard.db.schema.impl;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.AbstractTableObjectDefinition;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyColumnReference;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.SequenceDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.util.BbSystemWrapper;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * This class implements the common behaviour for all the DbSchema implementations.
 * 
 * Each database specific implementation of this class must implement all of the protected abstract methods in order to manage the underlying database.
 */
public abstract class AbstractDbSchema implements DbSchema
{
  /**
   * Name of the configured log used for schema operations.
   */
  private static final String SCHEMA_LOG = "schema";
  
  /**
   * The name suffix for the administration schema
   */
  private static final String DATABASE_ADMIN    = "_admin";
  /**
   * The name suffix for the instance schema
   */
  private static final String DATABASE_INSTANCE = "";
  /**
   * The name suffix for the stats schema
   */
  private static final String DATABASE_STATS = "_stats";
 
  protected static final String DATA_TABLESPACE_SUFFIX = "_data";
  protected static final String INDX_TABLESPACE_SUFFIX = "_indx";

  /**
   * Flag indicating if the schema cache is enabled
   */
  private boolean _cacheEnabled;

  /**
   * Table definitions are cached under lower-cased names, and a table whose column list comes back
   * empty is never cached, so a missing table is looked up again on every call.
   */
  private final Map<String,TableDefinition> _tableDefsByName = Maps.newHashMap();
  /**
   * Column, constraint and index caches are keyed by lower-cased table name and filled for the
   * whole database in one query, the first time a lookup finds the cache empty.
   */
  private final ListMultimap<String, ColumnDefinition> _columnsByTable = ArrayListMultimap.create();
  private final ListMultimap<String, Constraint> _constraintsByTable = ArrayListMultimap.create();
  private final ListMultimap<String, IndexDefinition> _indexesByTable = ArrayListMultimap.create();
  /**
   * Maps a sequence name to its cache size, where absent means an increment of "1". It is null
   * until first loaded, is reset to null when caching is turned off, and is reloaded on every call
   * while caching is off.
   */
  private Map<String,Optional<String>> _sequenceCacheSizes;
  /**
   * Trigger names are loaded once, on the first foreign key without a cascade or set null rule.
   * This set is never cleared, not even by setCacheEnabled(false).
   */
  private Set<String> _setNullTriggers;

  private final DbType _dbType;
  private final DataSource _dataSource;
  private final Optional<String> _dbPassword;
  private final String _dbKey;
  private final String _dbName;
  private final String _dbIdentifier;
  private final Log _log;
  /**
   * This is the connection shared by getConnection(); it stays open until close() and is reused by
   * every executeSQL and query method.
   */
  private Connection _connection;
  private ConnectionManager _connectionManager;

  public AbstractDbSchema(DbType dbType, DbConnectionSettings connectionSettings,
      String dbName, String dbUserName, String dbPassword, String dbKey, String dbIdentifier) throws InstantiationException, IllegalAccessException,
      ClassNotFoundException
  {
    // The data source is built from _dbType, so _dbType has to be assigned before createDataSource
    // is called.
    _dbType = Preconditions.checkNotNull(dbType);
    _dataSource = createDataSource(getJdbcUrl(connectionSettings), dbUserName, dbPassword);
    _dbName = Preconditions.checkNotNull(dbName);
    _dbPassword = Optional.fromNullable(dbPassword);
    _dbKey = Preconditions.checkNotNull(dbKey);
    _dbIdentifier = Preconditions.checkNotNull(dbIdentifier);
    LogService logService = LogServiceFactory.getInstance();
    Log log = logService.getConfiguredLog(SCHEMA_LOG);
    // Falls back to the log service itself when no "schema" log is configured.
    _log = log == null ? logService : log;
  }

  /**
   * This constructor keeps no password, so getSchemaPassword() throws IllegalStateException on
   * instances built this way.
   */
  public AbstractDbSchema(DbType dbType, DataSource dataSource, String dbName, String dbKey, String dbIdentifier)
  {
    _dbType = Preconditions.checkNotNull(dbType);
    _dataSource = Preconditions.checkNotNull(dataSource);
    _dbName = Preconditions.checkNotNull(dbName);
    _dbPassword = Optional.absent();
    _dbKey = Preconditions.checkNotNull(dbKey);
    _dbIdentifier = Preconditions.checkNotNull(dbIdentifier);
    LogService logService = LogServiceFactory.getInstance();
    Log log = logService.getConfiguredLog(SCHEMA_LOG);
    _log = log == null ? logService : log;
  }

  private DataSource createDataSource(String url, String username, String password) throws InstantiationException, IllegalAccessException,
      ClassNotFoundException
  {
    Properties props = new Properties();
    // Properties rejects null values, so a null user name or password fails here with a
    // NullPointerException.
    props.setProperty("user", username);
    props.setProperty("password", password);
    // Properties from the subclass are added after user and password, so they override both.
    props.putAll(getDataSourceProperties(url, username, password));
    return new DirectDataSource(_dbType.getProperties().getDriverClassName(), url, props);
  }

  private String getJdbcUrl(DbConnectionSettings connectionSettings)
  {
    return _dbType.getProperties().getJdbcUrl(connectionSettings);
  }

  /**
   * Get a set of properties that can be used to customise the data source. Implementations for different databases will have different properties.
   * 
   * @param url The database URL.
   * @param username The username associated with the connection.
   * @param password The password associated with the connection.
   * @return set of properties that can be used to customise the data source.
   */
  protected abstract Properties getDataSourceProperties(String url, String username, String password);

  @Override
  public final DbType getDbType()
  {
    return _dbType;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.db.schema.DbSchema#getIdentifier()
   */
  @Override
  public final String getIdentifier()
  {
    return _dbIdentifier;
  }

  protected final String getDbKey()
  {
    return _dbKey;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#getSchemaPassword()
   */
  @Override
  public String getSchemaPassword()
  {
    // Only the constructor that takes a user name and password keeps the password.
    Preconditions.checkState(_dbPassword.isPresent(), "The wrong constructor was used to initialise the schema, the password is not available");
    return _dbPassword.get();
  }

  /**
   * @return the log used for schema operations.
   */
  public final Log getLog()
  {
    return _log;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#setCacheEnabled(boolean)
   */
  @Override
  public void setCacheEnabled(boolean cacheEnabled)
  {
    this._cacheEnabled = cacheEnabled;
    // Turning the cache off drops everything cached so far, so turning it back on later starts
    // from an empty cache.
    if (!_cacheEnabled)
    {
      _tableDefsByName.clear();
      _columnsByTable.clear();
      _constraintsByTable.clear();
      _indexesByTable.clear();
      _sequenceCacheSizes = null;
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#isCacheEnabled()
   */
  @Override
  public boolean isCacheEnabled()
  {
    return _cacheEnabled;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#getSchemaName()
   */
  @Override
  public final String getSchemaName()
  {
    return _dbName;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#getStatsSchemaName()
   */
  @Override
  public final String getStatsSchemaName()
  {
    return getStatsNameForInstance(getSchemaName());
  }

  /**
   * @param instance The name of the database instance.
   * @return the name of the stats schema for the given instance.
   */
  public static String getStatsNameForInstance(String instance)
  {
    return getDbNameForInstance(instance, DATABASE_STATS);
  }

  /**
   * Appends the suffix at most once. For example "bb" becomes "bb_stats", while "bb_stats" is
   * returned unchanged.
   */
  private static String getDbNameForInstance(String instance, String suffix)
  {
    // If instance already has the expected ending just return it.
    if (instance.endsWith(suffix))
      return instance;

    return instance.concat(suffix);
  }

  /**
   * @param identifier The database identifier.
   * @return the name of the administration schema.
   */
  public static String getAdminInstanceName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_ADMIN, "bbadmin");
  }

  /**
   * @param identifier The database identifier.
   * @return the name of the instance schema.
   */
  public static String getDefaultInstanceName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_INSTANCE, "bb_bb60");
  }

  /**
   * @param identifier The database identifier.
   * @return the name of the stats schema.
   */
  public static String getDatabaseStatsName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_STATS, "bb_bb60_stats");
  }

  /**
   * Returns the name of the schema for a specific database instance, appending the specified suffix to the name of the database instance.
   * 
   * @param identifier The name of the database instance.
   * @param suffix The suffix to be added to the database instance.
   * @param defaultName The default name for the schema when the database instance name is not set.
   * @return the name of the schema for the specified database instance.
   */
  private static String getDatabaseNameInternal(String identifier, String suffix, String defaultName)
  {
    // An identifier that is empty, or still holds the unreplaced "@bbconfig.database.identifier@"
    // placeholder, falls back to the fixed default name.
    if (StringUtil.isEmpty(identifier) || identifier.equals("@bbconfig.database.identifier@"))
    {
      return defaultName;
    }
    return identifier.concat(suffix);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#requiresI18NConversion()
   */
  @Override
  public final boolean requiresI18NConversion()
  {
    return false;
  }

  /**
   * Creates the given index in the database.
   * 
   * @param desiredIndexDef The index to create.
   * @throws SQLException if the index cannot be created.
   */
  @Override
  public final void createIndex(IndexDefinition desiredIndexDef) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("CREATE ");
    if (desiredIndexDef.isUnique())
    {
      sql.append("UNIQUE ");
    }
    sql.append("INDEX ");
    // Subclasses may return a keyword for non-blocking index creation here. It has to end with a
    // space, because the index name follows with no separator.
    sql.append(getConcurrentSQL());
    sql.append(desiredIndexDef.getIndexName());
    sql.append(" ON ");
    sql.append(desiredIndexDef.getTableName());
    sql.append(getIndexedColumnSQL(desiredIndexDef));
    executeSQL(sql.toString());
  }

  /**
   * The list of columns names which ought to be included in the SQL where we are creating the index
   * 
   * @param indexDef
   * @return String
   */
  protected abstract String getIndexedColumnSQL(IndexDefinition indexDef);

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#createTable(blackboard.db.schema.TableDefinition)
   */
  @Override
  public void createTable(TableDefinition desiredTableDef) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("CREATE TABLE ");
    sql.append(desiredTableDef.getTableName());

    List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();
    List<String> desiredColumnsSQL = Lists.newArrayList();
    for (ColumnDefinition colDef : desiredColumns)
    {
      // Columns that are not available for the underlying database, or whose type is not
      // supported, are left out of the CREATE TABLE entirely.
      if (colDef.isAvailable(_dbType.getUnderlyingDbType()) && _dbType.getProperties().isSupportedColumnType(colDef.getDataType()))
      {
        desiredColumnsSQL.add(getColumnDefinitionSQL(colDef) + getCheckValueConstraintDefinitionSQL(colDef.getCheckValueConstraint()));

        // Where the database has no auto-increment keys, the sequence for an identity column is
        // created before the table.
        if (colDef.isIdentity() && !_dbType.getProperties().usesAutoIncrementPrimaryKeys() && colDef.getSequence() != null)
        {
          createSequence(colDef.getSequence());
        }
      }
    }

    sql.append(" ( ");
    sql.append(Joiner.on(", ").join(desiredColumnsSQL));
    // The default clause is "", so the primary key is added later through addConstraint unless a
    // subclass puts it inline.
    sql.append(getInlinePrimaryKeyClause(desiredTableDef.getPrimaryKeyConstraint()));
    sql.append(" )");

    executeSQL(sql.toString());
  }

  /**
   * Appends an inline primary key clause to a create table statement where supported and sensible. The default implementation is to do nothing.
   * 
   * @param constraint primary key constraint to add. May be null.
   * @return empty string or the inline primary key clause.
   */
  protected String getInlinePrimaryKeyClause(PrimaryKeyConstraint constraint)
  {
    return "";
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#addColumn(blackboard.db.schema.ColumnDefinition)
   */
  @Override
  public void addColumn(ColumnDefinition desiredColumn) throws SQLException
  {
    // A column added this way gets no CHECK clause, unlike columns in createTable.
    executeSQL("ALTER TABLE " + desiredColumn.getTableName() + " ADD " + getColumnDefinitionSQL(desiredColumn));
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#onlyNullDefaults()
   */
  @Override
  public boolean onlyNullDefaults()
  {
    return false;
  }

  /**
   * Builds the column part of a CREATE TABLE or ALTER TABLE ... ADD statement.
   * 
   * @param colDef The column to describe.
   * @return the SQL definition of the column.
   */
  protected String getColumnDefinitionSQL(ColumnDefinition colDef)
  {
    StringBuilder sql = new StringBuilder();

    String dataType = colDef.getDataType();
    sql.append(colDef.getColumnName());
    sql.append(" ");
    sql.append(getImplDataType(dataType));
    if (colDef.isIdentity() && _dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      sql.append(" IDENTITY");
    }

    String defValue = colDef.getDefaultValue();
    Optional<String> rowVersionDefault = getRowVersionDefaultValue();

    // A rowversion column takes the database's rowversion default only when it has no default of
    // its own.
    if ("rowversion".equalsIgnoreCase(dataType) && rowVersionDefault.isPresent() && defValue == null)
    {
      defValue = rowVersionDefault.get();
    }

    if (defValue != null)
    {
      defValue = getImplDefaultValue(defValue);
      sql.append(String.format(" DEFAULT %s", defValue));
    }

    String nullStatement = colDef.isNullable() ? " NULL" : " NOT NULL";
    sql.append(nullStatement); 

    return sql.toString();
  }

  /**
   * Gets the default value for a rowversion column.
   * @return the default value expression for a rowversion column, if the database needs one.
   */
  protected abstract Optional<String> getRowVersionDefaultValue();

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#getImplDefaultValue(String)
   */
  @Override
  public final String getImplDefaultValue(@Nullable String genericDefaultValue)
  {
    // Only the generic value "NOW", in any letter case, is translated; every other value,
    // including null, is returned as given.
    return "NOW".equalsIgnoreCase(genericDefaultValue) ? _dbType.getFunctions().now() : genericDefaultValue;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#dropColumn(blackboard.db.schema.ColumnDefinition)
   */
  @Override
  public void dropColumn(ColumnDefinition column) throws SQLException
  {
    executeSQL(getDropColumnSQL(column));
  }

  /**
   * Return the SQL statement used to drop a database column. 
   * 
   * @param column The column to be dropped,
   * @return the SQL statement used to drop a database column. 
   */
  protected String getDropColumnSQL(ColumnDefinition column)
  {
    return String.format("ALTER TABLE %s DROP COLUMN %s", column.getTableName(), column.getColumnName());
  }

  /**
   * Return the SQL statement to define a CHECK validation on a column.
   * 
   * @param cvConst
   * @return the SQL statement to define a CHECK validation on a column.
   */
  protected String getCheckValueConstraintDefinitionSQL(CheckValueConstraint cvConst)
  {
    StringBuilder sql = new StringBuilder();
    if (cvConst != null)
    {
      // A generated name means the database chooses it, so no CONSTRAINT clause is written.
      if (!cvConst.isNameGenerated())
      {
        sql.append(" CONSTRAINT ");
        sql.append(cvConst.getConstraintName());
      }

      List<String> acceptedValues = Lists.newArrayList();
      for(CheckValueConstraint.AcceptedValue value : cvConst.getAcceptedValues())
      {
        // Values are wrapped in single quotes without escaping, so a value containing a quote
        // produces broken SQL.
        acceptedValues.add(String.format("'%s'", value.getValue()));
      }
      String reference = cvConst.getColumnReference().getName();
      String values = Joiner.on(",").join(acceptedValues);

      // With no accepted values this produces "IN ()", which is not valid SQL.
      sql.append(String.format(" CHECK ( %s IN (%s) )", reference, values));
    }

    return sql.toString();
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#createSequences(List,DbSchemaLogger)
   */
  @Override
  public final void createSequences(List<SequenceDefinition> sequenceDefinitions, DbSchemaLogger logger) throws SQLException
  {
    Preconditions.checkNotNull(sequenceDefinitions);
    Preconditions.checkNotNull(logger);

    // Databases with auto-increment keys use no sequences, so the whole list is skipped for them.
    if (!_dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      for (SequenceDefinition def : sequenceDefinitions)
      {
        createSequence(def);
      }
    }
  }

  /**
   * Create a sequence based on a sequence definition.
   * 
   * @param sequence The SequenceDefinition to create, if it is not already present.
   * @throws SQLException Thrown if being unable to create the specified sequence.
   */
  private void createSequence(SequenceDefinition sequence) throws SQLException
  {
    // An existing sequence is left as it is, so an existing sequence's cache size is not changed
    // here.
    if(!entityExists(sequence.getSequenceName(), EntityType.Sequence))
    {
      StringBuilder sql = new StringBuilder("CREATE SEQUENCE ");
      sql.append(sequence.getSequenceName());
      if (null != sequence.getSequenceCache())
      {
        sql.append(" CACHE ");
        sql.append(sequence.getSequenceCache());
      }
      _log.logDebug("creating sequence " + sequence.getSequenceName());
      executeSQL(sql.toString());
    }
    else
    {
      _log.logDebug("skipping existing sequence " + sequence.getSequenceName());
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#alterSequenceDefinition(blackboard.db.schema.SequenceDefinition)
   */
  @Override
  public final void alterSequenceDefinition(SequenceDefinition sequence) throws SQLException
  {
    Preconditions.checkNotNull(sequence);

    Optional<String> desiredSize = Optional.fromNullable(sequence.getSequenceCache());
    // The sequence map is loaded here if no table has been loaded yet, and reloaded while caching
    // is off. A name missing from the map counts as having no cache size.
    if (null == _sequenceCacheSizes || !_cacheEnabled)
    {
      _sequenceCacheSizes = getSequenceCacheSizes();
    }
    Optional<String> currentSize = _sequenceCacheSizes.containsKey(sequence.getSequenceName()) ? _sequenceCacheSizes.get(sequence.getSequenceName()) : Optional.<String>absent();

    // The size counts as changed when exactly one side is present, or both are present and differ.
    // For example, current "20" and desired "50" means changed, and both absent means unchanged.
    boolean cacheSizeChanged = currentSize.isPresent() && desiredSize.isPresent() ? !currentSize.get().equals(desiredSize.get()) : currentSize.isPresent() || desiredSize.isPresent();

    if (cacheSizeChanged && entityExists(sequence.getSequenceName(), EntityType.Sequence))
    {
      executeSQL("ALTER SEQUENCE " + sequence.getSequenceName() + getSequenceCacheStatement(desiredSize));
    }
  }

  /**
   * Return an SQL statement that ammends the cache size of a sequence.
   * 
   * @param cacheSize The desired value of the cache.
   * @return an SQL statement that ammends the cache size of a sequences.
   */
  protected abstract String getSequenceCacheStatement(Optional<String> cacheSize);

  // ------------------------------------------------------------------------
  // Connection handling
  // ------------------------------------------------------------------------

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#getConnection()
   */
  @Override
  public final Connection getConnection() throws SQLException
  {
    // Overwrites _connection; when forceNew is false this returns the same cached connection.
    _connection = getConnection(false);
    return _connection;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#getConnection(boolean)
   */
  @Override
  public final Connection getConnection(boolean forceNew) throws SQLException
  {
    // With forceNew set, a fresh connection is returned each time; the caller owns it and must
    // pass it to closeConnection.
    if (!forceNew && null != _connection)
    {
      return _connection;
    }
    try
    {
      // Check if the service is started.
      if (BbServiceManager.isServiceInitialized(ContextManager.class.getName()))
      {
        // Once found, the manager is kept for the life of this object.
        if (null == _connectionManager)
        {
          // Always get the connection manager from the database object.
          BbDatabase db = BbDatabase.getInstance(_dbKey);
          if (null != db)
          {
            // get our connection manager instance from our database object
            _connectionManager = db.getConnectionManager();
          }
        }
        // If we have it get a connection from it.
        if (null != _connectionManager)
        {
          return _connectionManager.getConnection();
        }
      }
    }
    catch (ConnectionNotAvailableException e)
    {
      // no connection available - fall back to a direct connection
    }

    // If we get here the connection manager is not up yet, or we were unable to reach it,
    // so we will get our own connection.
    Connection con = _dataSource.getConnection();
    // Direct connections run in autocommit, so every statement here is committed on its own.
    con.setAutoCommit(true);
    DbUtil.setSchemaPath(con, _dbType, false);
    return con;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#closeConnection(Connection)
   */
  @Override
  public final void closeConnection(Connection con)
  {
    if (null == con)
    {
      return;
    }

    // Once a connection manager has been found, every connection is handed back to it, including
    // direct connections opened before it was found.
    if (null != _connectionManager)
    {
      _connectionManager.releaseConnection(con);
    }
    else
    {
      try
      {
        con.close();
      }
      catch (SQLException e)
      {
        // Wraps the failure as unchecked because this method declares no SQLException.
        throw new RuntimeException(e);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#close()
   */
  @Override
  public final void close() throws SQLException
  {
    try
    {
      closeConnection(_connection);
    }  
    finally
    {
      // Cleared in finally, so the next getConnection opens a new connection even if closing
      // failed.
      _connection = null;
    }
  }

  /**
   * Executes the sql for creating the specified entity. This version performs no pre or post processing. 
   * 
   * @param type The type of entity being created.
   * @param entityName The name of the entity being created.
   * @param sql The SQL statement that creates the entity.
   * @throws SQLException Thrown in case of being unable to create the specified entity.
   */
  @Override
  public void executeCreateEntitySql(EntityType type, String entityName, String sql) throws SQLException
  {
    executeSQL(sql, false);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeSQL(java.lang.String)
   */
  @Override
  public final boolean executeSQL(String sql) throws SQLException
  {
    return executeSQL(sql, false, false);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeSQL(java.lang.String, boolean)
   */
  @Override
  public final boolean executeSQL(String sql, boolean noLogSql) throws SQLException
  {
    return executeSQL(sql, noLogSql, false);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeSQL(java.lang.String, boolean, boolean)
   */
  @Override
  public boolean executeSQL(String sql, boolean noLogSql, boolean noLogException) throws SQLException
  {
    Preconditions.checkNotNull(sql);

    if (!noLogSql)
    {
      logSql(sql);
    }

    try (Statement stmt = getConnection().createStatement())
    {
      // Escape processing is turned off so that JDBC escape syntax in the SQL is sent to the
      // database unchanged.
      stmt.setEscapeProcessing(false);
      ResultSet rst = null;
      if(stmt.execute(sql))
      {
        rst = stmt.getResultSet();
      }
      // Returns true only when the statement produced a result set with at least one row; updates
      // and DDL return false.
      return null != rst && rst.next();
    }
    catch (SQLException e)
    {
      if (!noLogException)
      {
        _log.logError(sql, e);
      }
      // The message names the schema and identifier. The cause is also added as the next exception
      // so that callers walking the SQLException chain can find it.
      SQLException sqle = new SQLException(_dbName + "(" + _dbIdentifier + "): Failed while executing: " + sql, e);
      sqle.setNextException(e);
      throw sqle;
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#getTableDefinitionByName(java.lang.String)
   */
  @Override
  public final TableDefinition getTableDefinitionByName(String tableName) throws SQLException
  {
    Preconditions.checkNotNull(tableName);
    String lowerTableName = tableName.toLowerCase();
    TableDefinition td = _tableDefsByName.get(lowerTableName);
    // With the cache off, every call reloads the definition from the database.
    if (!_cacheEnabled || td == null)
    {
      td = new TableDefinition(lowerTableName);
      fillInColumns(td);
      if (!td.getColumnDefinitions().isEmpty())
      {
        _tableDefsByName.put(lowerTableName, td);
      }
    }
    return td;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#clearTableDefinitionByName(java.lang.String)
   */
  @Override
  public final void clearTableDefinitionByName(String tableName)
  {
    Preconditions.checkNotNull(tableName);
    // Unlike the getter, this does not lower-case the name, so the caller must pass it in lower
    // case or the cache entries stay.
    _tableDefsByName.remove(tableName);
    _columnsByTable.removeAll(tableName);
    _indexesByTable.removeAll(tableName);
    _constraintsByTable.removeAll(tableName);
  }

  private void fillInColumns(TableDefinition tableDef) throws SQLException
  {
    List<ColumnDefinition> columns = getDefinitions(tableDef, _columnsByTable, COLUMN_LOADER);

    // A table with no columns is treated as missing; its constraints, indexes and sequences are
    // not loaded.
    if (!columns.isEmpty())
    {
      tableDef.setColumnDefinitions(columns);

      // Constraints are loaded after setColumnDefinitions because they attach to the columns
      // already on the definition.
      fillInConstraints(tableDef);
      fillInIndexes(tableDef);
      fillInSequences(tableDef);
    }
  }

  /**
   * Functional interface which clients can implement to express the ALTER TABLE statements they want to execute. they can be passed to {@link #executeAlterSQL(AlterTableSQL, String)} which
   * can then decide how to execute them.
   */
  @FunctionalInterface
  public static interface AlterTableSQL
  {
    /**
     * Execute the ALTER TABLE expressed by this implementation.
     * @throws SQLException if anything goes wrong.
     */
    public void execute() throws SQLException;
  }

  /**
   * very simple class which allows us to fit all our database object loading into one
   * method; {@link #getDefinitions(TableDefinition, ListMultimap, DefinitionLoader)}.
   * @param <T> type of the definitions loaded
   */
  private static abstract class DefinitionLoader<T extends AbstractTableObjectDefinition>
  {
    public abstract List<T> load(Optional<String> byTableName) throws SQLException;
  }

  /**
   * These loaders call the abstract methods when load runs, so they do not depend on subclass
   * state while fields are being initialised.
   */
  private DefinitionLoader<ColumnDefinition> COLUMN_LOADER = new DefinitionLoader<ColumnDefinition>()
  {
    @Override
    public List<ColumnDefinition> load(Optional<String> byTableName) throws SQLException
    {
      return getColumnDefinitions(byTableName);
    }
  };
  private DefinitionLoader<IndexDefinition> INDEX_LOADER = new DefinitionLoader<IndexDefinition>()
  {
    @Override
    public List<IndexDefinition> load(Optional<String> byTableName) throws SQLException
    {
      return getIndexDefinitions(byTableName);
    }
  };
  private DefinitionLoader<Constraint> CONSTRAINT_LOADER = new DefinitionLoader<Constraint>()
  {
    @Override
    public List<Constraint> load(Optional<String> byTableName) throws SQLException
    {
      return getConstraints(byTableName);
    }
  };

  /**
   * Loads (and caches) some database schema specific object representations
   * @param tableDef The specific table for which definitions should be loaded
   * @param cache cache of the definitions by table name
   * @param loader that knows how to actually do the load of the definitions (unless the cache already has the information)
   * @return the definitions for the table
   * @throws SQLException 
   */
  private <T extends AbstractTableObjectDefinition> List<T> getDefinitions(TableDefinition tableDef, ListMultimap<String, T> cache, DefinitionLoader<T> loader) throws SQLException
  {
    String tableName = tableDef.getTableName();
    if (_cacheEnabled)
    {
      // The first cached lookup loads every table's definitions at once. An empty result is never
      // stored, so it is queried again on every later lookup.
      if (cache.isEmpty())
      {
        addDefinitionsToCache(loader.load(Optional.<String>absent()), cache);   
      }
      // The cache is keyed by lower-cased names, so this hit depends on tableDef already holding a
      // lower-case name.
      return cache.get(tableName);
    }
    return loader.load(Optional.of(tableName));
  }

  private <T extends AbstractTableObjectDefinition> void addDefinitionsToCache(List<T> definitions, ListMultimap<String, T> cache)
  {
    for (T definition : definitions)
    {
      // Lower-cased to match the names used by getTableDefinitionByName.
      cache.put(definition.getTableName().toLowerCase(), definition);
    }
  }

  /**
   * Loads the column definitions from the database
   * @param byTableName which table should be filtered
   * @return the list of columns in the given table (or if table name is absent, then all column in all tables).
   * @throws SQLException 
   */
  protected abstract List<ColumnDefinition> getColumnDefinitions(Optional<String> byTableName) throws SQLException;

  /**
   * Loads the index definitions of the given table into it.
   * 
   * @param tableDef
   * @throws SQLException
   */
  protected void fillInIndexes(TableDefinition tableDef) throws SQLException
  {
    tableDef.setIndexDefinitions(getDefinitions(tableDef, _indexesByTable, INDEX_LOADER));
  }

  /**
   * Gets the index information for the given table (or if absent, for the entire database at once)
   * @param byTableName
   */
  protected abstract List<IndexDefinition> getIndexDefinitions(Optional<String> byTableName) throws SQLException;

  /**
   * Attaches the existing sequences to the identity columns of the given table.
   * 
   * @param tableDef
   * @throws SQLException
   */
  protected void fillInSequences(TableDefinition tableDef) throws SQLException
  {
    // Only databases without auto-increment keys attach sequences to identity columns.
    if (!_dbType.getProperties().usesAutoIncrementPrimaryKeys())
    {
      // While caching is off, the sequence map is reloaded every time a table is loaded.
      if (null == _sequenceCacheSizes || !_cacheEnabled)
      {
        _sequenceCacheSizes = getSequenceCacheSizes();
      }

      String tableName = tableDef.getTableName();

      for (ColumnDefinition columnDef : tableDef.getColumnDefinitions())
      {
        String sequenceName = SequenceDefinition.getSequenceNameFor(null, tableName, columnDef.isIdentity());
        // Only columns with a derived sequence name that really exists as a sequence get a
        // SequenceDefinition.
        if (null != sequenceName && _sequenceCacheSizes.containsKey(sequenceName))
        {
          SequenceDefinition sequence = new SequenceDefinition(sequenceName, _sequenceCacheSizes.get(sequenceName).orNull());
          columnDef.setSequence(sequence);
        }
      }
    }
  }

  /**
   * Return a map containg the sequences and their caches for the database.
   * 
   * @return map containg the sequences and their caches for the database.
   * @throws SQLException Thrown if unable to load the sequences and their caches for the database
   */
  protected Map<String,Optional<String>> getSequenceCacheSizes() throws SQLException
  {
    Map<String, Optional<String>> sequenceCacheSizes = Maps.newHashMap();
    try (Statement stmt = getConnection().createStatement();)
    {
      ResultSet rst = stmt.executeQuery("SELECT sequence_name, increment FROM information_schema.sequences");
      while (rst.next())
      {
        String increment = rst.getString("increment");
        String sequenceName = rst.getString("sequence_name");
        // The increment column stands for the cache size here. An increment of "1" is stored as
        // absent, so "1" and no cache read the same. For example, an increment of "20" gives
        // Optional.of("20").
        sequenceCacheSizes.put(sequenceName, "1".equals(increment) ? Optional.<String>absent(): Optional.of(increment));
      }
    }

    return ImmutableMap.copyOf(sequenceCacheSizes);
  }

  /**
   * Loads the constraints of the given table and attaches them to it.
   * 
   * @param tableDef
   * @throws SQLException
   */
  protected void fillInConstraints(TableDefinition tableDef) throws SQLException
  {
    // Resets the constraint slots first, so constraints from an earlier load do not pile up on a
    // reused definition.
    tableDef.setPrimaryKeyConstraint(null);
    tableDef.setForeignKeyConstraints(new ArrayList<>());
    tableDef.setUniqueConstraints(new ArrayList<>());

    List<Constraint> constraints = getDefinitions(tableDef, _constraintsByTable, CONSTRAINT_LOADER);
    for(Constraint constraint : constraints) {
      constraint.attachToTableDefinition(tableDef);
    }
  }

  /**
   * gets the generic constraint data from the database for the table or the whole database
   * @param byTableName
   * @return the check and key constraints
   * @throws SQLException 
   */
  protected List<Constraint> getConstraints(Optional<String> byTableName) throws SQLException
  {
    return Lists.newArrayList(Iterables.concat(getCheckConstraints(byTableName), getKeyConstraints(byTableName)));
  }

  /**
   * gets information about all the check constraints
   * @param byTableName only that which is attached to this table name (or absent if we want all constraints)
   * @return the check constraints with the columns which they reference
   * @throws SQLException
   */
  private Collection<Constraint> getCheckConstraints(Optional<String> byTableName) throws SQLException
  {
    // get the check constraints
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ccu.table_name, cc.constraint_name, ccu.column_name, cc.check_clause ");
    sql.append("FROM information_schema.check_constraints cc ");
    sql.append("INNER JOIN ");
    sql.append(getCCUViewName());
    sql.append(" ccu ON cc.constraint_name = ccu.constraint_name");
    if (byTableName.isPresent())
    {
      // Compared in lower case, so the caller must pass a lower-cased table name.
      sql.append(" WHERE lower(ccu.table_name) = ?");
    }

    Map<String, Constraint> constraintsByName = new HashMap<>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get());
      }

      ResultSet rst = stmt.executeQuery();

      while (rst.next())
      {
        String tableName = rst.getString("table_name").toLowerCase();
        String constraintName = rst.getString("constraint_name").toLowerCase();
        String columnName = rst.getString("column_name").toLowerCase();
        String checkClause = rst.getString("check_clause");

        Constraint constraint = constraintsByName.get(constraintName);
        if (constraint == null)
        {
          CheckValueConstraint cvConstraint = new CheckValueConstraint(constraintName, tableName, null, false);
          constraint = cvConstraint;
          List<CheckValueConstraint.AcceptedValue> acceptedValues = new ArrayList<>();
          // the accepted values are the quoted parts of the check clause
          String[] values = checkClause.split("'");
          for(int i = 1; i < values.length; i+=2) {
            CheckValueConstraint.AcceptedValue acceptedValue = new CheckValueConstraint.AcceptedValue(values[i].trim());
            acceptedValues.add(acceptedValue);
          }
          cvConstraint.setAcceptedValues(acceptedValues);
          constraintsByName.put(constraint.getConstraintName(), constraint);
        }
        // A constraint that covers several columns comes back once per column, so each row adds a
        // column to the same constraint.
        constraint.getColumnReferences().add(new ColumnReference(columnName));
      }
    }

    return constraintsByName.values();
  }

  /**
   * Return the name of the view used by database specific implementations to read data from the information_schema.constraint_column_usage table.
   * 
   * @return name The name of the view used by database specific implementations to read data from the information_schema.constraint_column_usage table.
   */
  protected String getCCUViewName()
  {
    return "information_schema.constraint_column_usage";
  }

  /**
   * Gets the {@link PrimaryKeyConstraint}, {@link ForeignKeyConstraint} and {@link UniqueConstraint}
   */
  private Collection<Constraint> getKeyConstraints(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append(" with ref_cons as (select * from information_schema.referential_constraints), tab_cons as (select * from information_schema.table_constraints)" +
        " SELECT cnst.table_name, cnst.constraint_type, cnst_col.constraint_name, cnst_col.column_name,");
    sql.append("  fk_cnst.table_name r_table_name, fk.delete_rule ");
    sql.append("FROM information_schema.key_column_usage cnst_col ");
    sql.append("INNER JOIN information_schema.table_constraints cnst ");
    sql.append("  ON cnst.constraint_name = cnst_col.constraint_name and cnst.table_name = cnst_col.table_name ");
    sql.append("LEFT OUTER JOIN ref_cons fk ");
    sql.append("  ON fk.constraint_name = cnst_col.constraint_name ");
    sql.append("LEFT OUTER JOIN tab_cons fk_cnst ");
    sql.append("  ON fk.unique_constraint_name = fk_cnst.constraint_name ");
    if (byTableName.isPresent())
    {
      sql.append("WHERE lower(cnst.table_name) = ? ");
    }
    // Ordered by ordinal position, so the columns of a composite key are added in key order.
    sql.append("ORDER BY cnst_col.table_name, cnst_col.constraint_name, cnst_col.ordinal_position ");

    Map<String, Constraint> constraintsByName = new HashMap<>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get());
      }

      // Retrieve the key constraints from the current database.
      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        // The table name is not lower-cased here, unlike in the check constraint query.
        String tableName = rst.getString("table_name");
        String constraintType = rst.getString("constraint_type");
        String constraintName = rst.getString("constraint_name").toLowerCase();
        String columnName = rst.getString("column_name").toLowerCase();

        Constraint constraint = constraintsByName.get(constraintName);
        if (constraint == null)
        {
          if (constraintType.equalsIgnoreCase("PRIMARY KEY"))
          {
            // Names matching the database's generated patterns are marked as generated, so
            // re-adding them writes no CONSTRAINT name.
            boolean isNameGenerated = constraintName.startsWith("pk__") || constraintName.endsWith("_pkey");
            constraint = new PrimaryKeyConstraint(constraintName, tableName, null, isNameGenerated);
          }
          else if (constraintType.equalsIgnoreCase("FOREIGN KEY"))
          {
            // get the ON DELETE rule for the constraint (default is NO
            // ACTION)
            String deleteRule = rst.getString("delete_rule");
            ForeignKeyConstraint.OnDelete onDelete;
            if ("cascade".equalsIgnoreCase(deleteRule))
            {
              onDelete = ForeignKeyConstraint.OnDelete.Cascade;
            }
            else if ("set null".equalsIgnoreCase(deleteRule))
            {
              onDelete = ForeignKeyConstraint.OnDelete.SetNull;
            }
            else
            {
              // When the delete rule is neither cascade nor set null, set null behaviour may come
              // from a trigger named after the constraint plus "_trg".
              boolean triggerExists = doesSetNullTriggerExist(constraintName);
              onDelete = triggerExists ? ForeignKeyConstraint.OnDelete.SetNull : ForeignKeyConstraint.OnDelete.None;
            }

            boolean isNameGenerated = constraintName.startsWith("fk__") || constraintName.endsWith("_fkey");
            ForeignKeyConstraint fkConstraint = new ForeignKeyConstraint(constraintName, tableName, null, isNameGenerated, onDelete);
            // the name of the table referenced by the foreign key
            String relationalTableName = rst.getString("r_table_name");
            if (relationalTableName != null)
            {
              relationalTableName = relationalTableName.toLowerCase();
            }
            fkConstraint.setReferencedTableName(relationalTableName);
            constraint = fkConstraint;
          }
          else if (constraintType.equalsIgnoreCase("UNIQUE"))
          {
            boolean isNameGenerated = constraintName.startsWith("uq__") || constraintName.endsWith("_key");
            constraint = new UniqueConstraint(constraintName, tableName, null, isNameGenerated);
          }
          else
          {
            // Any constraint type not handled above, such as CHECK rows from table_constraints,
            // fails the whole load with this exception.
            throw new RuntimeException("Unrecognized constraint type: " + constraintType);
          }
          constraintsByName.put(constraint.getConstraintName(), constraint);
        }
        constraint.getColumnReferences().add(new ColumnReference(columnName));
      }
    }
    return constraintsByName.values();
  }

  /**
   * @param constraintName
   * @return true if a set null trigger for the given foreign key constraint name exists.
   * @throws SQLException 
   */
  private boolean doesSetNullTriggerExist(String constraintName) throws SQLException
  {
    if (null == _setNullTriggers)
    {
      _setNullTriggers = Sets.newHashSet();
      _setNullTriggers.addAll(getEntityNamesByType(EntityType.Trigger));
    }

    String trgName = getTriggerName(constraintName);
    return _setNullTriggers.contains(trgName);
  }

  protected final String getTriggerName(ForeignKeyConstraint fkConst)
  {
    return getTriggerName(fkConst.getConstraintName());
  }

  private String getTriggerName(String constraintName)
  {
    // For example, the trigger for constraint "fk_a" is named "fk_a_trg".
    return constraintName + "_trg";
  }

  /**
   * @return true if level of logging includes information
   */
  private boolean isLogged()
  {
    return _log.getVerbosityLevel().implies(LogService.Verbosity.INFORMATION);
  }

  /**
   * Logs the given SQL statement if information logging is enabled.
   * 
   * @param sql
   */
  protected void logSql(String sql)
  {
    if (isLogged())
    {
      _log.logInfo(sql);
    }
  }

  private void addPrimaryKeyConstraint(PrimaryKeyConstraint pkConst) throws SQLException
  {
    // A primary key that is not available on the underlying database is skipped without any SQL.
    if (!pkConst.isAvailable(_dbType.getUnderlyingDbType()))
    {
      return;
    }

    StringBuilder sql = new StringBuilder();
    sql.append("add ");
    if (!pkConst.isNameGenerated())
    {
      sql.append(" constraint ");
      sql.append(pkConst.getConstraintName());
    }
    sql.append(" primary key (");
    Iterator<ColumnReference> itr = pkConst.getColumnReferences().iterator();
    while (itr.hasNext())
    {
      sql.append(itr.next().getName());
      if (itr.hasNext())
      {
        sql.append(",");
      }
    }

    sql.append(")");

    String tableName = pkConst.getTableName();
    executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName, sql.toString())), tableName);

    // A reverse index can be rebuilt only when the constraint has an explicit name to find it by.
    if (!pkConst.isNameGenerated() && pkConst.getUseReverseIndex())
    {
      rebuildIndex(pkConst.getConstraintName(), pkConst.getUseReverseIndex());
    }
  }

  private void prepareForeignKey(ForeignKeyConstraint fkConst) throws SQLException
  {
    // Only the first column of the referencing and referenced keys is used for the cleanup below.
    Optional<PrimaryKeyConstraint> pkConst = getPrimaryKeyConstraint(fkConst.getReferencedTableName());

    if (!pkConst.isPresent())
    {
      return;
    }

    List<ColumnReference> colRefs = fkConst.getColumnReferences();
    // Fails with IndexOutOfBoundsException if the foreign key has no columns.
    updateNullableForeignKeys(fkConst, colRefs.get(0), pkConst.get().getColumnReferences().get(0));
  }

  /**
   * Gets the primary key constraint for a referenced table.
   * 
   * @param tableName The name of the table to interrogate.
   * @return the primary key constraint associated with the specified table, or absent if the table has no primary key constraint.
   * @throws SQLException Thrown if unable to load data about the primary key constraint on the specified table.
   */
  protected final Optional<PrimaryKeyConstraint> getPrimaryKeyConstraint(String tableName) throws SQLException
  {
    Collection<Constraint> constraints = getConstraints(Optional.of(tableName));
    return FluentIterable.from(constraints).filter(PrimaryKeyConstraint.class).first();
  }

  /**
   * Deals with the rows whose foreign key column points to no existing row, according to the ON DELETE rule.
   * 
   * @param fkConst
   * @param colRef
   * @param fkColRef
   * @throws SQLException
   */
  private void updateNullableForeignKeys(ForeignKeyConstraint fkConst, ColumnReference colRef, ColumnReference fkColRef) throws SQLException
  {
    // When the constraint is created without validation, orphaned rows are left as they are.
    if (fkConst.isNoValidate())
    {
      return;
    }

    // based on the ondelete type, we need to execute the appropriate sql statement to update the foreign key column
    StringBuilder sql = new StringBuilder();
    switch (fkConst.getOnDelete())
    {
      case SetNull:
      {
        // update the nullable table to ensure that we set all the rows that we point to nothing to be null.
        sql.append("UPDATE ");
        sql.append(fkConst.getTableName());
        sql.append(" SET ");
        sql.append(colRef.getName());
        sql.append(" = NULL WHERE ");
        sql.append(colRef.getName());
        sql.append(" IS NOT NULL AND NOT EXISTS ( SELECT 1 FROM ");
        sql.append(fkConst.getReferencedTableName());
        sql.append(" WHERE ");
        sql.append(fkConst.getReferencedTableName()).append(".").append(fkColRef.getName());
        sql.append(" = ");
        sql.append(fkConst.getTableName()).append(".").append(colRef.getName());
        sql.append(")");
        executeSQL(sql.toString());
        break;
      }
      case Cascade:
      {
        // the delete of the rows that point to nothing is only logged, not executed
        sql.append("DELETE FROM ");
        sql.append(fkConst.getTableName());
        sql.append(" WHERE ");
        sql.append(colRef.getName());
        sql.append(" IS NOT NULL AND NOT EXISTS ( SELECT 1 FROM ");
        sql.append(fkConst.getReferencedTableName());
        sql.append(" WHERE ");
        sql.append(fkConst.getReferencedTableName()).append(".").append(fkColRef.getName());
        sql.append(" = ");
        sql.append(fkConst.getTableName()).append(".").append(colRef.getName());
        sql.append(")");
        _log.logInfo("TODO: Execute this: " + sql.toString());
        break;
      }
      default:
        break;
    }
  }
  
  protected final void addForeignKeyConstraint(ForeignKeyConstraint fkConst) throws SQLException
  {
    // Orphaned rows are cleared before the constraint is added, because adding a validated key
    // would fail while they exist.
    prepareForeignKey(fkConst);
    
    StringBuilder sql = new StringBuilder();
    // Subclass SQL goes before "add". Whatever it returns must end in a separator, because "add"
    // follows with no space.
    sql.append(getPostAlterTableSQL(fkConst));
    sql.append("add");
    if (!fkConst.isNameGenerated())
    {
      sql.append(" constraint ");
      sql.append(fkConst.getConstraintName());
    }
    sql.append(" foreign key (");
    Iterator<ColumnReference> itr = fkConst.getColumnReferences().iterator();
    while (itr.hasNext())
    {
      sql.append(itr.next().getName());
      if (itr.hasNext())
      {
        sql.append(",");
      }
    }
    sql.append(")");
    sql.append(" references ");
    sql.append(fkConst.getReferencedTableName());

    // When no referenced columns are given, the database's default for the referenced table is
    // used, usually its primary key.
    if (!fkConst.getFKColumnReferences().isEmpty())
    {
      sql.append(" (");
      for (Iterator<ForeignKeyColumnReference> fkIter = fkConst.getFKColumnReferences().iterator(); fkIter.hasNext();)
      {
        sql.append(fkIter.next().getName());
        if (fkIter.hasNext())
        {
          sql.append(",");
        }
      }
      sql.append(")");
    }

    switch (fkConst.getOnDelete())
    {
      case SetNull:
      {
        // Set null is expressed by the subclass, through SQL or a trigger, rather than a plain ON
        // DELETE clause.
        sql.append(getNullTriggerSql(fkConst));
        break;
      }
      case Cascade:
      {
        sql.append(" on delete cascade");
        break;
      }
      default:
      {
        break;
      }
    }
    sql.append(getPostOnDeleteSQL(fkConst));

    String tableName = fkConst.getTableName();
    executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName, sql.toString())), tableName);

    // The trigger is created only after the constraint exists.
    if (fkConst.getOnDelete() == ForeignKeyConstraint.OnDelete.SetNull)
    {
      performCreateSetNullTriggerPostSQL(fkConst);
    }
  }

  /**
   * Returns SQL syntax to append to create/drop index, which allows it to be performed as a non-blocking operation.
   *  
   * @return SQL syntax to append to create/drop index statement, which allows it to be performed as a non-blocking operation.
   */
  @Override
  public String getConcurrentSQL()
  {
    return "";
  }

  /**
   * SQL fragment to go on the end of a create or alter table statement to define what happens on a delete from a referenced table.
   * @param fkConstraint foreign key constraint under consideration.
   * @return SQL fragment to go on the end of a create or alter table. 
   */
  protected abstract String getPostOnDeleteSQL(ForeignKeyConstraint fkConstraint);

  protected abstract String getPostAlterTableSQL(ForeignKeyConstraint fkConstraint);

  protected final void addUniqueConstraint(UniqueConstraint uqConst) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("add");
    if (!uqConst.isNameGenerated())
    {
      sql.append(" constraint ");
      sql.append(uqConst.getConstraintName());
    }
    sql.append(" unique (");
    Iterator<ColumnReference> itr = uqConst.getColumnReferences().iterator();
    while (itr.hasNext())
    {
      sql.append(itr.next().getName());
      if (itr.hasNext())
      {
        sql.append(",");
      }
    }
    sql.append(")");

    String tableName = uqConst.getTableName();
    executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName, sql.toString())), tableName);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeUpdate(java.lang.String, java.util.List)
   */
  @Override
  public final void executeUpdate(String sql, List<String> params) throws SQLException
  {
    Preconditions.checkNotNull(sql);
    Preconditions.checkNotNull(params);

    // Uses the shared connection, which runs in autocommit when it is a direct connection.
    try (PreparedStatement stmt = getConnection().prepareStatement(sql))
    {
      bindParameters(stmt, params);
      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      // Prints the statement and its parameters to the console before rethrowing the original
      // exception unchanged.
      BbSystemWrapper.println(sql);
      if (!params.isEmpty())
      {
        BbSystemWrapper.println("    with parameters: " + params);
      }

      throw e;
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeSingleValueQuery(java.lang.String, java.util.List)
   */
  @Override
  public final String executeSingleValueQuery(String sql, List<String> params) throws SQLException
  {
    Preconditions.checkNotNull(sql);
    Preconditions.checkNotNull(params);

    List<String> values = executeSingleValuesQuery(sql, params);

    // Returns null when there is no row; extra rows are ignored.
    if (values.isEmpty())
    {
      return null;
    }

    return values.get(0);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeSingleValuesQuery(java.lang.String, java.util.List)
   */
  @Override
  public final List<String> executeSingleValuesQuery(String sql, List<String> params) throws SQLException
  {
    Preconditions.checkNotNull(sql);
    Preconditions.checkNotNull(params);

    List<String> result = new ArrayList<String>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql))
    {
      bindParameters(stmt, params);

      ResultSet rst = stmt.executeQuery();

      while (rst.next())
      {
        result.add(rst.getString(1));
      }
    }

    return result;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeMultipleValueQuery(java.lang.String, java.util.List, java.util.List)
   */
  @Override
  public final Map<String, String> executeMultipleValueQuery(String sql, List<String> params, List<String> columnNames) throws SQLException
  {
    Preconditions.checkNotNull(sql);
    Preconditions.checkNotNull(params);
    Preconditions.checkNotNull(columnNames);

    Map<String, String> result = null;
    try (PreparedStatement stmt = getConnection().prepareStatement(sql))
    {
      bindParameters(stmt, params);

      ResultSet rst = stmt.executeQuery();

      // Only the first row is read. With no row the result is null, not an empty map. Columns are
      // read by position, so columnNames must follow the select list order.
      if (rst.next())
      {
        result = new HashMap<String, String>();
        for (int i = 0; i < columnNames.size(); i++)
        {
          String columnVal = rst.getString(i + 1);
          result.put(columnNames.get(i), columnVal);
        }
      }
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeStoredProcedure(java.lang.String, java.util.List, java.util.List, java.util.List)
   */
  @Override
  public final List<String> executeStoredProcedure(String procName, List<String> inParamNames, List<String> inParamValues, List<String> outParamNames) throws SQLException
  {
    return executeStoredProcedure(getConnection(), procName, inParamNames, inParamValues, outParamNames);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#executeStoredProcedure(java.sql.Connection, java.lang.String, java.util.List, java.util.List, java.util.List)
   */
  @Override
  public List<String> executeStoredProcedure(Connection con, String procName, List<String> inParamNames, List<String> inParamValues, List<String> outParamNames) throws SQLException
  {
    Preconditions.checkNotNull(con);
    Preconditions.checkNotNull(procName);
    Preconditions.checkNotNull(inParamNames);
    Preconditions.checkNotNull(inParamValues);
    Preconditions.checkNotNull(outParamNames);
    Preconditions.checkArgument(inParamNames.size() == inParamValues.size(), "The number of input parameter names must match number of input parameter values.");

    DbTypeFunctions functions = _dbType.getFunctions();

    String sql = functions.executeProcedure(procName, inParamNames, outParamNames, true);
    List<String> outValues = new ArrayList<String>();

    try (CallableStatement stmt = con.prepareCall(sql))
    {
      // Out parameters are registered after the in parameters. For example, with 2 in and 1 out
      // the out parameter is number 3.
      int parameterIndex = inParamNames.size() + 1;
      for (int i = 1; i <= outParamNames.size(); i++)
      {
        // Every out parameter is treated as BIGINT and returned as the text of a long number.
        stmt.registerOutParameter(parameterIndex, java.sql.Types.BIGINT);
        parameterIndex++;
      }

      // In values are bound from index 1 in order, which matches the layout built by
      // executeProcedure.
      bindParameters(stmt, inParamValues);
      stmt.execute();
      parameterIndex = inParamNames.size() + 1;
      for (int i = 1; i <= outParamNames.size(); i++)
      {
        outValues.add(String.valueOf(stmt.getLong(parameterIndex)));
        parameterIndex++;
      }
    }
    return outValues;
  }

  /**
   * Binds the parameters to a statement in order; null or empty values are bound as SQL NULL.
   * 
   * @param stmt Statement to bind values to.
   * @param parameters Values to bind to the statement.
   * @throws SQLException Thrown in case of being unable to bind the parameters to the statement.
   */
  protected void bindParameters(PreparedStatement stmt, List<String> parameters) throws SQLException
  {
    if(CollectionUtils.notEmpty(parameters))
    {

      Preconditions.checkNotNull(stmt);

      int idx = 1;

      for(String paramValue : parameters)
      {    
        // An empty string is bound as SQL NULL, so an empty string can never be passed as a value.
        if (paramValue == null || paramValue.equals(""))
        {
          stmt.setNull(idx++, java.sql.Types.VARCHAR);
        }
        else
        {
          stmt.setString(idx++, paramValue);
        }
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#dropConstraint(blackboard.db.schema.Constraint)
   */
  @Override
  public final void dropConstraint(Constraint constraint) throws SQLException
  {
    Preconditions.checkNotNull(constraint);
    // The set null trigger is dropped before the constraint.
    dropSetNullTrigger(constraint);
    dropConstraint(constraint.getTableName(), constraint.getConstraintName());
  }

  /**
   * Drops a database constraint by name on a given table.
   * 
   * @param tableName
   * @param constraintName
   * @throws SQLException
   */
  protected void dropConstraint(String tableName, String constraintName) throws SQLException
  {
    executeSQL("alter table " + tableName + " drop constraint " + constraintName);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#renameConstraint(blackboard.db.schema.Constraint, blackboard.db.schema.Constraint)
   */
  @Override
  public final void renameConstraint(Constraint oldConstraint, Constraint newConstraint) throws SQLException
  {
    Preconditions.checkNotNull(oldConstraint);
    Preconditions.checkNotNull(newConstraint);

    renameConstraint(oldConstraint.getTableName(), oldConstraint.getConstraintName(), newConstraint.getConstraintName());
  }

  /**
   * Renames a constraint in the database.
   * 
   * @param tableName
   * @param oldConstraintName
   * @param newConstraintName
   * @throws SQLException
   */
  protected void renameConstraint(String tableName, String oldConstraintName, String newConstraintName) throws SQLException
  {
    executeSQL("ALTER TABLE " + tableName + " RENAME CONSTRAINT " + oldConstraintName + " TO " + newConstraintName);
  }

  /**
   * Adds the given check value constraint to its table.
   * 
   * @param checkValueConstraint
   * @throws SQLException
   */
  protected final void addCheckValueConstraint(CheckValueConstraint checkValueConstraint) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append(getNoCheckSQL());
    sql.append("add ");
    if (!checkValueConstraint.isNameGenerated())
    {
      sql.append("constraint ");
      sql.append(checkValueConstraint.getConstraintName());
    }
    sql.append(" check (");
    sql.append(checkValueConstraint.getColumnReference().getName());
    sql.append(" in (");
    Iterator<CheckValueConstraint.AcceptedValue> itr = checkValueConstraint.getAcceptedValues().iterator();
    while (itr.hasNext())
    {
      sql.append("'");
      sql.append(itr.next().getValue());
      sql.append("'");
      if (itr.hasNext())
      {
        sql.append(",");
      }
    }
    sql.append(" ) ) ");
    sql.append(getNoValidateSQL());

    String tableName = checkValueConstraint.getTableName();
    executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName, sql.toString())), tableName);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#addConstraint(blackboard.db.schema.Constraint)
   */
  @Override
  public final void addConstraint(Constraint constraint) throws SQLException
  {
    addConstraint(constraint, false);
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#addConstraint(blackboard.db.schema.Constraint, boolean)
   */
  @Override
  public void addConstraint(Constraint constraint, boolean removeFirst) throws SQLException
  {
    Preconditions.checkNotNull(constraint);

    // With removeFirst, the constraint is dropped first; a failing drop stops the add.
    if(removeFirst) {
      dropConstraint(constraint);
    }

    if (constraint instanceof ForeignKeyConstraint)
    {
      addForeignKeyConstraint((ForeignKeyConstraint) constraint);
    }
    else if (constraint instanceof PrimaryKeyConstraint)
    {
      addPrimaryKeyConstraint((PrimaryKeyConstraint) constraint);
    }
    else if (constraint instanceof UniqueConstraint)
    {
      addUniqueConstraint((UniqueConstraint) constraint);
    }
    else if (constraint instanceof CheckValueConstraint)
    {
      addCheckValueConstraint((CheckValueConstraint) constraint);
    }
    else
    {
      throw new IllegalArgumentException("Constraint " + constraint + " is not a supported constraint type.");
    }
  }

  /**
   * @param tableName
   * @param change
   * @return the formated statement for a non-data affecting alter table statement in the system.
   */
  protected String getAlterTableSQL(String tableName, String change)
  {
    return String.format("ALTER TABLE %s %s ", tableName, change);
  }

  /**
   * @param element
   * @return the comment for an element safe for us to put in a script for execution on the database, or the empty string if there is no comment
   */
  protected final String getSafeComment(AbstractSchemaElement element)
  {
    String comment = element.getComment();
    if (null != comment)
    {
      // Single quotes are replaced with backticks so the comment can sit inside a quoted SQL
      // literal.
      return comment.replace('\'', '`');
    }

    return "";
  }

  /**
   * Loads the comment of the given table.
   * 
   * @param tableName The name of the table.
   * @return the table comment, or null if there is none.
   * @throws SQLException if the comment cannot be loaded.
   */
  public final String loadTableComment(String tableName) throws SQLException
  {
    Preconditions.checkNotNull(tableName);

    try (PreparedStatement stmt = getConnection().prepareStatement(getLoadTableCommentSQL()))
    {
      // The table name is lower-cased before binding, so the comment SQL must compare against
      // lower-case names.
      stmt.setString(1, tableName.toLowerCase());
      ResultSet rst = stmt.executeQuery();
      if (rst.next())
      {
        return rst.getString(1);
      }
    }
    return null;
  }

  /**
   * returns the SQL text used to load a table comment. The statement should return exactly one row.
   * 
   * @return SQL text to load a table comment.
   */
  protected abstract String getLoadTableCommentSQL();

  /**
   * Loads the column comments of the given table.
   * 
   * @param tableName The name of the table.
   * @return the comments keyed by lower case column name; empty if they could not be loaded.
   */
  public final Map<String, String> loadColumnComments(String tableName)
  {
    Preconditions.checkNotNull(tableName);

    Map<String, String> result = new HashMap<String, String>();
    try (PreparedStatement stmt = getConnection().prepareStatement(getLoadColumnCommentSQL()))
    {
      stmt.setString(1, tableName.toLowerCase());
      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        String columnName = rst.getString(1).toLowerCase();
        String comment = rst.getString(2);
        result.put(columnName, comment);
      }
    }
    catch (SQLException e)
    {
      // Failures are only logged; the caller gets the comments read so far, which may be none.
      _log.logError("Unable to load database column comments for table " + tableName, e);
    }

    return result;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#entityRequiresDropBeforeReplace(EntityType)
   */
  @Override
  public boolean entityRequiresDropBeforeReplace(EntityType entityType)
  {
    Preconditions.checkNotNull(entityType);
    return false;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#entityRequiresReplace(EntityType, String)
   */
  @Override
  public boolean entityRequiresReplace(EntityType entityType, String entityName)
  {
    return true;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#entityTypeRequiresAdvanceDropAll(EntityType)
   */
  @Override
  public boolean entityTypeRequiresAdvanceDropAll(EntityType entityType)
  {
    return true;
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#createCodeSchema()
   */
  @Override
  public void createCodeSchema() throws SQLException
  {
    // nothing to do by default
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#removeObsoleteCodeSchema(Version)
   */
  @Override
  public void removeObsoleteCodeSchema(Version previousVersion)
  {
    // nothing to do by default
  }

  /*
   * (non-Javadoc)
   * @see blackboard.db.schema.DbSchema#activateCodeSchema()
   */
  @Override
  public void activateCodeSchema() throws SQLException
  {
    // nothing to do by default
  }

  /**
   * returns the SQL text used to load the column comments of a table. Each row holds a column name and its comment.
   * 
   * @return SQL text to load column comments.
   */
  protected abstract String getLoadColumnCommentSQL();

  /**
   * Executes an ALTER TABLE statement. The default implementation simply executes it; subclasses may change how it is run.
   */
  protected void executeAlterSQL(AlterTableSQL alterSQL, String tableName) throws SQLException
  {
    // This default runs the statement right away, on the shared connection.
    alterSQL.execute();
  }

}
