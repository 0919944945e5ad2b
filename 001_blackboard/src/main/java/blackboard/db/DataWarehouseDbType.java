/*
 * Wraps the database type used for ordinary tables and answers DbType, DbTypeDML and
 * DbTypeProperties queries for a data warehouse connection reached through the snowflake JDBC
 * driver. DataStoreDescriptor.getDbType builds one when a store's app version type is
 * "datawarehouse", passing the admin instance's type, which stays reachable through
 * getUnderlyingDbType. Only a handful of members return values: the type and driver names, a few
 * capability flags, the JDBC URL, the validation query and the schema-path and statistics answers;
 * every other member throws UnsupportedOperationException. The only state is the wrapped type,
 * fixed at construction.
 */
package blackboard.db;

import blackboard.db.schema.DbSchema;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.Collection;
import java.util.Properties;

/**
 * This is a wrapper around the warehouse DbType that includes information about the underlying
 * DbType.
 */
public class DataWarehouseDbType implements DbType, DbTypeDML, DbTypeProperties
{
  /**
   * The Db Type that is used for non-dw tables
   */
  private final DbType _nonDwDbType;

  /**
   * Construct a Warehouse dbtype for the given non-dw dbType
   * @param nonDwDbType the Db Type used for non-dw tables
   */
  public DataWarehouseDbType(DbType nonDwDbType)
  {
    // Stored as given with no null check; getUnderlyingDbType returns this same reference.
    _nonDwDbType = nonDwDbType;
  }

  @Override
  public String getTypeName()
  {
    // This literal matches DATABASE_TYPE, which forms the scheme of the URLs built below, so the
    // reported type name and the URL scheme agree only while both are kept equal.
    return "snowflake";
  }

  @Override
  public DbTypeProperties getProperties()
  {
    // The class implements DbTypeProperties itself, so the properties view is this same object;
    // getDML works the same way for DbTypeDML.
    return this;
  }

  @Override
  public DbTypeDML getDML()
  {
    return this;
  }

  @Override
  public DbTypeStatements getStatements()
  {
    // This and each other member that throws UnsupportedOperationException fail as soon as they
    // are called, so callers working with a warehouse type must limit themselves to the members
    // that return values.
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public DbTypeFunctions getFunctions()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public DbTypeLimit getLimit()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public DbTypeSQLExceptions getSQLExceptions()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getCodeSchemaName()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean requiresIdentityInsert(String columnName)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getDriverClassName()
  {
    // Fully qualified driver class name, returned as a fixed string.
    return "com.snowflake.client.jdbc.SnowflakeDriver";
  }

  @Override
  public boolean usesAutoIncrementPrimaryKeys()
  {
    return true;
  }

  @Override
  public boolean isCaseSensitive()
  {
    return true;
  }

  @Override
  public boolean usesDeadRowVersions()
  {
    return false;
  }

  @Override
  public String getCaseSensitiveCollation()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean zeroLengthVarcharEquivalentToNull()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean supportsNonBlockingTransactionIsolation()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getNonBlockingTransactionSetStatement()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public Class<? extends DbSchema> getSchemaClass()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getJdbcUrl(DbConnectionSettings connectionSettings)
  {
    // The cast means callers must pass DataWarehouseConnectionSettings; any other
    // DbConnectionSettings subtype fails here with ClassCastException before any property is read.
    DbConnectionSettings.DataWarehouseConnectionSettings settings = (DbConnectionSettings.DataWarehouseConnectionSettings)connectionSettings;
    // Account and domain come from the global configuration properties, while user, database and
    // schema come from the passed settings.
    Properties props = ConfigurationServiceFactory.getInstance().getBbProperties();

    // Prefer the DDL account, falling back to the regular warehouse account
    String dwDbAccount = props.getProperty("bbconfig.database.dw.ddl.account");

    // When the DDL account property is empty by StringUtil.isEmpty, the plain warehouse account
    // property is used instead; if that is absent too, getProperty yields null and the split in
    // the static overload throws NullPointerException.
    if (StringUtil.isEmpty(dwDbAccount))
    {
      dwDbAccount = props.getProperty("bbconfig.database.dw.account");
    }

    String dwDbDomain = props.getProperty("bbconfig.database.dw.domain");
    // Delegates to the static overload, which does all of the string assembly.
    return getJdbcUrl(dwDbAccount, dwDbDomain, settings.getUserName(), settings.getDatabaseName(), settings.getSchemaName());
  }

  @Override
  public boolean isValidColumnName(String columnName)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean allowNextSeqInReadOnlyTransaction()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean supportsCrossDatabaseAccess()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getValidationQuery()
  {
    // Sets the user's timezone to this host's default timezone
    String timeZoneId = Calendar.getInstance().getTimeZone().getID();
    // Built by concatenating the host JVM's default time zone ID into the statement, so with a
    // default zone of "UTC" the query is ALTER USER SET TIMEZONE = 'UTC'; the value therefore
    // follows whichever host runs it.
    return "ALTER USER SET TIMEZONE = '" + timeZoneId + "'";
  }

  @Override
  public boolean supportsReleaseSavepoint()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public int getInExpressionParameterLimit()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public int getDefaultInExpressionParameterLimit()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public int getMaximumParametersAllowed()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean requiresTableNameForPseudocolumnSelect()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getPseudocolumnSelectTable()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getUnicodeLikeStatement()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean requiresNonStandardLikeForLobColumns()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getLikeStatementForLobColumn(String value, String columnName, boolean requiresLowerCase)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getLikeValueForLobColumn(String value)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getColumnInLowerCase(String columnName)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String escapeLikeWildcards(String value)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String escapeLikeWildcards(String value, char escapeCharacter)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String like(String columnName)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String like(String columnName, boolean requiresLowerCase, boolean useUnicodeLike, boolean includeEscape)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String like(String columnName, boolean requiresLowerCase, boolean useUnicodeLike, boolean includeEscape,
                      Optional<Character> escapeCharacter)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean supportsSequences()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String sequenceNextVal(String sequenceName)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String sequenceNextVal(String sequenceName, boolean includeSuffix)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String selectSequenceNextVal(String sequenceName)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String selectSequenceNextVal(String sequenceName, boolean includeSuffix)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String selectSequenceNextVal(String sequenceName, boolean includeSuffix, Optional<String> alias)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, String selectStatement)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, Collection<Object> values)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String insert(String tableName, Collection<String> fieldNames, Collection<Object> values,
                        boolean includePrimaryKey, boolean includeSequenceSuffix)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean supportsRecursiveCTE()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getRecursiveCTEWithStatement()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getCTEWithStatement()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean sortsNullsLast()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getNullsFirstStatement()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getOrderByForColumnStatement(String column, boolean isAscending, Boolean nullsLast)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public boolean requiresGetGeneratedKeyManually()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getGeneratedKeyManually()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getSchemaPathSql(boolean codeFirst)
  {
    // no schema path is set for the warehouse
    return null;
  }

  @Override
  public String getSchemaPathSqlPrefix()
  {
    // no schema path is set for the warehouse
    return null;
  }

  @Override
  public String getSchemaPathOption(boolean codeFirst)
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public DbType getUnderlyingDbType()
  {
    // Returns the type passed to the constructor, letting callers reach SQL features this wrapper
    // throws on.
    return _nonDwDbType;
  }

  /**
   * A null dataType yields true, since "image".equals(null) is false; only the exact lowercase
   * string "image" is rejected, so "IMAGE" counts as supported.
   */
  @Override
  public boolean isSupportedColumnType(String dataType)
  {
    // image columns are not supported
    return (!"image".equals(dataType));
  }

  @Override
  public String getCTEWithStatementMaterializeHint()
  {
    throw new UnsupportedOperationException("Not implemented");
  }

  @Override
  public String getUpdateStatisticsSql(String tableName)
  {
    // nothing to run for the warehouse
    Preconditions.checkNotNull(tableName);
    // The null check runs first, so a null table name throws NullPointerException, while any
    // non-null name gets an empty statement to run.
    return "";
  }

  @Override
  public boolean jdbcDriverSupportsConnectionIsValid()
  {
    // Fixed false for this type, independent of any connection.
    return false;
  }

  /**
   * Scheme segment placed after "jdbc:" in every URL built by the static getJdbcUrl.
   */
  private final static String DATABASE_TYPE = "snowflake";

  /**
   * Public and static so a URL can be built from explicit values without configuration lookup or a
   * settings object; no argument is checked, so a null account throws NullPointerException and
   * other nulls are concatenated as the text "null".
   */
  public final static String getJdbcUrl(String dwDbAccount, String dwDbDomain, String dwDbUser, String dwDbName, String dwSchemaName)
  {
    // the account name is the part of the account before the first dot
    String dwDbAccountName = dwDbAccount.split("\\.")[0];
    return "jdbc:" + DATABASE_TYPE + "://" + dwDbAccount + "." + dwDbDomain + "/?account=" + dwDbAccountName + "&user=" + dwDbUser + "&db=" + dwDbName + "&schema=" + dwSchemaName;
  }

}
