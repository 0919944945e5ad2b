/*
 * Answers every DatabaseMetaData question without touching a database. Every boolean query except
 * isWrapperFor returns false, every int returns 0, and every String returns an empty string rather
 * than null. Every lookup that would return a ResultSet, and also getConnection and
 * getRowIdLifetime, throws whatever the inherited unsupportedOperation builds. The class declares
 * no fields, so each answer is fixed and the same on every call, and only the two Wrapper methods
 * look at their argument.
 */
package blackboard.persist.impl;

import java.sql.SQLException;

/**
 * Database metadata that describes nothing: no features are reported as supported, limits are 0
 * and names are empty. Handed out by connections that do not reach a database, such as the one
 * that captures the statements of queries for their keys.
 */
public class EmptyDatabaseMetaData extends AbstractPartialJDBCImplementation implements java.sql.DatabaseMetaData
{
  /**
   * Passes this object and the requested interface to the inherited unwrapSelf, so the result, or
   * the exception for an interface this class does not implement, is decided there and not here.
   */
  @Override
  public <T> T unwrap( final Class<T> iface ) throws SQLException
  {
    return unwrapSelf( this, iface );
  }

  /**
   * Decided by the runtime class alone: java.sql.DatabaseMetaData, java.sql.Wrapper, this class,
   * its superclass and Object give true, and any other type gives false. A null iface makes
   * isInstance throw NullPointerException. Unlike unwrap, this method declares no SQLException.
   */
  @Override
  public boolean isWrapperFor( final Class<?> iface )
  {
    return iface.isInstance( this );
  }

  /**
   * With this false and getProcedures and getTables throwing below, a caller can neither assume
   * that every procedure or table is usable nor list them to check one by one.
   */
  @Override
  public boolean allProceduresAreCallable() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean allTablesAreSelectable() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Nothing is said to close on a failed auto-commit, which fits the fact that this class never
   * produces a result set: each ResultSet lookup throws instead.
   */
  @Override
  public boolean autoCommitFailureClosesAllResultSets() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Both DDL-in-transaction answers are false, as are
   * supportsDataDefinitionAndDataManipulationTransactions and
   * supportsDataManipulationTransactionsOnly further down, so no rule about mixing schema changes
   * with transactions is reported.
   */
  @Override
  public boolean dataDefinitionCausesTransactionCommit() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean dataDefinitionIgnoredInTransactions() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * p0 is never read, so TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE, TYPE_SCROLL_SENSITIVE and any
   * other int all get false; insertsAreDetected and updatesAreDetected below behave the same way.
   */
  @Override
  public boolean deletesAreDetected(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean doesMaxRowSizeIncludeBlobs() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * This answer and supportsGetGeneratedKeys below are both false, so a caller that asks before
   * requesting generated keys sees neither the feature nor a guarantee that keys come back.
   */
  @Override
  public boolean generatedKeyAlwaysReturned() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * This is the first of the ResultSet lookups. None of them reads its arguments, so null
   * patterns, empty patterns and real names all reach the same throw, and no empty ResultSet is
   * ever returned in its place.
   */
  @Override
  public java.sql.ResultSet getAttributes(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final java.lang.String p3) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getBestRowIdentifier(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final int p3, final boolean p4) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * The String answers are empty rather than null, so a caller can call length() on them or
   * concatenate them without a null check.
   */
  @Override
  public java.lang.String getCatalogSeparator() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.lang.String getCatalogTerm() throws java.sql.SQLException
  {
    return "";
  }

  /**
   * getCatalogs throws like the other lookups, so a caller that enumerates catalogs gets an
   * exception, not zero rows.
   */
  @Override
  public java.sql.ResultSet getCatalogs() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getClientInfoProperties() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getColumnPrivileges(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final java.lang.String p3) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * getColumns is the standard JDBC way to learn a table's shape; here it throws, so no column
   * names, types or sizes can be read from this object.
   */
  @Override
  public java.sql.ResultSet getColumns(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final java.lang.String p3) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * No connection is given back: code that reaches a Connection through its metadata object fails
   * here instead of receiving null.
   */
  @Override
  public java.sql.Connection getConnection() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getCrossReference(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final java.lang.String p3, final java.lang.String p4, final java.lang.String p5) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Both database version numbers are 0, so a test such as getDatabaseMajorVersion() >= 12
   * evaluates to false and any version-gated branch behind it is skipped.
   */
  @Override
  public int getDatabaseMajorVersion() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getDatabaseMinorVersion() throws java.sql.SQLException
  {
    return 0;
  }

  /**
   * Product name and version carry no text, so a check that matches the product name against a
   * known database finds no match.
   */
  @Override
  public java.lang.String getDatabaseProductName() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.lang.String getDatabaseProductVersion() throws java.sql.SQLException
  {
    return "";
  }

  /**
   * 0 equals Connection.TRANSACTION_NONE, which agrees with supportsTransactions answering false
   * below.
   */
  @Override
  public int getDefaultTransactionIsolation() throws java.sql.SQLException
  {
    return 0;
  }

  /**
   * The driver version getters are declared without SQLException, as in the interface, and report
   * 0 just as the database versions above do.
   */
  @Override
  public int getDriverMajorVersion()
  {
    return 0;
  }

  @Override
  public int getDriverMinorVersion()
  {
    return 0;
  }

  @Override
  public java.lang.String getDriverName() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.lang.String getDriverVersion() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.sql.ResultSet getExportedKeys(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * getExtraNameCharacters and getIdentifierQuoteString below supply no characters, so nothing
   * here tells a caller how to quote identifiers or which extra characters they may contain.
   */
  @Override
  public java.lang.String getExtraNameCharacters() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.sql.ResultSet getFunctionColumns(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final java.lang.String p3) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getFunctions(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.lang.String getIdentifierQuoteString() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.sql.ResultSet getImportedKeys(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getIndexInfo(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final boolean p3, final boolean p4) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * JDBC version 0 is below every real JDBC release, so a guard such as getJDBCMajorVersion() >= 4
   * placed before newer API calls evaluates to false.
   */
  @Override
  public int getJDBCMajorVersion() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getJDBCMinorVersion() throws java.sql.SQLException
  {
    return 0;
  }

  /**
   * Every getMax method returns 0, which the JDBC contract reads as no limit or an unknown limit.
   * A caller that enforces a maximum only when it is above 0 therefore checks nothing; for
   * example, a 200-character literal passes getMaxCharLiteralLength.
   */
  @Override
  public int getMaxBinaryLiteralLength() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxCatalogNameLength() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxCharLiteralLength() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxColumnNameLength() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxColumnsInGroupBy() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxColumnsInIndex() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxColumnsInOrderBy() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxColumnsInSelect() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxColumnsInTable() throws java.sql.SQLException
  {
    return 0;
  }

  /**
   * 0 connections follows the same contract: unlimited or unknown, not that no connection is
   * allowed.
   */
  @Override
  public int getMaxConnections() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxCursorNameLength() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxIndexLength() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxProcedureNameLength() throws java.sql.SQLException
  {
    return 0;
  }

  /**
   * getMaxRowSize of 0, together with doesMaxRowSizeIncludeBlobs being false above, means that
   * neither a row limit nor how BLOBs count toward one is reported.
   */
  @Override
  public int getMaxRowSize() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxSchemaNameLength() throws java.sql.SQLException
  {
    return 0;
  }

  /**
   * getMaxStatementLength and getMaxStatements are both 0, so a caller that sizes SQL text or
   * counts open statements against these numbers finds no bound to check against.
   */
  @Override
  public int getMaxStatementLength() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxStatements() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxTableNameLength() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxTablesInSelect() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public int getMaxUserNameLength() throws java.sql.SQLException
  {
    return 0;
  }

  /**
   * The four function lists (numeric, string, system and time/date) are all empty, so no JDBC
   * escape function is advertised as available.
   */
  @Override
  public java.lang.String getNumericFunctions() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.sql.ResultSet getPrimaryKeys(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getProcedureColumns(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final java.lang.String p3) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.lang.String getProcedureTerm() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.sql.ResultSet getProcedures(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getPseudoColumns(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final java.lang.String p3) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getResultSetHoldability() throws java.sql.SQLException
  {
    return 0;
  }

  /**
   * getRowIdLifetime returns an enum rather than a ResultSet but still throws, so the RowId
   * question cannot be answered at all.
   */
  @Override
  public java.sql.RowIdLifetime getRowIdLifetime() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * No extra SQL keywords are listed, so a caller that builds a reserved-word list from this
   * answer gets only the words it already knows.
   */
  @Override
  public java.lang.String getSQLKeywords() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public int getSQLStateType() throws java.sql.SQLException
  {
    return 0;
  }

  @Override
  public java.lang.String getSchemaTerm() throws java.sql.SQLException
  {
    return "";
  }

  /**
   * Both getSchemas overloads throw, whether or not catalog and schema patterns are given.
   */
  @Override
  public java.sql.ResultSet getSchemas() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getSchemas(final java.lang.String p0, final java.lang.String p1) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.lang.String getSearchStringEscape() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.lang.String getStringFunctions() throws java.sql.SQLException
  {
    return "";
  }

  /**
   * The type-hierarchy lookups (getSuperTables, getSuperTypes) and getUDTs throw as well, so no
   * user-defined type information is exposed.
   */
  @Override
  public java.sql.ResultSet getSuperTables(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getSuperTypes(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.lang.String getSystemFunctions() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.sql.ResultSet getTablePrivileges(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * getTableTypes and getTables both throw, so not even the names of table types such as TABLE or
   * VIEW are available.
   */
  @Override
  public java.sql.ResultSet getTableTypes() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getTables(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final java.lang.String[] p3) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.lang.String getTimeDateFunctions() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.sql.ResultSet getTypeInfo() throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public java.sql.ResultSet getUDTs(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2, final int[] p3) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * URL and user name are empty, which is all a caller gets if it logs the connection's identity
   * from its metadata.
   */
  @Override
  public java.lang.String getURL() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.lang.String getUserName() throws java.sql.SQLException
  {
    return "";
  }

  @Override
  public java.sql.ResultSet getVersionColumns(final java.lang.String p0, final java.lang.String p1, final java.lang.String p2) throws java.sql.SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean insertsAreDetected(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean isCatalogAtStart() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * The database is reported as not read-only, so a caller that checks this before writing does
   * not stop, even though this class reaches no database.
   */
  @Override
  public boolean isReadOnly() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean locatorsUpdateCopy() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Because nullPlusNonNullIsNull is false, a caller cannot rely on this metadata to tell it that
   * NULL + 1 yields NULL.
   */
  @Override
  public boolean nullPlusNonNullIsNull() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * None of the four NULL sort orders is reported true, so a caller choosing among at end, at
   * start, high and low finds no case that applies and must fall back on its own default.
   */
  @Override
  public boolean nullsAreSortedAtEnd() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean nullsAreSortedAtStart() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean nullsAreSortedHigh() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean nullsAreSortedLow() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * The six own/others visibility methods also ignore p0 and report changes as invisible for every
   * result set type.
   */
  @Override
  public boolean othersDeletesAreVisible(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean othersInsertsAreVisible(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean othersUpdatesAreVisible(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean ownDeletesAreVisible(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean ownInsertsAreVisible(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean ownUpdatesAreVisible(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  /**
   * All six stores*Identifiers answers are false, so no case rule holds for plain or quoted
   * identifiers; a caller that converts a name such as orders to upper or lower case before a
   * lookup has no case to pick.
   */
  @Override
  public boolean storesLowerCaseIdentifiers() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean storesLowerCaseQuotedIdentifiers() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean storesMixedCaseIdentifiers() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean storesMixedCaseQuotedIdentifiers() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean storesUpperCaseIdentifiers() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean storesUpperCaseQuotedIdentifiers() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * No grammar level is claimed: entry, intermediate and full ANSI-92 here, and minimum, core and
   * extended SQL grammar further down, all answer false.
   */
  @Override
  public boolean supportsANSI92EntryLevelSQL() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsANSI92FullSQL() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsANSI92IntermediateSQL() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsAlterTableWithAddColumn() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsAlterTableWithDropColumn() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Batch updates are reported unsupported, so a caller that checks this before calling addBatch
   * takes its one-statement-at-a-time path.
   */
  @Override
  public boolean supportsBatchUpdates() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsCatalogsInDataManipulation() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsCatalogsInIndexDefinitions() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsCatalogsInPrivilegeDefinitions() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsCatalogsInProcedureCalls() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsCatalogsInTableDefinitions() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsColumnAliasing() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Both supportsConvert overloads answer false. The two-argument form ignores the java.sql.Types
   * codes, so INTEGER to VARCHAR, for example, is refused just like any other pair.
   */
  @Override
  public boolean supportsConvert() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsConvert(final int p0, final int p1) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsCoreSQLGrammar() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsCorrelatedSubqueries() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsDataManipulationTransactionsOnly() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsDifferentTableCorrelationNames() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsExpressionsInOrderBy() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsExtendedSQLGrammar() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * All three outer-join answers (full, limited and plain supportsOuterJoins) are false, so no
   * kind of outer join is advertised.
   */
  @Override
  public boolean supportsFullOuterJoins() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsGetGeneratedKeys() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * GROUP BY is reported unsupported in all three forms: plain, beyond the select list, and
   * unrelated.
   */
  @Override
  public boolean supportsGroupBy() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsGroupByBeyondSelect() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsGroupByUnrelated() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsIntegrityEnhancementFacility() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsLikeEscapeClause() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsLimitedOuterJoins() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsMinimumSQLGrammar() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsMixedCaseIdentifiers() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsMixedCaseQuotedIdentifiers() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsMultipleOpenResults() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsMultipleResultSets() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsMultipleTransactions() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsNamedParameters() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsNonNullableColumns() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * None of the four open-across-commit/rollback answers is true, so this object gives no
   * assurance that a cursor or statement stays open after either a commit or a rollback.
   */
  @Override
  public boolean supportsOpenCursorsAcrossCommit() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsOpenCursorsAcrossRollback() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsOpenStatementsAcrossCommit() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsOpenStatementsAcrossRollback() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsOrderByUnrelated() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsOuterJoins() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Positioned DELETE and UPDATE through WHERE CURRENT OF are both reported unsupported.
   */
  @Override
  public boolean supportsPositionedDelete() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsPositionedUpdate() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Both ints are ignored, so even the most basic pair, TYPE_FORWARD_ONLY with CONCUR_READ_ONLY,
   * is answered false; supportsResultSetHoldability and supportsResultSetType below likewise
   * reject every value.
   */
  @Override
  public boolean supportsResultSetConcurrency(final int p0, final int p1) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsResultSetHoldability(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsResultSetType(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Savepoints are reported unsupported, in line with the absence of transaction support.
   */
  @Override
  public boolean supportsSavepoints() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * All five schema-usage answers (data manipulation, index, privilege, procedure call and table
   * definitions) are false, like the five catalog-usage answers above, so neither schema-qualified
   * nor catalog-qualified names are advertised anywhere.
   */
  @Override
  public boolean supportsSchemasInDataManipulation() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsSchemasInIndexDefinitions() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsSchemasInPrivilegeDefinitions() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsSchemasInProcedureCalls() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsSchemasInTableDefinitions() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsSelectForUpdate() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsStatementPooling() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Stored procedures, and calling stored functions through call syntax, are both reported
   * unsupported.
   */
  @Override
  public boolean supportsStoredFunctionsUsingCallSyntax() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsStoredProcedures() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Subqueries are reported unsupported in each of the four positions JDBC asks about:
   * comparisons, EXISTS, IN and quantified expressions.
   */
  @Override
  public boolean supportsSubqueriesInComparisons() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsSubqueriesInExists() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsSubqueriesInIns() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsSubqueriesInQuantifieds() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Table correlation names are unsupported, as are different names per table
   * (supportsDifferentTableCorrelationNames) and column aliasing above, so no alias support of any
   * kind is reported.
   */
  @Override
  public boolean supportsTableCorrelationNames() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * p0 is not read, so every isolation level from TRANSACTION_NONE to TRANSACTION_SERIALIZABLE is
   * answered false.
   */
  @Override
  public boolean supportsTransactionIsolationLevel(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  /**
   * No transaction support is claimed, which is the answer the DDL, savepoint and isolation
   * queries above are consistent with.
   */
  @Override
  public boolean supportsTransactions() throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Neither UNION nor UNION ALL is reported as supported.
   */
  @Override
  public boolean supportsUnion() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean supportsUnionAll() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean updatesAreDetected(final int p0) throws java.sql.SQLException
  {
    return false;
  }

  /**
   * Local file storage is reported as unused, both per table and overall.
   */
  @Override
  public boolean usesLocalFilePerTable() throws java.sql.SQLException
  {
    return false;
  }

  @Override
  public boolean usesLocalFiles() throws java.sql.SQLException
  {
    return false;
  }

}
