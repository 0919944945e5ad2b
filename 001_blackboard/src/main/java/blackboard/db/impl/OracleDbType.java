/*
 * Supplies Oracle's versions of the settings and SQL fragments that AbstractDbType leaves to each
 * database: the driver class and JDBC URL, rules on case, empty strings and savepoints, and
 * builders for dates, sequences, statistics and row limits. The builders splice their string
 * arguments into SQL text mostly as given. buildLimitSql writes two placeholders that bindLimit
 * then fills in the same order.
 */
package blackboard.db.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.MaxResultLimitedSql;
import blackboard.db.schema.DbSchema;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The Oracle database type (type name "oracle"). No Oracle server runs here; the type keeps the
 * Oracle paths of the code complete.
 */
public class OracleDbType extends AbstractDbType
{
  public static final String TYPE_NAME = "oracle";

  public OracleDbType()
  {
    super( TYPE_NAME );
  }

  @Override
  public String getCodeSchemaName()
  {
    return null;
  }

  @Override
  public String getDriverClassName()
  {
    return "oracle.jdbc.OracleDriver";
  }

  @Override
  public boolean usesAutoIncrementPrimaryKeys()
  {
    return false;
  }

  @Override
  public boolean isCaseSensitive()
  {
    return false;
  }

  @Override
  public String getCaseSensitiveCollation()
  {
    return "BINARY";
  }

  @Override
  public boolean zeroLengthVarcharEquivalentToNull()
  {
    // Oracle stores an empty VARCHAR2 as NULL, so an empty string written here reads back as NULL.
    return true;
  }

  @Override
  public boolean supportsNonBlockingTransactionIsolation()
  {
    return true;
  }

  @Override
  public String getNonBlockingTransactionSetStatement()
  {
    return "ALTER SESSION SET ISOLATION_LEVEL = READ COMMITTED";
  }

  @Override
  public Class<? extends DbSchema> getSchemaClass()
  {
    throw new UnsupportedOperationException( "This build has no schema implementation for Oracle" );
  }

  @Override
  public String getJdbcUrl( DbConnectionSettings settings )
  {
    // settings must be OracleConnectionSettings; any other kind fails here with a
    // ClassCastException.
    DbConnectionSettings.OracleConnectionSettings s = (DbConnectionSettings.OracleConnectionSettings) settings;
    // A TNS name is used only with a driver type other than the thin one; for driver type oci and
    // TNS name PROD the URL is jdbc:oracle:oci:@PROD.
    if ( !DbConnectionSettings.OracleConnectionSettings.THIN_DRIVER.equals( s.getDriverType() ) && !s.getTnsName().isEmpty() )
    {
      return "jdbc:oracle:" + s.getDriverType() + ":@" + s.getTnsName();
    }
    // A SID follows the port after a colon and a service name after a slash, so host db1, port
    // 1521 and SID ORCL end the URL with @db1:1521:ORCL.
    String separator = DbConnectionSettings.OracleConnectionSettings.NAMETYPE_SID.equals( s.getInstanceNameType() ) ? ":" : "/";
    return "jdbc:oracle:" + s.getDriverType() + ":@" + s.getHostname() + ":" + s.getPort() + separator + s.getInstanceName();
  }

  @Override
  public String getValidationQuery()
  {
    return "SELECT 1 FROM dual";
  }

  @Override
  public boolean supportsReleaseSavepoint()
  {
    return false;
  }

  @Override
  public int getDefaultInExpressionParameterLimit()
  {
    return 1000;
  }

  @Override
  public int getMaximumParametersAllowed()
  {
    return 65535;
  }

  @Override
  public boolean requiresTableNameForPseudocolumnSelect()
  {
    return true;
  }

  @Override
  public String getPseudocolumnSelectTable()
  {
    return "dual";
  }

  @Override
  public boolean requiresNonStandardLikeForLobColumns()
  {
    return true;
  }

  @Override
  public String getColumnInLowerCase( String columnName )
  {
    return "lower(" + columnName + ")";
  }

  @Override
  public String sequenceNextVal( String sequenceName, boolean requireNoDataLoss )
  {
    return toSequenceName( sequenceName ) + ".nextval";
  }

  @Override
  public String getSchemaPathSql( boolean quoted )
  {
    return null;
  }

  @Override
  public String getSchemaPathSqlPrefix()
  {
    return "ALTER SESSION SET CURRENT_SCHEMA";
  }

  @Override
  public String getUpdateStatisticsSql( String tableName )
  {
    // Oracle keeps unquoted table names in upper case and the name is passed as a string literal,
    // so it is upper-cased to match.
    return "BEGIN DBMS_STATS.GATHER_TABLE_STATS(USER, '" + tableName.toUpperCase() + "'); END;";
  }

  @Override
  public String now()
  {
    return "SYSDATE";
  }

  @Override
  public String timestampOlderThanNMinutes( String timestampColumn )
  {
    // Date arithmetic on SYSDATE counts in days, so the bound minute count is divided by 1440
    // minutes per day: 30 becomes about 0.0208 days.
    return timestampColumn + " < SYSDATE - (? / 1440)";
  }

  @Override
  public String timestampNotOlderThanNDays( String now, String daysColumn, String timestampColumn )
  {
    return timestampColumn + " > " + now + " - " + daysColumn;
  }

  @Override
  public String bitAnd( String left, String right )
  {
    return "BITAND(" + left + ", " + right + ")";
  }

  @Override
  public blackboard.db.SQLFunction isNull()
  {
    return new TemplateSQLFunction( "isnull", "nvl", ", " );
  }

  @Override
  public String functionAsTable( String functionName, com.google.common.base.Optional<String> alias,
                                 Object... bindArguments )
  {
    // The alias must follow TABLE(...), so the inherited call is built without one and the alias
    // is added after the closing parenthesis.
    String call = "TABLE(" + super.functionAsTable( functionName, com.google.common.base.Optional.<String> absent(),
                                                     bindArguments ) + ")";
    return alias.isPresent() ? call + " " + alias.get() : call;
  }

  @Override
  public MaxResultLimitedSql limitMaximumResults( String sql, int maxResults )
  {
    // ROWNUM is given out before ORDER BY runs, so the query is wrapped and the bound is applied
    // to its ordered rows; the placeholder comes after all of the query's own.
    return new MaxResultLimitedSql( "SELECT * FROM (" + sql + ") WHERE ROWNUM <= ?", false );
  }

  @Override
  protected String buildLimitSql( String sql )
  {
    // The inner level keeps rows up to offset plus limit and numbers them as bb_rn; the outer
    // level drops the first offset rows.
    return "SELECT * FROM (SELECT q.*, ROWNUM bb_rn FROM (" + sql + ") q WHERE ROWNUM <= ?) WHERE bb_rn > ?";
  }

  @Override
  protected void bindLimit( PreparedStatement stmt, int index, int offset, int limit ) throws SQLException
  {
    // Placeholders are bound in text order: offset 20 and limit 10 bind 30 to the ROWNUM bound and
    // 20 to bb_rn, giving rows 21 to 30.
    stmt.setInt( index, offset + limit );
    stmt.setInt( index + 1, offset );
  }

  @Override
  public boolean isDeadlock( SQLException e )
  {
    // ORA-00060: deadlock detected while waiting for resource
    return e != null && e.getErrorCode() == 60;
  }
}
