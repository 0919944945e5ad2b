package blackboard.db;

import com.google.common.base.Optional;

import java.util.Collection;

import javax.annotation.Nullable;

/** 
 * Represents a database's DML nuances
 */
public interface DbTypeDML
{
  /**
   * Get the default max number of items allowed to be passed to a single IN expression.
   * 
   * @return the maximum number of items allowed in an IN expression
   */
  public int getDefaultInExpressionParameterLimit();

  /**
   * Get the configured max number of items allowed to be passed to a single IN expression.
   * 
   * @return the configured maximum number of items allowed in an IN expression, or the default value if no value is configured
   */
  public int getInExpressionParameterLimit();
  
  /**
   * Get the maximum number of parameters allowed in a statement for this database type.
   * @return the maximum
   */
  public int getMaximumParametersAllowed();
  
  /**
   * @return Whether the database type requires a FROM table_name clause in a select against a pseudocolumn. Mostly used by Oracle in
   *         queries such as SELECT SYSDATE FROM dual;
   */
  public boolean requiresTableNameForPseudocolumnSelect();
  
  /**
   * @return the default table name to use with a FROM clause for a select against a pseudocolumn.
   */
  public String getPseudocolumnSelectTable();
  
  /**
   * @return the like statement for when comparing against unicode data
   */
  public String getUnicodeLikeStatement();
  

  /**
   * @return whether database requires non standard usage of like for lob columns
   */
  public boolean requiresNonStandardLikeForLobColumns();
  
  /**
   * @param columnName the lob column - usually char or text
   * @param value the value to compare against
   * @param wildcardBefore whether there should be a wildcard before value
   * @return returns a like statement against a lob column
   */
  public String getLikeStatementForLobColumn(String columnName, String value, boolean wildcardBefore);
  
  /**
   * For some types of databases like within a in expression with lob columns a value should be in lower case 
   * @param value the value to compare to
   * @return for most database the sample value {@code value} but for others like SQL Server prefix with character to specify its in lower case.
   */
  public String getLikeValueForLobColumn(String value);
  
  /**
   * @param columnName to convert to lower case.
   * @return for most database the same column name but for Oracle converts the column to lower case. Useful when using a LOB in a IN expression.
   */
  public String getColumnInLowerCase(String columnName);
  
  /**
   * @param original the original value to have escaped
   * @return the escaped value
   */
  public String escapeLikeWildcards(String original);

  /**
   * @param original the original value to have escaped
   * @param escapeCharacter the character to escape
   * @return the escaped value
   */
  public String escapeLikeWildcards(String original, char escapeCharacter);
  
  /**
   * @param value the value to add wildcards to
   * @return the original value with wildcards before and after
   */
  public String like(String value);

  /**
   * @param value the value to add wildcards to
   * @param wildcardBefore whether there should be a wildcard before value
   * @param wildcardAfter whether the should be a wildcard after value
   * @param ignoreCase whether the comparison ignores case
   * @return the original value with wildcard at the location specified by parameters
   */
  public String like(String value, boolean wildcardBefore, boolean wildcardAfter, boolean ignoreCase);
  
  /**
   * @param value the value to add wildcards to
   * @param wildcardBefore whether there should be a wildcard before value
   * @param wildcardAfter whether the should be a wildcard after value
   * @param ignoreCase whether the comparison ignores case
   * @param escapeCharacter the character to escape
   * @return the original value with wildcard at the location specified by parameters
   */
  public String like(String value, boolean wildcardBefore, boolean wildcardAfter, boolean ignoreCase, Optional<Character> escapeCharacter);
  
  /**
   * @return Whether the database supports sequences. On some databases, Identity fields are used instead.
   */
  public boolean supportsSequences();
  
  /**
   * Get the snippet representing the NEXTVAL operation on a sequence. This can only be used in SELECT statements. On Oracle, WHERE DUAL is
   * implied.
   * 
   * eg. BBNG_NOTIFICATION.NEXTVAL
   * 
   * @param sequenceName the name of the sequence
   * @return the complete snippet to perform the NEXTVAL operation on a sequence
   * @throws UnsupportedOperationException if sequences are not supported on this database
   */
  public String sequenceNextVal(String sequenceName);

  /**
   * Get the snippet representing the NEXTVAL operation on a sequence. This can only be used in SELECT statements. On Oracle, WHERE DUAL is
   * implied.
   * 
   * eg. BBNG_NOTIFICATION.NEXTVAL
   * 
   * @param sequenceName the name of the sequence
   * @param requireNoDataLoss whether the sequence must not run the risk of skipping values in the case of database failure
   * @return the complete snippet to perform the NEXTVAL operation on a sequence
   * @throws UnsupportedOperationException if sequences are not supported on this database
   */
  public String sequenceNextVal(String sequenceName, boolean requireNoDataLoss);

  /**
   * Get a complete SELECT statement for retrieving the next value in a sequence. On some databases, a SQL SELECT statement is quite involved
   * and depends on other objects (such as tables).
   * 
   * @param sequenceName the name of the sequence
   * @return the complete snippet to perform the NEXTVAL operation on a sequence
   * @throws UnsupportedOperationException if sequences are not supported on this database
   */
  public String selectSequenceNextVal(String sequenceName);

  /**
   * Get a complete SELECT statement for retrieving the next value in a sequence. On some databases, a SQL SELECT statement is quite involved
   * and depends on other objects (such as tables).
   * 
   * @param sequenceName the name of the sequence
   * @param requireNoDataLoss whether the sequence must not run the risk of skipping values in the case of database failure
   * @return the complete snippet to perform the NEXTVAL operation on a sequence
   * @throws UnsupportedOperationException if sequences are not supported on this database
   */
  public String selectSequenceNextVal(String sequenceName, boolean requireNoDataLoss);

  /**
   * Get a complete SELECT statement for retrieving the next value in a sequence. On some databases, a SQL SELECT statement is quite involved
   * and depends on other objects (such as tables). The tableName parameter should be used to indicate the base table of the entity
   * containing the field which uses this sequence.
   * 
   * @param sequenceName the name of the sequence
   * @param requireNoDataLoss whether the sequence must not run the risk of skipping values in the case of database failure
   * @param tableName the base table of the entity containing the field which uses this sequence
   * @return the complete snippet to perform the NEXTVAL operation on a sequence
   * @throws UnsupportedOperationException if sequences are not supported on this database
   */
  public String selectSequenceNextVal(String sequenceName, boolean requireNoDataLoss, Optional<String> tableName);

  /**
   * Builds an insert statement with the specified table, columns and suffix. This is meant to be used only with DbStatement import statements.
   * Format is INSERT INTO tableName (column names...) suffix. The suffix should contain the placeholder value parameters.
   * 
   * @param tableName the name of table
   * @param columnNames the collection of column names for the statement
   * @param suffix the string to append after the table name and column names
   * @return the insert statement
   */
  public String insert(String tableName, Collection<String> columnNames, String suffix);

  /**
   * Builds an insert statement with the specified table and list of column names with all fields being set using the parameter marker
   * ('?'). This is meant to be used only with DbStatement import statements. Examples are as follows:
   * <p>
   * The collection of columnNames contains:
   * 
   * <pre>
   * {@code ["id", "first_name", "last_name"]}
   * </pre>
   * 
   * and the tableName is set to "TABLE_NAME". The output will be:
   * 
   * <pre>
   * INSERT INTO TABLE_NAME (id, first_name, last_name) VALUES (?, ?, ?)
   * </pre>
   * 
   * @param tableName the name of table
   * @param columnNames the collection of column names for the statement
   * @return the insert statement using a varargs properties var
   */
  public String insert(String tableName, Collection<String> columnNames);

  /**
   * Builds an insert statement with the specified table name, column names, and list of literal or placeholder values. This is meant to be
   * used only with DbStatement import statements. Examples are as follows:
   * <p>
   * The collection of columnNames contains:
   * 
   * <pre>
   * {@code ["id", "first_name"]}
   * </pre>
   * 
   * The collection of values contains:
   * 
   * <pre>
   * {@code ["?", "?"]}
   * </pre>
   * 
   * and the tableName is set to "TABLE_NAME". An example use is as follows:
   * 
   * <pre>
   * {@code
   * Set<String> columns = new HashSet<>();
   * columns.add("id");
   * columns.add("first_name");
   * Set<Object> values = new HashSet<>();
   * values.add("?");
   * values.add("?");
   * String insert(String tableName, columns, values);
   * }
   * </pre>
   * 
   * The output will be:
   * 
   * <pre>{@code INSERT INTO TABLE_NAME (id, first_name) VALUES (?, ?)}</pre>
   * 
   * @param tableName the name of table
   * @param columnNames the collection of column names for the statement
   * @param values the collection of values consisting of literal values or placeholders ('?') to set
   * @return the insert statement using a varargs properties var
   */
  public String insert(String tableName, Collection<String> columnNames, Collection<Object> values);
  
  /**
   * Builds an insert statement with the specified table name, column names, and list of literal or placeholder values. This is meant to be
   * used only with DbStatement import statements. Examples are as follows:
   * <p>
   * The collection of columnNames contains:
   * 
   * <pre>
   * {@code ["id", "first_name"]}
   * </pre>
   * 
   * The collection of values contains:
   * 
   * <pre>{@code ["?", "?"]}</pre>
   * 
   * and the tableName is set to "TABLE_NAME". An example use is as follows:
   * 
   * <pre>
   * {@code
   * Set<String> columns = new HashSet<>();
   * columns.add("id");
   * columns.add("first_name");
   * Set<Object> values = new HashSet<>();
   * values.add("?");
   * values.add("?");
   * String insert(String tableName, columns, values, allowNulls, useDefaults);
   * }
   * </pre>
   * 
   * The output will be for Oracle:
   * 
   * <pre>
   * {@code INSERT INTO TABLE_NAME (id, first_name) VALUES (?, ?)}
   * </pre>
   * 
   * <p>The output will be for SQL Server:
   * 
   * <pre>
   * {@code INSERT INTO TABLE_NAME(id, first_name) VALUES(?, ?)}
   * </pre>
   * 
   * @param tableName the name of table being inserted into
   * @param columnNames the collection of column names for the statement
   * @param values the collection of values consisting of literal values or placeholders ('?') to set
   * @param allowNulls allow a null value to be placed in the insert statement
   * @param useDefaults if the value is null, replace with default values
   * @return the insert statement using a varargs properties var
   */
  public String insert(String tableName, Collection<String> columnNames, Collection<Object> values, boolean allowNulls, boolean useDefaults);

  
  /**
   * @return Whether the database type supports Common Table Expressions (recursive or not)
   */
  public boolean supportsRecursiveCTE();
  
  /**
   * @return The snippet used to open a Common Table Expression (eg. WITH or WITH RECURSIVE)
   */
  public String getRecursiveCTEWithStatement();
  
  /**
   * @return The snippet used to open a non-recursive Common Table Expression (eg. WITH or WITH $alias)
   */
  public String getCTEWithStatement();

  /**
   * @return The snippet used to materialize a Common Table Expression.
   */
  public String getCTEWithStatementMaterializeHint();

  /**
   * @return {@code true} if the underlying database sorts nulls last otherwise {@code false}.
   */
  public boolean sortsNullsLast();
  
  /**
   * @return The snippet used to specify that NULL values should be sorted first
   */
  public String getNullsFirstStatement();
  
  /**
   * Return a SQL statement to specify the order by for the given column name. Example: "COLUMN_NAME ASC" if the nullsFirst parameter is
   * null, otherwise "COLUMN_NAME ASC NULLS FIRST (or LAST)".
   * 
   * @param columnName the name of the column
   * @param ascending true if we are ordering ascending and false for descending
   * @param nullsFirst the value of the nullsFirst parameter. If null then leave out the NULLS FIRST or NULLS LAST keyword.
   * @return the complete ORDER BY statement for the column and sorting parameters specified
   */
  public String getOrderByForColumnStatement(String columnName, boolean ascending, @Nullable Boolean nullsFirst);

  /**
   * @return {@code true} if the underlying database requires getGeneratedKeyManually() be called <b>before</b> the insert
   */
  public boolean requiresGetGeneratedKeyManually();
  
  /**
   * @return the statement to use before calling an insert to get the next identity column value. This is necessary because some jdbc
   *         drivers do not properly implement the get generated keys operation, so it must be manually called before the insert
   */
  public String getGeneratedKeyManually();

  
  /**
   * Returns a query that can be used to get the current database schema.
   * 
   * @param quoted - indicates whether schema name is inserted between quotes, delimiter is hence always a comma 
   * @return a query that can be run to get the schema name.
   */
  public String getSchemaPathSql(boolean quoted);
  
  /**
   * Returns a prefix string used for calls to get the schema path. 
   * @return a string to use as a prefix to calls to use to get the database schema
   */
  public String getSchemaPathSqlPrefix();

  /**
   * Return a SQL snippet that will set the current schema path. 
   * @param quoted use double quotes for schema name
   * @return schema path set statement.
   */
  public String getSchemaPathOption(boolean quoted);


  /**
   * Return SQL needed to update statistics for the given table.
   * @param tableName - The table for which statistics need to be updated.
   * @return SQL to run to update statistics on a table. Will be specific to the database.
   */
  public String getUpdateStatisticsSql(String tableName);

}
