package blackboard.db;

import blackboard.db.schema.DbSchema;

/**
 * Represents basic database properties
 */
public interface DbTypeProperties
{
  /**
   * The name of the JDBC driver class used for this database type.
   */
  public String getDriverClassName();

  /** @return Whether the database type uses automatically incrementing columns as primary keys. */
  public boolean usesAutoIncrementPrimaryKeys();

  /** @return {@code true} if the database type is case sensitive; {@code false} otherwise such as for Oracle. */
  public boolean isCaseSensitive();

  /** @return whether the underlying database uses dead row versions */
  public boolean usesDeadRowVersions();

  /** @return the collation to use for case sensitive comparisons even when the column is case insensitive. */
  public String getCaseSensitiveCollation();

  /** @return {@code true} if zero length {@link String Strings} are sent as {@code null} to the database */
  public boolean zeroLengthVarcharEquivalentToNull();

  /** @return {@code true} if a non-blocking transaction isolation is supported */
  public boolean supportsNonBlockingTransactionIsolation();

  /**
   * Get the SQL statement to set the session to a non-blocking transaction isolation environment, e.g. <br>
   * "ALTER SESSION SET ISOLATION_LEVEL = READ_COMMITTED" <br>
   * or <br>
   * "SET TRANSACTION ISOLATION LEVEL SNAPSHOT"
   * 
   * @return the statement to set non-blocking transaction isolation. Database must support non-blocking transaction isolation otherwise
   *         blocking locks may occur.
   */
  public String getNonBlockingTransactionSetStatement();

  /** @return the DB schema class */
  public Class<? extends DbSchema> getSchemaClass();

  /**
   * Get the JDBC URL for the database type.
   * 
   * @param settings the settings to use for the connection
   * @return the JDBC URL for the database type
   */
  public String getJdbcUrl(DbConnectionSettings settings);

  /**
   * @return {@code true} if the JDBC driver supports the {@code Connection.isValid(int timeout)} method
   */
  public boolean jdbcDriverSupportsConnectionIsValid();

  /**
   * @param columnName - The name of the column to validate
   * @return whether the specified column name is valid for the database type
   */
  public boolean isValidColumnName(String columnName);
  
  /**
   * @return Whether sequence operations are allowed in a read-only transaction.
   */
  public boolean allowNextSeqInReadOnlyTransaction();

  /**
   * @return Whether across database access is supported by a single JDBC driver/connection.
   */
  public boolean supportsCrossDatabaseAccess();


  /**
   * @return Query used to validate connection
   */
  public String getValidationQuery();
  
  /**
   * @return whether the database is compatible to support the use of {@code SAVEPOINT} release
   */
  public boolean supportsReleaseSavepoint();

  /**
   * @param columnType the column type. Includes length and datatype e.g "VARCHAR(20)", "NUMBER(19)".
   * @return whether the column type is a valid column type for the database
   */
  public boolean isSupportedColumnType(String columnType);

}
