package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbPlatformUtil;
import blackboard.db.DbType;
import blackboard.db.DbUtil;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.AbstractTableObjectDefinition;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.TablespaceSchema;
import blackboard.db.schema.impl.helper.PostgresCreateTriggerParser;
import blackboard.db.schema.impl.helper.VacuumCancellerExecutor;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.Version;
import blackboard.platform.plugin.VersionException;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

/**
 * Extension of {@code AbstractDbSchema} for PostgreSQL.
 */
public class PostgreSQLSchema
  extends AbstractDbSchema
  implements TablespaceSchema
{
  /**
   * Prefix for code schemas.
   */
  public static final String CODE_SCHEMA_PREFIX = "code_";

  /**
   * Error severity when a table cannot be locked to perform an alteration.
   */
  static final String LOCK_ERROR_SEVERITY = "ERROR";

  /**
   * SQL state of when a table cannot be locked to perform an alteration.
   */
  static final String LOCK_ERROR_SQL_STATE = "55P03";

  /**
   * Pattern to extract the table name from lock error messages.
   */
  static final Pattern LOCK_WHERE = Pattern.compile("LOCK TABLE (.*?) IN ACCESS EXCLUSIVE MODE NOWAIT", Pattern.CASE_INSENSITIVE);

  /**
   * Number of times to try before giving up on a lock error.
   */
  protected static Integer MAX_RETRIES = 36;

  private static final String NULL = "NULL";

  private static final String DESC = "DESC";

  private static final String DESC_SUFFIX = " " + DESC;

  /**
   * The trailing group captures anything after lower(...), such as a sort direction. Because .+ is
   * greedy, column extends to the last closing parenthesis that is followed by at least one more
   * character, or to the final one.
   */
  private static final Pattern LOWER_PATTERN = Pattern.compile("lower\\((?<column>.+)\\)(?<trailing>.+)?");

  /**
   * Strips casts such as ::text or ::character varying, up to but not including the next closing
   * parenthesis.
   */
  private static final Pattern TYPE_PATTERN = Pattern.compile("::[^)]+");

  private static final String CLASS_CATALOG = "pg_class";
  
  private static final String RELNAME = "relname";

  static final String DEFAULT_TABLESPACE = "pg_default";

  static final String CONFIG_REPLACE_FUNCTIONS = "bbinstaller.pgsql.replace_functions";

  private static final List<DbSchema.EntityType> ENTITIES_REQUIRING_DROP = Arrays.asList(
    DbSchema.EntityType.Procedure, DbSchema.EntityType.Function, DbSchema.EntityType.View);

  private static final String CATALOG_SQL_FMT = "SELECT %s FROM %s";

  private static final String CLASS_CATALOG_SQL_FMT = "SELECT %s FROM %s WHERE relkind = '%s'";

  private static final String QUOTED_STR_FMT = "'%s'";

  private static final String DOUBLE_QUOTED_STR_FMT = "\"%s\"";

  private static final String TERMINATE_DB_PIDS_SQL_FMT = "SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = '%s'";

  /**
   * pg_get_indexdef can fail on some catalog rows, and one such failure would abort the whole
   * index query. This wrapper returns an empty string instead, and getIndexDefinitions treats that
   * empty string as a blank column.
   */
  private static final String CREATE_SAFE_INDEX_DEF_SQL = "CREATE OR REPLACE FUNCTION safe_pg_get_indexdef(i oid, n int, b bool) RETURNS varchar AS $$\n" +
                                                          "BEGIN\n" +
                                                          "    RETURN pg_catalog.pg_get_indexdef(i,n,b);\n" +
                                                          "EXCEPTION WHEN others THEN RETURN '';\n" +
                                                          "END;\n" +
                                                          "$$ LANGUAGE plpgsql IMMUTABLE RETURNS NULL ON NULL INPUT";

  private static final String GET_INDEX_DEFINITION_SQL;

  private static final String GET_INDEX_DEFINITION_ORDER_SQL = " ORDER BY i.indexrelid DESC, ORDINAL_POSITION";

  private static final String GET_INDEX_DEFINITION_NAME_CLAUSE_SQL = " AND ct.relname = ?";

  private static final String GET_FUNCTION_BY_NAME_SQL;

  private static final String FUNCTION_COUNT_BY_NAME_SQL;

  static
  {
    // Generate the index definition SQL once since it is fairly wordy
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ct.relname AS TABLE_NAME, ");
    sql.append("  i.indisunique, ");
    sql.append("  i.indisvalid, ");
    sql.append("  ci.relname AS INDEX_NAME, ");
    // _pg_expandarray turns indkey into one row per key column. Here n is the 1-based position of
    // the column, which is why indoption is indexed with n - 1.
    sql.append("(i.keys).n AS ORDINAL_POSITION, ");
    sql.append("safe_pg_get_indexdef(ci.oid, (i.keys).n, false) AS COLUMN_NAME, ");
    sql.append("CASE am.amname ");
    // Bit 1 of indoption marks a descending column. Only btree indexes record an order, so every
    // other access method yields NULL.
    sql.append("WHEN 'btree' THEN CASE i.indoption[(i.keys).n - 1] & 1 ");
    sql.append("WHEN 1 THEN '" + DESC + "' ");
    sql.append("ELSE 'ASC' ");
    sql.append("END ");
    sql.append("ELSE NULL ");
    sql.append("END AS ASC_OR_DESC ");
    sql.append("FROM pg_catalog.pg_class ct ");
    sql.append("JOIN pg_catalog.pg_namespace n ON (ct.relnamespace = n.oid) ");
    sql.append("JOIN (SELECT i.indexrelid, i.indrelid, i.indoption, ");
    sql.append("      i.indisunique, i.indisclustered, i.indpred, ");
    sql.append("      i.indexprs, i.indisvalid, ");
    sql.append("      information_schema._pg_expandarray(i.indkey) AS keys ");
    sql.append("      FROM pg_catalog.pg_index i) i ");
    sql.append("ON (ct.oid = i.indrelid) ");
    sql.append("JOIN pg_catalog.pg_class ci ON (ci.oid = i.indexrelid) ");
    sql.append("JOIN pg_catalog.pg_am am ON (ci.relam = am.oid) ");
    // Indexes that back primary key or unique constraints are left out; those constraints are
    // handled on their own.
    sql.append("LEFT OUTER JOIN pg_constraint con ON i.indrelid = con.conrelid AND i.indexrelid = con.conindid ");
    sql.append("WHERE (con.contype NOT IN ('p', 'u') OR con.contype IS NULL)");
    // The aa_w_seq table is always left out of the index scan, whatever the case of its name.
    sql.append("AND LOWER(ct.relname) <> 'aa_w_seq'");
    GET_INDEX_DEFINITION_SQL = sql.toString();

    // Generate the SQL to search for function names
    sql = new StringBuilder();
    sql.append("SELECT n.nspname AS namespace, p.proname AS function, ");
    sql.append("pg_catalog.pg_get_function_identity_arguments(p.oid) AS arguments ");
    sql.append("FROM pg_catalog.pg_proc p ");
    sql.append("LEFT JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace ");
    sql.append("WHERE p.proname = ? ");
    sql.append("AND pg_catalog.pg_function_is_visible(p.oid)");
    GET_FUNCTION_BY_NAME_SQL = sql.toString();

    // Generate the SQL for testing if a function already exists
    FUNCTION_COUNT_BY_NAME_SQL = "SELECT COUNT(1)" +
                                 " FROM pg_catalog.pg_proc p" +
                                 "  INNER JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace" +
                                 "  INNER JOIN pg_catalog.pg_roles r ON r.oid = p.proowner" +
                                 " WHERE p.proname = ? AND n.nspname = ? AND r.rolname = ?" +
                                 "   AND pg_catalog.pg_function_is_visible(p.oid)";
  }


  /**
   * Optional configuration service, looked up lazily when first needed.
   */
  private Optional<ConfigurationService> _configService = Optional.absent();

  /**
   * Flag to prevent creating the safe index function multiple times.
   */
  private boolean SAFE_INDEX_DEF_CREATED = false;


  /**
   * Creates a schema for the specified database.
   *
   * @param dbType Database type object.
   * @param connectionSettings Connection settings.
   * @param dbName Database name.
   * @param dbUserName Database user name.
   * @param dbPassword Database user password.
   * @param dbKey The database key.
   * @param dbIdentifier The database identifier.
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws ClassNotFoundException
   */
  public PostgreSQLSchema(DbType dbType, DbConnectionSettings connectionSettings, String dbName,
                          String dbUserName, String dbPassword, String dbKey, String dbIdentifier)
    throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    super(dbType, connectionSettings, dbName, dbUserName, dbPassword, dbKey, dbIdentifier);
  }

  /**
   * Creates a schema for the specified data source.
   *
   * @param dbType Database type object.
   * @param dataSource Data source.
   * @param dbName Database name.
   * @param dbKey The database key.
   * @param dbIdentifier The database identifier.
   */
  public PostgreSQLSchema(DbType dbType, DataSource dataSource, String dbName, String dbKey, String dbIdentifier)
  {
    super(dbType, dataSource, dbName, dbKey, dbIdentifier);
  }


  /**
   * PostgreSQL is not SQL Server.
   *
   * @return Always <code>false</code>.
   */
  @Deprecated
  @Override
  public final boolean isSqlServer()
  {
    return false;
  }

  /**
   * PostgreSQL is not Oracle.
   *
   * @return Always <code>false</code>.
   */
  @Deprecated
  @Override
  public final boolean isOracle()
  {
    return false;
  }


  /**
   * Gets the names of all entities of the specified type.
   *
   * @param entityType Entity type.
   * @return Entity names.
   * @throws SQLException
   */
  @Override
  public final List<String> getEntityNamesByType(DbSchema.EntityType entityType)
    throws SQLException
  {
    Preconditions.checkNotNull(entityType);
    PgEntityType pgEntityType = PgEntityType.fromEntityType(entityType);
    String entitySql = pgEntityType.getEntitySql(pgEntityType.getNameColumn());
    List<String> entityNames = Lists.newArrayList();

    try (
      Statement stmt = getConnection().createStatement()
    )
    {
      ResultSet rst = stmt.executeQuery(entitySql);
      while (rst.next())
      {
        entityNames.add(rst.getString(1));
      }
    }
    catch (SQLException e)
    {
      getLog().logError(entitySql, e);
      throw e;
    }

    return ImmutableList.copyOf(entityNames);
  }

  /**
   * Test if the named entity exists.
   *
   * @param entityName Entity name.
   * @param entityType Entity type.
   * @return <code>true</code> if the entity exists; <code>false</code> otherwise.
   * @throws SQLException
   */
  @Override
  public final boolean entityExists(String entityName, DbSchema.EntityType entityType)
    throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);
    return entityExists(entityName, PgEntityType.fromEntityType(entityType));
  }

  /**
   * Test if the named entity exists.
   *
   * @param entityName Entity name.
   * @param entityType Entity type.
   * @return <code>true</code> if the entity exists; <code>false</code> otherwise.
   * @throws SQLException
   */
  protected final boolean entityExists(String entityName, PgEntityType entityType)
    throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);
    return executeSQL(entityType.getEntityByNameSql(entityName), true);
  }

  /**
   * Splits an entity reference name into a list.
   *
   * @param entityName Entity name.
   * @return Immutable list of two strings - table name, column name.
   */
  private static List<String> splitColumnReference(String entityName)
  {
    ArrayList<String> list = Lists.newArrayList(
      Splitter.on(".").split(Preconditions.checkNotNull(entityName)));
    // The name must split on dots into exactly two parts; a.b.c or a plain name with no dot throws
    // IllegalArgumentException.
    Preconditions.checkArgument(list.size() == 2,
      "The entity name for a column must be in the form tablename.columnname");
    return ImmutableList.copyOf(list);
  }

  /**
   * Gets the implementation-specific data type for the given generic data type.
   *
   * @param genericDataType Generic data type.
   * @return PostgreSQL-specific data type.
   */
  @Override
  public final String getImplDataType(String genericDataType)
  {
    String dataType = genericDataType.toLowerCase();
    switch (dataType)
    {
      case "int":
        return "integer";
      case "biginteger":
      case "id":
      case "bigid":
        return "bigint";
      case "numeric":
      case "rowversion":
        return "numeric(38,0)";
      case "datetime":
        return "timestamp";
      case "ntext":
        return "text";
      case "image":
        return "bytea";
      case "guid":
        return "varchar(36)";
      default:
        // For example, nvarchar(255) becomes varchar(255). Any other unknown type passes through
        // lower-cased.
        if (dataType.startsWith("nvarchar"))
        {
          return dataType.replaceFirst("nvarchar", "varchar");

        }
        return dataType;
    }
  }

  /**
   * Gets a script to re-create the named object.
   *
   * @param entityType Object type (view, stored procedure, function, etc).
   * @param name Object name.
   * @return Object creation script.
   * @throws SQLException
   */
  @Deprecated
  @Override
  public final String getCreationScriptByName(DbSchema.EntityType entityType, String name)
    throws SQLException
  {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(name);
    return "";
  }

  /**
   * No "agent jobs", so no creation required.
   *
   * @param schemaDirs List of directories to be processed.
   * @throws SQLException
   */
  @Override
  public final void createJobs(List<File> schemaDirs)
    throws SQLException
  {
    Preconditions.checkNotNull(schemaDirs);
  }

  /**
   * Alters the given column in the current table.
   *
   * @param desiredColumn Column to be updated.
   * @param currentColumn Current column.
   * @throws SQLException
   */
  @Override
  public final void alterColumn(final ColumnDefinition desiredColumn, ColumnDefinition currentColumn)
    throws SQLException
  {
    String dataType = getImplDataType(desiredColumn.getDataType());
    boolean typeChanged = !dataType.equals(currentColumn.getImplDataType());
    final String tableName = desiredColumn.getTableName();

    // Update data type if changed
    if (typeChanged)
    {
      String typeSql = String.format(" TYPE %s", dataType);
      // Type, default and nullability are sent as separate alter calls, each going through
      // executeAlterSQL, so each step takes the table lock on its own.
      executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName, "ALTER " + desiredColumn.getColumnName() +
                                                                   typeSql)), tableName);
    }

    // Update default value if changed
    Optional<String> currentDefault = Optional.fromNullable(currentColumn.getDefaultValue());
    Optional<String> desiredDefault = Optional.fromNullable(getImplDefaultValue(desiredColumn.getDefaultValue()));
    boolean defaultChanged;
    if (desiredDefault.isPresent() && currentDefault.isPresent())
    {
      String currentDefaultValue = currentDefault.get();
      String desiredDefaultValue = desiredDefault.get();
      defaultChanged = !currentDefaultValue.equals(desiredDefaultValue);
      // The text from the catalog can lack the quotes that the desired default carries, so a
      // second comparison wraps the current value in quotes. For example, a current value of abc
      // and a desired value of 'abc' count as unchanged.
      if (defaultChanged)
      {
        // Check again - if we have a quoted string, wrap the old value in quotes
        defaultChanged = !String.format(QUOTED_STR_FMT, currentDefaultValue).equals(desiredDefaultValue);
      }
    }
    else
    {
      // When at most one side is present, a change exists only if exactly one side is set: from
      // none to a value, or from a value to none.
      defaultChanged = currentDefault.isPresent() || desiredDefault.isPresent();
    }
    if (defaultChanged)
    {
      String defaultSql;
      if (desiredDefault.isPresent())
      {
        // getImplDefaultValue is applied again here to a value it has already produced once.
        defaultSql = String.format(" SET DEFAULT %s", getImplDefaultValue(desiredDefault.get()));
      }
      else
      {
        defaultSql = " DROP DEFAULT";
      }
      executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName,
        "ALTER " + desiredColumn.getColumnName() + defaultSql)), tableName);
    }

    // Update nullable if changed
    if (desiredColumn.isNullable() != currentColumn.isNullable())
    {
      String nullStatement = desiredColumn.isNullable() ? " DROP NOT NULL" : " SET NOT NULL";
      executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName,
        "ALTER " + desiredColumn.getColumnName() + nullStatement)), tableName);
    }
  }

  @Override
  protected void executeAlterSQL(AlterTableSQL alterSQL, String tableName)
    throws SQLException
  {
    PostgreSQLMasterSchema masterSchema = PostgreSQLMasterSchemaHolder.getInstance();
    // Without a master schema there is no superuser connection for VacuumCancellerExecutor, so the
    // statement runs directly.
    if (masterSchema == null)
    {
      // If we don't have a master schema, no reason to lock the tables
      alterSQL.execute();
    }
    else
    {
      VacuumCancellerExecutor.runAlterSQL(
        masterSchema.getSchemaAsSuperuser(getSchemaName()), tableName, getLog(), alterSQL);
    }
  }

  @Override
  protected String getAlterTableSQL(String tableName, String change)
  {
    // The change is passed as a string literal to the alter_table database function, so single
    // quotes inside it are doubled. For example, SET DEFAULT 'x' becomes SET DEFAULT ''x''. The
    // table name itself is not escaped.
    return String.format("SELECT alter_table('%s', '%s')", tableName, change.replace("'", "''"));
  }

  /**
   * Drops the current index.
   *
   * @param currentIndexDef Index to be dropped.
   * @throws SQLException
   */
  @Override
  public final void dropIndex(IndexDefinition currentIndexDef)
    throws SQLException
  {
    executeSQL(String.format("DROP INDEX %s", currentIndexDef.getIndexName()));
  }

  /**
   * Gets the name of the catalog view containing the CCU information
   * for constraints.
   *
   * @return CCU view name.
   */
  @Override
  protected String getCCUViewName()
  {
    return "pg_constraint_column_usage";
  }

  /**
   * Key nulling triggers are not implemented; the foreign key itself sets null on delete.
   *
   * @param fkConst Constraint to be decoded.
   * @return Always " ON DELETE SET NULL".
   * @throws SQLException
   */
  @Override
  public final String getNullTriggerSql(ForeignKeyConstraint fkConst)
    throws SQLException
  {
    Preconditions.checkNotNull(fkConst);
    return " ON DELETE SET NULL";
  }

  /**
   * No-op, key nulling triggers are not implemented.
   *
   * @param constraint Constraint in progress.
   * @throws SQLException
   */
  @Override
  public final void dropSetNullTrigger(Constraint constraint)
    throws SQLException
  {
    Preconditions.checkNotNull(constraint);
  }

  /**
   * No-op, key nulling triggers are not implemented.
   *
   * @param fkConst Constraint in progress.
   * @throws SQLException
   */
  @Override
  public final void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConst)
    throws SQLException
  {
    Preconditions.checkNotNull(fkConst);
  }

  /**
   * PostgreSQL has no "nocheck" clause.
   *
   * @return Always an empty string.
   */
  @Override
  public final String getNoCheckSQL()
  {
    return "";
  }

  /**
   * Gets the clause that skips validation of existing rows.
   *
   * @return Always " NOT VALID".
   */
  @Override
  public final String getNoValidateSQL()
  {
    return " NOT VALID";
  }

  /**
   * Support building indexes concurrently.
   *
   * @return "CONCURRENTLY" if index creation should be concurrent.
   */
  @Override
  public String getConcurrentSQL()
  {
    return "CONCURRENTLY ";
  }

  /**
   * No-op, we do not have a requirement for rebuilding indexes.
   *
   * @param indexName Index to be rebuilt.
   * @param reverse Whether to rebuild in reverse.
   * @throws SQLException
   */
  @Override
  public final void rebuildIndex(String indexName, boolean reverse)
    throws SQLException
  {
    Preconditions.checkNotNull(indexName);
  }

  /**
   * No-op, nothing is dropped before the column is deleted.
   *
   * @param currentTableDef Table definition of the table beng altered.
   * @param currentColumn Column definition of the column to be deleted.
   * @throws SQLException
   */
  @Override
  public final void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition currentTableDef,
                                                                 ColumnDefinition currentColumn)
    throws SQLException
  {
    Preconditions.checkNotNull(currentTableDef);
    Preconditions.checkNotNull(currentColumn);
  }

  /**
   * Adds the given column to the current table.
   *
   * @param desiredColumn Column to be added.
   * @throws SQLException
   */
  @Override
  public void addColumn(ColumnDefinition desiredColumn)
    throws SQLException
  {
    executeAlterSQL(() -> executeSQL(getAlterTableSQL(desiredColumn.getTableName(),
      "ADD " + getColumnDefinitionSQL(desiredColumn))), desiredColumn.getTableName());
  }

  /**
   * Drops the given column from the current table.
   *
   * @param desiredColumn Column to be dropped.
   * @throws SQLException
   */
  @Override
  public void dropColumn(ColumnDefinition desiredColumn)
    throws SQLException
  {
    final String tableName = desiredColumn.getTableName();
    executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName,
      "DROP COLUMN " + desiredColumn.getColumnName() + " CASCADE")), tableName);
  }

  /**
   * Drop the constraint from the table.
   *
   * @param tableName table name
   * @param constraintName constraint name
   * @throws SQLException an error occurred
   */
  @Override
  protected void dropConstraint(String tableName, String constraintName)
    throws SQLException
  {
    executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName,
      "DROP CONSTRAINT " + constraintName)), tableName);
  }

  /**
   * Renames the constraint.
   *
   * @param tableName table name
   * @param oldConstraintName old constraint name
   * @param newConstraintName new constraint name
   * @throws SQLException an error occurred
   */
  @Override
  protected void renameConstraint(String tableName, String oldConstraintName, String newConstraintName)
    throws SQLException
  {
    executeAlterSQL(() -> executeSQL(getAlterTableSQL(tableName,
      "RENAME CONSTRAINT " + oldConstraintName + " TO " + newConstraintName)), tableName);
  }

  /**
   * Adds Table comments.
   *
   * @param tableDef Table definition.
   */
  @Override
  public final void addTableComments(TableDefinition tableDef)
  {
    // Table comment
    addEntityComment(tableDef.getTableName(), DbSchema.EntityType.Table, tableDef);
    // Column comments
    for (ColumnDefinition columnDef : tableDef.getColumnDefinitions())
    {
      addEntityComment(columnDef.getColumnName(), DbSchema.EntityType.Column, columnDef);
    }
    // Index comments
    for (IndexDefinition indexDef : tableDef.getIndexDefinitions())
    {
      addEntityComment(indexDef.getIndexName(), DbSchema.EntityType.Index, indexDef);
    }
    // Primary key exists alone - everything else is a list
    // To add comments on constraints, the actual table schema qualifier is required
    List<Constraint> constraints = Lists.newArrayList();
    if (null != tableDef.getPrimaryKeyConstraint())
    {
      constraints.add(tableDef.getPrimaryKeyConstraint());
    }
    constraints.addAll(tableDef.getForeignKeyConstraints());
    constraints.addAll(tableDef.getUniqueConstraints());
    for (Constraint constraint : constraints)
    {
      addEntityComment(constraint.getConstraintName(), DbSchema.EntityType.Constraint, constraint);
    }
  }

  /**
   * Adds the comment found in the schemaElement and adds it to the entity with the given name.
   *
   * @param entityName Entity name.
   * @param entityType Entity type.
   * @param schemaElement Schema element containing the comment.
   */
  @Override
  public final void addEntityComment(String entityName, DbSchema.EntityType entityType,
                                     AbstractSchemaElement schemaElement)
  {
    try
    {
      PgEntityType pgEntityType = PgEntityType.fromEntityType(entityType);
      String pgEntityName = entityName;
      // Remap column names
      if (schemaElement instanceof ColumnDefinition)
      {
        ColumnDefinition colDef = (ColumnDefinition) schemaElement;
        // Column comments are addressed as table.column, which is the form that
        // splitColumnReference and COMMENT ON COLUMN expect.
        pgEntityName = String.format("%s.%s", colDef.getTableName(), colDef.getColumnName());
      }
      // Check for difference
      String comment = getSafeComment(schemaElement).trim();
      // Both sides are rendered the way they appear in SQL, either NULL or 'text', so an empty
      // comment compares equal to an absent one and clears it. Quotes inside the comment are not
      // escaped.
      comment = comment.isEmpty() ? NULL : String.format(QUOTED_STR_FMT, comment);
      String existingComment = getEntityComment(pgEntityName, pgEntityType);
      existingComment = existingComment == null ? NULL : String.format(QUOTED_STR_FMT, existingComment);
      if (!comment.equals(existingComment))
      {
        // In PostgreSQL, COMMENT ON CONSTRAINT and COMMENT ON TRIGGER need an ON table clause.
        boolean requiresTable = DbSchema.EntityType.Constraint == entityType
                                || DbSchema.EntityType.Trigger == entityType;
        if (requiresTable)
        {
          String tableName = ((AbstractTableObjectDefinition) schemaElement).getTableName();
          executeSQL(String.format("COMMENT ON %s %s ON %s IS %s", pgEntityType.toString().toUpperCase(), pgEntityName, tableName, comment));
        }
        else
        {
          executeSQL(String.format("COMMENT ON %s %s IS %s", pgEntityType.toString().toUpperCase(), pgEntityName, comment));
        }
      }
    }
    catch (SQLException e)
    {
      getLog().logError("Unable to add database comment for entity " + entityName, e);
    }
  }

  /**
   * Gets the comment associated with the given entity.
   *
   * @param entityName Entity name.
   * @param entityType Entity type.
   * @return Entity comment, or <code>null</code>.
   * @throws SQLException
   */
  final String getEntityComment(String entityName, PgEntityType entityType)
    throws SQLException
  {
    StringBuilder sql = new StringBuilder("SELECT description FROM pg_description WHERE objoid = (");

    // Select the column
    if (PgEntityType.Column == entityType)
    {
      List<String> splitReference = splitColumnReference(entityName);
      String tableName = splitReference.get(0);
      sql.append(PgEntityType.Table.getEntityByNameSql(tableName));
      sql.append(")");

      // Select the col ID
      sql.append(" AND objsubid = (");
      sql.append(entityType.getEntityByNameSql(entityName));
      sql.append(")");
    }
    else
    {
      // Select the table OID (all others come from this call)
      sql.append(entityType.getEntityByNameSql(entityName));
      sql.append(")");
    }

    try (
      Statement stmt = getConnection().createStatement()
    )
    {
      ResultSet rst = stmt.executeQuery(sql.toString());
      return rst.next() ? rst.getString(1) : null;
    }
    catch (SQLException e)
    {
      getLog().logError(sql.toString(), e);
      throw e;
    }
  }

  /**
   * Gets JDBC data source properties; none are set for PostgreSQL.
   *
   * @param url Connection URL.
   * @param username Connection user name.
   * @param password Connection password.
   * @return Empty JDBC connection properties.
   */
  @Override
  protected final Properties getDataSourceProperties(String url, String username, String password)
  {
    return new Properties();
  }

  /**
   * Bind parameters to a prepared statement.
   *
   * @param stmt prepared statement
   * @param parameters parameters
   * @throws SQLException an error occurred
   */
  @Override
  protected void bindParameters(PreparedStatement stmt, List<String> parameters)
    throws SQLException
  {
    if (CollectionUtils.notEmpty(parameters)) {
      Preconditions.checkNotNull(stmt);
      ParameterMetaData metadata = stmt.getParameterMetaData();
      int idx = 0;
      for (final String parameter : parameters)
      {
        idx++;
        // The SQL type of each parameter comes from the statement metadata, so the string values
        // are converted to the type the server expects; the index starts at 1.
        int dataType = metadata.getParameterType(idx);
        bindParameter(stmt, idx, dataType, parameter);
      }
    }
  }

  /**
   * Bind the parameter at the index to the statement using the data type.
   *
   * @param stmt prepared statement
   * @param idx index as found in the SQL
   * @param dataType sql data type
   * @param value value to bind
   * @throws SQLException an error occurred
   */
  private void bindParameter(PreparedStatement stmt, int idx, int dataType, String value)
    throws SQLException
  {
    // An empty string binds as SQL NULL, the same as null itself, and so does a value that DbUtil
    // cannot convert.
    if (value == null || value.equals(""))
    {
      stmt.setNull(idx, dataType);
    }
    else
    {
      Object o = DbUtil.toObject(value, dataType);
      if (o == null)
      {
        stmt.setNull(idx, dataType);
      }
      else
      {
        stmt.setObject(idx, o, dataType);
      }
    }
  }

  /**
   * Checks for a given database.
   *
   * @param databaseName Database name.
   * @return <code>true</code> if the database exists, <code>false</code> otherwise.
   * @throws SQLException
   */
  public final boolean databaseExists(String databaseName)
    throws SQLException
  {
    return entityExists(databaseName, PgEntityType.Database);
  }

  /**
   * Gets a comma-separated, parenthesized list of columns to be indexed.
   *
   * @param desiredIndexDef Index definition.
   * @return Indexed column list.
   */
  @Override
  protected final String getIndexedColumnSQL(IndexDefinition desiredIndexDef)
  {
    List<String> indexSql = Lists.newArrayList();
    for(ColumnReference column : desiredIndexDef.getColumnReferences())
    {
      String columnSql = desiredIndexDef.isCaseInsensitive() ?
        String.format("lower(%s)", column.getName()) :
        column.getName();
      if (desiredIndexDef.isReverse())
      {
        columnSql += DESC_SUFFIX;
      }
      indexSql.add(columnSql);
    }
    return " (" + Joiner.on(", ").join(indexSql) + ")" + " TABLESPACE " + getIndexTablespaceName();
  }

  /**
   * Gets the row version default value.
   *
   * @return Row version default value.
   */
  @Override
  protected final Optional<String> getRowVersionDefaultValue()
  {
    return Optional.of("1");
  }

  /**
   * Gets column definition data for existing tables.
   *
   * @param byTableName Table name.
   * @return Column definition list.
   * @throws SQLException
   */
  @Override
  protected final List<ColumnDefinition> getColumnDefinitions(Optional<String> byTableName)
    throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT table_name, column_name, data_type, is_nullable, column_default, ");
    sql.append("character_maximum_length, numeric_precision, numeric_scale ");
    sql.append("FROM information_schema.columns ");
    // Only the public schema is read; tables in code schemas are not included.
    sql.append("WHERE table_schema = 'public' ");
    if (byTableName.isPresent())
    {
      sql.append("AND table_name = ? ");
    }
    sql.append("ORDER BY table_name, ordinal_position");

    // Tracking collections
    StringBuilder params = new StringBuilder("params");
    List<ColumnDefinition> colDefsList = new ArrayList<ColumnDefinition>();

    // Try fetching column definition data
    try (
      PreparedStatement stmt = getConnection().prepareStatement(sql.toString());
    )
    {
      if (byTableName.isPresent())
      {
        // information_schema stores names of unquoted identifiers in lower case, so the requested
        // name is lowered to match. getIndexDefinitions does not lower the name it is given.
        String param = byTableName.get().toLowerCase();
        stmt.setString(1, param);
        params.append(" : ").append(param);
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        // Table name
        String tableName = rst.getString("table_name");

        // Build column definition
        ColumnDefinition cd = buildColumnDefinition(tableName, rst);
        colDefsList.add(cd);
      }
    }

    // Something went wrong
    catch (SQLException e)
    {
      getLog().logError(sql.toString() + params.toString(), e);
      throw e;
    }

    return ImmutableList.copyOf(colDefsList);
  }

  /**
   * Builds {@code ColumnDefinition} objects from an information_schema result set.
   *
   * @param tableName Table name.
   * @param rst Result set to process.
   * @return Column definition object.
   * @throws SQLException
   */
  private ColumnDefinition buildColumnDefinition(String tableName, ResultSet rst)
    throws SQLException
  {
    // Input data
    String columnName = rst.getString("column_name");
    Optional<Integer> charLength = getIntValue("character_maximum_length", rst);
    Optional<Integer> precision = getIntValue("numeric_precision", rst);
    Optional<Integer> scale = getIntValue("numeric_scale", rst);
    String defaultValue = rst.getString("column_default");
    // Strip type delimiters from column_default values
    if (defaultValue != null)
    {
      defaultValue = stripTypeDelimiters(defaultValue);
    }
    // Both "('now')" and "(clock_timestamp())" represent NOW
    if ("('now')".equals(defaultValue) || "(clock_timestamp())".equals(defaultValue))
    {
      defaultValue = "NOW";
    }
    String dataType = convertInformationSchemaToDataType(
      rst.getString("data_type"), charLength, precision, scale);
    // is_nullable holds YES or NO; anything other than YES is read as not nullable.
    boolean isNullable = "YES".equals(rst.getString("is_nullable"));
    boolean isIdentity = ColumnDefinition.isIdentity(columnName, tableName, isNullable);

    // Return the built column definition
    return new ColumnDefinition(tableName, columnName, null, dataType, isNullable,
      defaultValue, isIdentity, null);
  }

  /**
   * Strips type delimiters from a string.
   *
   * @param value Value to be stripped.
   * @return Value with type delimiters removed, if any.
   */
  final String stripTypeDelimiters(String value)
  {
    Preconditions.checkNotNull(value);
    return TYPE_PATTERN.matcher(value).replaceAll("");
  }

  /**
   * Gets a numeric value from the given result set.
   *
   * @param columnLabel Column name in result set.
   * @param resultSet Result set.
   * @return Optional value.
   * @throws SQLException
   */
  private Optional<Integer> getIntValue(String columnLabel, ResultSet resultSet)
    throws SQLException
  {
    int value = resultSet.getInt(columnLabel);
    // getInt returns 0 for SQL NULL, so wasNull tells a real zero apart from a missing value.
    return resultSet.wasNull() ? Optional.<Integer>absent() : Optional.of(value);
  }

  /**
   * Converts the given PostgreSQL data type to a {@code DataTypes} value.
   *
   * @param pgDataType PostgreSQL data type.
   * @param charLength Character maximum length.
   * @param precision Numeric precision.
   * @param scale Numeric scale.
   * @return Data type string.
   */
  final String convertInformationSchemaToDataType(String pgDataType, Optional<Integer> charLength,
                                                  Optional<Integer> precision, Optional<Integer> scale)
  {
    switch (pgDataType)
    {
      case "character":
        return returnCharTypeWithLength("char", charLength);
      case "character varying":
        return returnCharTypeWithLength("varchar", charLength);
      case "numeric":
        String dataType = pgDataType;
        if (precision.isPresent())
        {
          // For example, a precision of 38 and a scale of 0 give numeric(38,0), matching
          // getImplDataType. With no precision the result is plain numeric, and a scale without a
          // precision is ignored.
          dataType += "(" + precision.get();
          if (scale.isPresent())
          {
            dataType += "," + scale.get();
          }
          dataType += ")";
        }
        return dataType;
      case "double precision":
        return "float";
      case "timestamp without time zone":
        return "timestamp";
      default:
        return pgDataType;
    }
  }

  private String returnCharTypeWithLength(String charType, Optional<Integer> charLength)
  {
    return charLength.isPresent() ?
      String.format("%s(%s)", charType, charLength.get()) :
      charType;
  }

  /**
   * Gets definition info for existing indexes.
   *
   * @param byTableName Optional table name.
   * @return Index definitions.
   * @throws SQLException
   */
  @Override
  protected final List<IndexDefinition> getIndexDefinitions(Optional<String> byTableName)
    throws SQLException
  {
    // Ensure the safe_pg_get_indexdef function is created prior to any enumerations of the indexes
    // in the given database.
    createSafeIndexDefFunction();

    // Generate the query SQL, with optional table name limit and order
    StringBuilder sql = new StringBuilder(GET_INDEX_DEFINITION_SQL);
    if (byTableName.isPresent())
    {
      sql.append(GET_INDEX_DEFINITION_NAME_CLAUSE_SQL);
    }
    sql.append(GET_INDEX_DEFINITION_ORDER_SQL);

    // Tracking collections
    StringBuilder params = new StringBuilder("params");
    List<IndexDefinition> indexes = Lists.newArrayList();

    // Iterate
    try (
      PreparedStatement stmt = getConnection().prepareStatement(sql.toString());
    )
    {
      if (byTableName.isPresent())
      {
        String param = byTableName.get();
        stmt.setString(1, param);
        params.append(" : ").append(param);
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        String tableName = rst.getString("table_name");
        String indexName = rst.getString("index_name");
        String columnName = rst.getString("column_name");
        boolean isUnique = rst.getBoolean("indisunique");
        // asc_or_desc is NULL for non-btree indexes
        boolean isReverse = DESC.equalsIgnoreCase(rst.getString("asc_or_desc"));
        boolean isValid = rst.getBoolean("indisvalid");

        // Warn about invalid indexes. They will be dropped as extra indexes.
        if (!isValid) {
          getLog().logError(String.format("Index '%s' will be dropped and recreated because it exists in an invalid state. " +
                                          "If you see this in consecutive installs, please manually verify the data.",
                                          indexName));
        }

        // Warn about blank column_name
        boolean badColumn = StringUtil.isEmpty(columnName);
        if (badColumn)
        {
          getLog().logError(String.format("Index '%s' on table '%s' has a reference to a blank column_name.",
                                          indexName, tableName));
        }
        final ColumnReference columnRef = badColumn ?
                                          null : getColumnReference(columnName);

        // Return an existing index, if it exists.
        Optional<IndexDefinition> existingIndex = FluentIterable.from(indexes)
        .filter(candidate -> candidate.getIndexName().equals(indexName))
        .first();

        // Append the column to an existing index
        if (existingIndex.isPresent())
        {
          // If any column row for an index has a blank name, the index collected so far is
          // removed. A row for that same index that arrives after the removal starts a new
          // definition.
          if (badColumn)
          {
            // Remove the existing index, since we have no column reference for this index
            indexes.remove(existingIndex.get());
            // Continue on to the next index info row
            continue;
          }
          else
          {
            existingIndex.get().getColumnReferences().add(columnRef);
          }
        }

        // Create a new index
        else if (!badColumn)
        {
          IndexDefinition index = getIndexDefinition(tableName, indexName, columnName, isUnique, isReverse, isValid);
          index.getColumnReferences().add(columnRef);
          indexes.add(index);
        }
      }
    }

    // Something went wrong
    catch (SQLException e)
    {
      getLog().logError(sql.toString() + params.toString(), e);
      throw e;
    }

    // Unlike the column list, this list is returned mutable, because column references are added
    // to definitions as rows are read.
    return indexes;
  }

  /**
   * Creates a wrapper around {@code pg_get_indexdef} that returns an empty string instead of
   * failing, so index columns can be enumerated safely.
   */
  private void createSafeIndexDefFunction()
    throws SQLException
  {
    // This flag belongs to each instance, so every new schema object issues CREATE OR REPLACE
    // once. Because the SQL uses OR REPLACE, running it more than once is harmless.
    if (!SAFE_INDEX_DEF_CREATED)
    {
      executeSQL(CREATE_SAFE_INDEX_DEF_SQL);
      SAFE_INDEX_DEF_CREATED = true;
    }
  }

  /**
   * Creates an index definition from the given parameter values.
   *
   * @param tableName Table name.
   * @param indexName Index name.
   * @param columnName Column name, indicating whether the index
   *                   should be case-sensitive.
   * @param isReverse Whether or not the index is reversed.
   * @return An index definition object.
   */
  private IndexDefinition getIndexDefinition(String tableName, String indexName,
                                             String columnName, boolean isUnique,
                                             boolean isReverse, boolean isValid)
  {
    boolean isCaseInsensitive = isCaseInsensitive(columnName);
    IndexDefinition index = new IndexDefinition(indexName, tableName, null, null,
      isUnique, false, isCaseInsensitive, isReverse, true);
    index.setIgnoreAllowNulls(true);
    index.setValid(isValid);
    return index;
  }

  /**
   * Creates a column reference.
   *
   * @param columnName The column name as parsed from indexdef.
   * @return A column reference object.
   */
  @VisibleForTesting
  ColumnReference getColumnReference(String columnName)
  {
    // Strip out double-quotes from column names
    String column = CharMatcher.is('"').removeFrom(columnName);
    Matcher matcher = LOWER_PATTERN.matcher(column);
    if (matcher.matches())
    {
      column = stripTypeDelimiters(matcher.group("column"));
      // Only one pair of enclosing parentheses is removed, and only when both the first and the
      // last character are parentheses.
      column = column.startsWith("(") && column.endsWith(")") ?
        column.substring(1, column.length() - 1) : column;
      // The trailing group is null when nothing follows the closing parenthesis; skipNulls stops
      // it from appearing as the text "null".
      column = Joiner.on("").skipNulls().join(column, matcher.group("trailing"));
    }
    return new ColumnReference(column);
  }

  /**
   * Whether or not the column name represents a case-insensitive index
   *
   * @param columnName String representing column (possibly 'lower(<column>)')
   * @return true if the index is case-insensitive
   */
  private boolean isCaseInsensitive(String columnName)
  {
    return LOWER_PATTERN.matcher(columnName).matches();
  }

  /**
   * Gets the statement to append after an "ON DELETE" clause.
   *
   * @param fkConst Constraint in progress.
   * @return The no-validate clause.
   */
  @Override
  protected final String getPostOnDeleteSQL(ForeignKeyConstraint fkConst)
  {
    return getNoValidateSQL();
  }

  /**
   * No statements to execute after an "ALTER TABLE" clause.
   *
   * @param fkConst Constraint in progress.
   * @return Empty statement.
   */
  @Override
  protected final String getPostAlterTableSQL(ForeignKeyConstraint fkConst)
  {
    return "";
  }

  /**
   * No script for table comment existence.
   *
   * @return Empty script.
   */
  @Override
  protected final String getLoadTableCommentSQL()
  {
    return "";
  }

  /**
   * No script for column comment existence.
   *
   * @return Empty script.
   */
  @Override
  protected final String getLoadColumnCommentSQL()
  {
    return "";
  }

  /**
   * Get the name of the tablespace where data for the table is held...or will be held.
   *
   * @param dataDir The directory where data is stored
   * @param indexDir The directory where indicies are stored
   *
   * @return The data tablespace name of the database
   */
  @Override
  public final String getDataTablespaceName(String dataDir, String indexDir)
  {
    return getTablespaceName(dataDir, indexDir, "_data");
  }

  /**
   * Get the name of the tablespace where indicies for the table is held...or will be held.
   *
   * @param dataDir The directory where data is stored
   * @param indexDir The directory where indicies are stored
   *
   * @return The indicies tablespace name of the database
   */
  @Override
  public final String getIndexTablespaceName(String dataDir, String indexDir)
  {
    return getTablespaceName(dataDir, indexDir, "_indx");
  }

  /**
   * Get the name of the tablespace where indicies for the table is held...or will be held.
   *
   * @return The indicies tablespace name of the database
   */
  private String getIndexTablespaceName()
  {
    ConfigurationService config = getConfigurationService(true).get();
    String dataDir = config.getBbProperty("bbconfig.database.datadir");
    // The index directory is read from a property whose key names Oracle.
    String indexDir = config.getBbProperty("bbconfig.database.indexdir.oracle");
    return getIndexTablespaceName(dataDir, indexDir);
  }

  /**
   * Set the configuration service.
   *
   * @param configService ConfigurationService
   */
  protected final void setConfigurationService(ConfigurationService configService)
  {
    _configService = Optional.of(configService);
  }

  /**
   * Get the configuration service, optionally throwing an exception.
   *
   * @param required Whether a non-null value is required
   * @return the configuration service
   */
  protected final Optional<ConfigurationService> getConfigurationService(boolean required)
  {
    // The lookup result is cached even when absent, so a failed non-required lookup is never
    // retried, and a later call with required set to true then gets an absent value.
    if (!_configService.isPresent())
    {
      ConfigurationService cs;
      try
      {
        cs = ConfigurationServiceFactory.getInstance();
      }
      catch (Exception e)
      {
        if (required)
        {
          throw new RuntimeBbServiceException("Error accessing ConfigurationService", e);
        }
        LogServiceFactory.getInstance().logError("Error getting configuration service", e);
        cs = null;
      }
      _configService = Optional.fromNullable(cs);
    }
    return _configService;
  }

  /**
   * Whether to replace functions inside this database.
   *
   * This is controlled by the "bbinstaller.pgsql.replace_functions" option
   * which defaults to false.
   *
   * @return true to replace functions
   */
  protected boolean isFunctionReplaceEnabled()
  {
    // When the service is missing the value is null, and it passes through DbUtil.safeBoolean.
    return DbUtil.safeBoolean(getConfigurationService(false)
        .transform(service -> service.getBbProperty(CONFIG_REPLACE_FUNCTIONS, Boolean.FALSE.toString()))
        .orNull());
  }

  /**
   * Get the name of the tablespace appropriate for the given directories
   *
   * If the data and index directories match, then the identifier alone is used. If the
   * directories are separate, then a suffix is added to make the name unique.
   *
   * If the data directory is missing for this database, then instead we return the default
   * tablespace, which is 'pg_default'. No check is done whether the underlying directories actually
   * exist.
   *
   * @param dataDir the directory for tables
   * @param indexDir the directory for indicies
   * @param suffix the suffix for separate directories
   *
   * @return the tablespace name
   */
  protected final String getTablespaceName(String dataDir, String indexDir, String suffix)
  {
    Preconditions.checkNotNull(dataDir);
    // A null directory throws, while an empty one falls back to pg_default.
    if (StringUtil.isEmpty(dataDir))
    {
      getLog().logWarning("No data directory defined.  Using default PostgreSQL tablespace.");
      return DEFAULT_TABLESPACE;
    }
    Preconditions.checkNotNull(indexDir);
    Preconditions.checkNotNull(suffix);

    String identifier = getIdentifier();
    // For example, an identifier of BB with separate directories gives bb_indx for indexes and
    // bb_data for data. When the directories are the same, the result is just bb.
    String tablespaceName = dataDir.equalsIgnoreCase(indexDir) ? identifier : identifier + suffix;
    return tablespaceName.toLowerCase();
  }

  /**
   * Get sequence cache sql.
   *
   * @param desiredCacheSize sequence cache size
   * @return the cache clause, defaulting to a cache size of 1
   */
  @Override
  protected final String getSequenceCacheStatement(Optional<String> desiredCacheSize)
  {
    String cacheSize = desiredCacheSize.isPresent() ? desiredCacheSize.get() : "1";
    return String.format(" CACHE %s", cacheSize);
  }

  /**
   * Procedures, functions and views require an explicit drop to replace.
   *
   * @param entityType type being checked
   * @return true if replace for the type requires drop on already existing entities
   */
  @Override
  public boolean entityRequiresDropBeforeReplace(DbSchema.EntityType entityType)
  {
    return ENTITIES_REQUIRING_DROP.contains(Preconditions.checkNotNull(entityType));
  }

  @Override
  public boolean entityTypeRequiresAdvanceDropAll(DbSchema.EntityType entityType)
  {
    // Functions are not dropped in advance
    return !DbSchema.EntityType.Function.equals(Preconditions.checkNotNull(entityType));
  }

  /**
   * If required, only recreate code that does not already exist
   *
   * @param entityType type being checked
   * @param entityName name of the entity to check
   * @return true if the code can be recreated
   */
  @Override
  public boolean entityRequiresReplace(DbSchema.EntityType entityType, String entityName)
  {
    Preconditions.checkNotNull(entityName);
    try
    {
      if (!DbSchema.EntityType.Function.equals(Preconditions.checkNotNull(entityType)))
      {
        return true;
      }
      // A function is recreated when replacement is turned on, or when no function of that name
      // exists in the code schema owned by this identifier.
      return isFunctionReplaceEnabled() || !functionExists(entityName);
    }
    catch (SQLException e)
    {
      getLog().logError("Error checking existence of function " + entityName, e);
    }
    // When the existence check fails, the result falls back to recreating the entity.
    return true;
  }

  @Override
  public void executeCreateEntitySql(EntityType type, String entityName, String sql)
    throws SQLException
  {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(sql);

    // Trigger must be loaded differently, as we tweak the actual DDL
    if (DbSchema.EntityType.Trigger.equals(type))
    {
      createTrigger(entityName, sql);
    }
    else
    {
      // Use default behavior
      super.executeCreateEntitySql(type, entityName, sql);
    }
  }

  @Override
  public final void dropEntity(String entityName, DbSchema.EntityType entityType)
    throws SQLException
  {
    dropEntity(Preconditions.checkNotNull(entityName), PgEntityType.fromEntityType(entityType));
  }

  /**
   * Drops the named entity.
   *
   * @param entityName Entity name.
   * @param entityType Entity type.
   * @throws SQLException
   */
  protected final void dropEntity(String entityName, PgEntityType entityType)
    throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);

    if (PgEntityType.Function == entityType)
    {
      dropFunction(entityName);
    }
    else
    {
      // Terminate connections if dropping a database
      if (PgEntityType.Database == entityType)
      {
        // Open sessions are ended first, because PostgreSQL refuses to drop a database that still
        // has connections. The name goes into the SQL unescaped.
        executeSQL(String.format(TERMINATE_DB_PIDS_SQL_FMT, entityName));
      }

      // Execute the drop
      StringBuilder sql = new StringBuilder(" DROP ");
      sql.append(entityType.getEntityName());
      sql.append(" IF EXISTS ");
      String name;
      switch (entityType)
      {
        // Database and user names are double-quoted, so case and special characters are kept as
        // written.
        case Database: case User:
          name = String.format(DOUBLE_QUOTED_STR_FMT, entityName);
          break;
        default:
          name = entityName;
          break;
      }
      sql.append(name);
      if (entityType.requiresCascadeDelete())
      {
        sql.append(" CASCADE");
      }
      executeSQL(sql.toString());
    }
  }

  /**
   * Calls a database function that will create the trigger using specific options.
   * The sql is parsed to extract the table name, which is used to run the call as a table alteration.
   *
   * @param triggerName trigger name, for logging
   * @param sql sql used to invoke the function
   * @throws SQLException an error occurred
   */
  void createTrigger(String triggerName, String sql)
    throws SQLException
  {
    // Warn if using the wrong function
    if (!sql.toLowerCase().contains("create_trigger"))
    {
      getLog().logWarning("Trigger '" + triggerName +
                          "' should be created using the function 'create_trigger' to reduce the risk " +
                          "of database dead-locks and performance degradation.");
    }

    // With a table name, the trigger SQL runs under the same table-lock handling as other
    // alterations; without one it runs directly after logging an error.
    String tableName = PostgresCreateTriggerParser.extractTableName(sql);
    if (StringUtil.notEmpty(tableName))
    {
      executeAlterSQL(() -> executeSQL(sql, false), tableName);
    }
    else
    {
      getLog().logError("Failed to extract table name from trigger call.  SQL was " + sql);
      executeSQL(sql, false);
    }
  }

  /**
   * PostgreSQL needs to retry on lock errors.
   *
   * @param sql the SQL statement to execute
   * @param noLogSql whether to skip logging the SQL
   * @param noLogException whether to skip logging a failure
   * @return the result of the statement execution
   * @throws SQLException
   */
  @Override
  public boolean executeSQL(String sql, boolean noLogSql, boolean noLogException)
    throws SQLException
  {
    Preconditions.checkNotNull(sql);
    if (!noLogSql)
    {
      logSql(sql);
    }

    // See if we need to retry
    int attempt = 0;
    boolean result = false;
    boolean success = false;
    // Each pass runs the statement once; only a lock error (SQL state 55P03 at severity ERROR
    // whose context names a LOCK TABLE ... NOWAIT) goes round again. With MAX_RETRIES at 36 there
    // are at most 36 runs, after which success is still false and the timeout exception below is
    // thrown.
    while (!success && attempt++ < MAX_RETRIES)
    {
      try
      {
        // Only log the error when:
        //  - noLogException is false, and
        //  - we have run out of retries, or we failed on the first round
        // Otherwise, we separately log a message when we retry
        result = super.executeSQL(sql, noLogSql || attempt > 1, true);
        success = true;
      }
      catch (SQLException e)
      {
        // The description is cut to 50 characters by StringUtils.abbreviate so long DDL does not
        // flood the retry log.
        if (shouldRetry(e, attempt, StringUtils.abbreviate(sql, 50)))
        {
          continue;
        }
        if (!noLogException)
        {
          getLog().logError(sql, e);
        }
        throw e;
      }
    }

    // We failed to obtain the lock before we gave up
    if (!success)
    {
      // Reached only when every attempt ended in a retryable lock error; any other SQLException
      // has already been rethrown from inside the loop.
      throw new SQLException(
        getSchemaName() + "(" + getIdentifier() + "): timed out waiting to acquire a lock " +
        "while executing: " + sql);
    }

    return result;
  }

  /**
   * Determine whether we should retry the command for the given exception.
   *
   * Only lock errors are retried; the retry limit is enforced by the caller.
   *
   * @param e the exception encountered by executing SQL
   * @param attemptCount the attempt we are making
   * @param operationDesc short description of the operation being blocked
   * @return true if we should retry the SQL statement
   */
  protected boolean shouldRetry(SQLException e, int attemptCount, String operationDesc)
  {
    // The lock error can arrive wrapped in other exceptions, so the root cause is checked rather
    // than the exception that was caught.
    Throwable t = ExceptionUtil.getRootCause(e);

    if (t instanceof PSQLException) {
      PSQLException pe = (PSQLException) t;
      ServerErrorMessage sem = pe.getServerErrorMessage();

      // Match resource (lock) error and allow retries to continue
      if (sem != null &&
          LOCK_ERROR_SQL_STATE.equalsIgnoreCase(sem.getSQLState()) &&
          LOCK_ERROR_SEVERITY.equalsIgnoreCase(sem.getSeverity()))
      {
        // Log the retry
        Matcher whereMatcher = LOCK_WHERE.matcher(sem.getWhere());
        if (whereMatcher.find())
        {
          getLog().logError(String.format("Waiting to acquire lock on table '%s' before operation '%s' (attempt %d of %d)",
            whereMatcher.group(1),
            operationDesc,
            attemptCount,
            MAX_RETRIES));

          return true;
        }
      }
    }

    return false;
  }

  /**
   * Drops the given function.
   *
   * @param functionName Function name.
   * @throws SQLException
   */
  private void dropFunction(String functionName)
    throws SQLException
  {
    try (
      PreparedStatement stmt = getConnection().prepareStatement(GET_FUNCTION_BY_NAME_SQL);
    )
    {
      stmt.setString(1, functionName);
      ResultSet rs = stmt.executeQuery();
      // Every visible overload with this name is dropped, using its identity argument list so that
      // each DROP names exactly one signature.
      while (rs.next())
      {
        String dropSql = String.format("DROP FUNCTION %s.%s(%s) CASCADE",
          rs.getString("namespace"),
          rs.getString("function"),
          rs.getString("arguments"));
        executeSQL(dropSql);
      }
    }
    catch (SQLException e)
    {
      getLog().logError(GET_FUNCTION_BY_NAME_SQL + " param: " + functionName, e);
      throw e;
    }
  }

  /** Checks if the given function exists in the schema and was compiled by the correct user.
   *
   * @param functionName The function to search for
   * @return true if the function already exists with the correct owner.
   * @throws SQLException Something went wrong.
   */
  boolean functionExists(String functionName)
    throws SQLException
  {
    try (
      PreparedStatement stmt = getConnection().prepareStatement(FUNCTION_COUNT_BY_NAME_SQL);
    )
    {
      stmt.setString(1, functionName);
      stmt.setString(2, getDbType().getCodeSchemaName());
      stmt.setString(3, getIdentifier());
      ResultSet rs = stmt.executeQuery();
      return rs.next() && rs.getInt(1) > 0;
    }
    catch (SQLException e)
    {
      getLog().logError(FUNCTION_COUNT_BY_NAME_SQL + " param: " + functionName, e);
      throw e;
    }
  }

  @Override
  public void createCodeSchema() throws SQLException {
    String baseSchemaName = getSchemaName();
    String codeSchemaName = getDbType().getCodeSchemaName();

    if (codeSchemaName == null) {
      return; // skip the step if there's no code schema name.
    }

    // Check if the code schema already exists
    String findSchemaSql = String.format("select 1 from information_schema.schemata where schema_name='%s'", codeSchemaName);
    // The lookup relies on executeSQL with this select returning true when the schema exists. The
    // schema is created and granted only when it is missing, and both names go into the SQL
    // unescaped.
    boolean foundSchema = executeSQL(findSchemaSql);

    if (!foundSchema) {
      String createSchemaSql = String.format("CREATE SCHEMA %s", codeSchemaName);
      executeSQL(createSchemaSql);
      String grantAllSchemaSql = String.format("GRANT ALL ON SCHEMA %s TO \"%s\"", codeSchemaName, baseSchemaName);
      executeSQL(grantAllSchemaSql);
    }
  }

  @Override
  public void removeObsoleteCodeSchema(Version previousVersion)
  {
    final String codeSchemaName = getDbType().getCodeSchemaName();

    if (codeSchemaName == null)
    {
      getLog().logError("Error removing obsolete code schemas (no new schema?) - skipping that step");
      return; // skip the step if there's no code schema name.
    }

    // Check if one or more code schemas already exist
    String findSchemas = "select schema_name from information_schema.schemata where schema_name like 'code_%'";
    try
    {
      List<String> codeSchemas = executeSingleValuesQuery(findSchemas, new ArrayList<String>());
      List<String> schemasToDelete = findObsoleteCodeSchemas(codeSchemas, codeSchemaName, previousVersion);
      for (String schema : schemasToDelete)
      {
        executeSQL("DROP SCHEMA " + schema + " CASCADE");
      }
    }
    catch (SQLException | VersionException e)
    {
      getLog().logError("Error removing obsolete code schemas - skipping that step", e);
    }
  }

  @Override
  public void activateCodeSchema() throws SQLException {
    String searchPath = getDbType().getDML().getSchemaPathSql(false);

    if (searchPath == null) {
      return;
    }

    String setSearchPathSql = String.format("ALTER DATABASE \"%s\" %s", getSchemaName(), searchPath);
    executeSQL(setSearchPathSql);
  }

  /**
   * Examine the list of code schemas and select ones that can be removed.
   *
   * We do not remove anything that is newer than previous version level.
   * If there are no 'old' schemas, then we can touch nothing.
   *
   * We can potentially remove more than one schema: all older schemas except
   * the latest of them are selected.
   *
   * @param codeSchemas List of schema names that start with 'code_'
   * @param currentCodeSchemaName Name of the latest (current) code schema
   * @param previousVersion Previous version of the given database
   * @return List of schemas to be dropped.
   * @throws VersionException if version is invalid
   */
  List<String> findObsoleteCodeSchemas(List<String> codeSchemas, String currentCodeSchemaName, Version previousVersion)
      throws VersionException
  {
    if (previousVersion == null) {
      getLog().logInfo("Skipping schema deletion as there is no previous version");
      return Collections.emptyList();
    }

    int prefixLength = CODE_SCHEMA_PREFIX.length();
    Version previousVersionForComparison = new Version(previousVersion.getMajor(),
      previousVersion.getMinor(), previousVersion.getPatch());
    // Version parts are rebuilt from major, minor and patch alone, so any further parts are
    // ignored when comparing.
    Version curVerRaw = DbPlatformUtil.parseVersionFromSchemaName(currentCodeSchemaName.substring(prefixLength));
    Version curVer = new Version(curVerRaw.getMajor(), curVerRaw.getMinor(), curVerRaw.getPatch());

    // find the older (prior) schemas
    List<VerPlusSchema> deleteCandidates = new ArrayList<>();
    boolean foundCurrent = false; // indicates whether we found the current schema
    for (String codeSchema : codeSchemas) {
      Version aVerRaw = DbPlatformUtil.parseVersionFromSchemaName(codeSchema.substring(prefixLength));
      Version aVer = new Version(aVerRaw.getMajor(), aVerRaw.getMinor(), aVerRaw.getPatch());

      // ignore the current schema (we know about that one)
      if (aVer.equals(curVer)) {
        foundCurrent = true;
      }
      // if we find a schema that is newer than the current one - abort for unknown error
      else if (aVer.greaterThan(curVer)) {
        getLog().logWarning("Skipping schema deletion because we found a schema with a version newer than the one we are installing");
        return Collections.emptyList();
      }
      else {
        deleteCandidates.add(new VerPlusSchema(codeSchema, aVer));
      }
    }

    // Delete nothing if we didn't find the current schema
    if (!foundCurrent) {
      getLog().logWarning("Skipping schema deletion as we did not find our current version (therefore something must be wrong)");
      return Collections.emptyList();
    }

    List<String> toDelete = new ArrayList<>();
    if (deleteCandidates.size() > 0) {
      // sort descending order by version - latest version will always be first
      deleteCandidates.sort((o1, o2) -> o2._version.compareTo(o1._version));

      // if the latest old schema is newer than the prev version, then we'll assume we haven't upgraded yet
      Version latest = deleteCandidates.get(0)._version;
      if (latest.greaterThan(previousVersionForComparison)) {
        getLog().logWarning("Skipping schema deletion because the latest older schema ("
            + latest.getCompleteVersion() + ") is newer than the current running schema("
            + previousVersion.getCompleteVersion() + ")");
        return Collections.emptyList();
      }

      // delete all but the latest version
      for (VerPlusSchema vs : deleteCandidates) {
        // Candidates that equal the newest older version are all kept, including duplicates that
        // differ only beyond the patch level.
        if (vs._version.equals(latest)) {
          continue;
        }

        toDelete.add(vs._schema);
      }
    }

    return toDelete;
  }

  /**
   * Enum wrapper for working with PostgreSQL's internal catalog.
   */
  protected enum PgEntityType
  {
    /**
     * Core table column definition.
     */
    Column("COLUMN", "pg_attribute", "attname")
      {
        @Override
        public String getOidColumn()
        {
          // Columns have no OID of their own; attnum identifies them inside their table and pairs
          // with objsubid in pg_description.
          return "attnum";
        }
      },

    /**
     * Table and column constraint definition.
     */
    Constraint("CONSTRAINT", "pg_constraint", "conname"),

    /**
     * Database file managed by the DBMS.
     */
    Database("DATABASE", "pg_database", "datname")
    {
      @Override
      public boolean requiresCascadeDelete()
      {
        // DROP DATABASE accepts no CASCADE clause.
        return false;
      }
    },

    /**
     * Code (stored procedure) object.
     */
    Function("FUNCTION", "pg_proc", "proname"),

    /**
     * Core foreign data wrapper definition.
     */
    ForeignDataWrapper("FOREIGN DATA WRAPPER", "pg_foreign_data_wrapper", "fdwname"),

    /**
     * Foreign data server definition.
     */
    ForeignServer("SERVER", "pg_foreign_server", "srvname"),

    /**
     * Foreign data wrapper authorization.
     */
    ForeignUserMapping("USER MAPPING", "pg_user_mappings", "srvname")
    {
      @Override
      public String getOidColumn()
      {
        return "umid";
      }
    },

    /**
     * Indexes and index partials.
     */
    Index("INDEX", CLASS_CATALOG, RELNAME, "i"),

    /**
     * Sequence generators.
     */
    Sequence("SEQUENCE", CLASS_CATALOG, RELNAME, "S"),

    /**
     * An ordinary table.
     */
    Table("TABLE", CLASS_CATALOG, RELNAME, "r"),

    /**
     * Storage locations.
     */
    Tablespace("TABLESPACE", "pg_tablespace", "spcname")
    {
      @Override
      public boolean requiresCascadeDelete()
      {
        // DROP TABLESPACE accepts no CASCADE clause.
        return false;
      }
    },

    /**
     * Triggers and trigger definition.
     */
    Trigger("TRIGGER", "pg_trigger", "tgname"),

    /**
     * Core data type definitions.
     */
    Type("TYPE", "pg_type", "typname"),

    /**
     * Database usernames.
     */
    User("USER", "pg_user", "usename")
    {
      @Override
      public String getOidColumn()
      {
        return "usesysid";
      }

      @Override
      public boolean requiresCascadeDelete()
      {
        // DROP USER accepts no CASCADE clause.
        return false;
      }
    },

    /**
     * View definition.
     */
    View("VIEW", CLASS_CATALOG, RELNAME, "v");

    /**
     * PostgreSQL object type name.
     */
    private final String _name;

    /**
     * PostgreSQL catalog name where the entity is defined.
     */
    private final String _catalog;

    /**
     * PostgreSQL catalog column name for the entity name.
     */
    private final String _nameColumn;

    /**
     * PostgreSQL entity relkind value.
     */
    private final String _relKind;

    /**
     * Instantiates an entity type enum value.
     *
     * @param name Entity type name.
     * @param catalog PostgreSQL catalog name where the entity resides.
     * @param nameColumn PostgreSQL column name where the entity name resides.
     */
    PgEntityType(String name, String catalog, String nameColumn)
    {
      this(name, catalog, nameColumn, null);
    }

    /**
     * Gets the OID column name for this entity type.
     *
     * @return OID column name.
     */
    public String getOidColumn()
    {
      return "oid";
    }

    /**
     * Instantiates an entity type enum value.
     *
     * @param name Entity type name.
     * @param catalog PostgreSQL catalog name where the entity resides.
     * @param nameColumn PostgreSQL column name where the entity name resides.
     * @param relKind Entity relkind value, default is null.
     */
    PgEntityType(String name, String catalog, String nameColumn, String relKind)
    {
      _name = Preconditions.checkNotNull(name);
      _catalog = Preconditions.checkNotNull(catalog);
      _nameColumn = Preconditions.checkNotNull(nameColumn);
      _relKind = relKind;
      // pg_class holds tables, indexes, sequences and views together, so its entries need a
      // relkind to pick out one kind.
      Preconditions.checkArgument(!CLASS_CATALOG.equals(catalog) || relKind != null,
        "Entities in the %s catalog must have a relKind specified", CLASS_CATALOG);
    }

    /**
     * Gets the entity name in lower-case format.
     *
     * @return Lower-case entity type name.
     */
    @Override
    public String toString()
    {
      return this.name().toLowerCase();
    }

    /**
     * Converts a {@code DbSchema.EntityType} value to a {@code PgEntityType} value.
     *
     * @param entityType DDL resource entity type.
     * @return Schema entity type.
     */
    public static PgEntityType fromEntityType(DbSchema.EntityType entityType)
    {
      Preconditions.checkNotNull(entityType);
      // Procedures are kept as functions in pg_proc. Any other type name without a matching
      // constant throws IllegalArgumentException from valueOf.
      return DbSchema.EntityType.Procedure == entityType ? Function : valueOf(entityType.name());
    }

    /**
     * Gets SQL from the PostgreSQL internal catalog to select the named
     * entity of a specific type.
     *
     * @param entityName Entity name.
     * @return Entity OID SQL.
     */
    public String getEntityByNameSql(String entityName)
    {
      return getEntityByNameSql(entityName, this);
    }

    /**
     * Gets SQL from the PostgreSQL internal catalog to select the named
     * entity of a specific type.
     *
     * @param entityName Entity name.
     * @param entityType Entity type.
     * @return Entity OID SQL.
     */
    private String getEntityByNameSql(String entityName, PgEntityType entityType)
    {
      Preconditions.checkNotNull(entityName);
      Preconditions.checkNotNull(entityType);

      // Get the entity SQL using the name column for that type
      String nameColumn = entityType.getNameColumn();
      String oidColumn = entityType.getOidColumn();
      String entitySql = getEntitySql(entityType, oidColumn);
      // Queries against pg_class already carry a relkind WHERE clause, so the name filter is
      // joined to it with AND.
      String sqlFormat = entitySql.contains(" WHERE ") ? "%s AND %s = '%s'" : "%s WHERE %s = '%s'";

      // Table name is one level deeper, since attrelid is the column owner
      if (PgEntityType.Column == entityType)
      {
        List<String> splitReference = splitColumnReference(entityName);
        String tableName = splitReference.get(0);
        String columnName = splitReference.get(1);
        String tableSql = getEntityByNameSql(tableName, PgEntityType.Table);
        // Column names are unique only within a table, so the match is also limited by attrelid to
        // the OID of the owning table. For example, users.email looks up attname email in the
        // table named users.
        return String.format(sqlFormat + " AND attrelid = (%s)", entitySql, nameColumn, columnName, tableSql);
      }

      return String.format(sqlFormat, entitySql, nameColumn, entityName);
    }

    /**
     * Gets the name of the entity.
     *
     * @return Entity name.
     */
    public String getEntityName()
    {
      return _name;
    }

    /**
     * Gets SQL to select all entities of this type.
     *
     * @param nameColumn Name column.
     * @return Select entity SQL, a fully qualified query against the PostgreSQL
     * internal catalog.
     */
    public String getEntitySql(String nameColumn)
    {
      return getEntitySql(this, nameColumn);
    }

    /**
     * Gets SQL to select all entities of this type.
     *
     * @param entityType Entity type.
     * @param nameColumn Name column.
     * @return Select entity SQL, a fully qualified query against the PostgreSQL
     * internal catalog.
     */
    private String getEntitySql(PgEntityType entityType, String nameColumn)
    {
      String catalog = entityType.getEntityCatalog();
      // Some catalogs store multiple entity types, so we return a limited sub-set if necessary
      if (CLASS_CATALOG.equals(catalog))
      {
        String relKind = entityType.getRelKind();
        return String.format(CLASS_CATALOG_SQL_FMT, nameColumn, catalog, relKind);
      }
      return String.format(CATALOG_SQL_FMT, nameColumn, catalog);
    }

    /**
     * Gets the name of the catalog where the entity can be retrieved.
     *
     * @return PostgreSQL internal catalog name.
     */
    public String getEntityCatalog()
    {
      return _catalog;
    }

    /**
     * Gets the name of the column where the entity names are stored.
     *
     * @return Name column.
     */
    public String getNameColumn()
    {
      return _nameColumn;
    }

    /**
     * Gets the PostgreSQL internal entity relkind.
     *
     * @return Entity relkind.
     */
    public String getRelKind()
    {
      return Preconditions.checkNotNull(_relKind, "There is no relkind for entity %s", name());
    }

    /**
     * Whether the named entity requires a cascaded drop to be successfully deleted.
     *
     * @return <code>true</code> if the entity requires a cascaded drop; <code>false</code> otherwise.
     */
    public boolean requiresCascadeDelete()
    {
      return true;
    }
  }

  private static class VerPlusSchema {
    public final String _schema;
    public final Version _version;

    VerPlusSchema(String schema, Version version) {
      _schema = schema;
      _version = version;
    }
  }

}
