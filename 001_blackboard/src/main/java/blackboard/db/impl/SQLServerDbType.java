/*
 * Supplies SQL Server's versions of the settings and SQL fragments that AbstractDbType leaves to
 * each database: the driver class and JDBC URL, identity primary keys, Unicode LIKE literals, null
 * ordering, date arithmetic and row limits. The builders splice their arguments into SQL text as
 * given. Row limits take two forms: limitMaximumResults puts TOP (?) inside the SELECT, while
 * buildLimitSql appends OFFSET and FETCH placeholders that bindLimit fills, offset first.
 */
package blackboard.db.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.MaxResultLimitedSql;
import blackboard.db.schema.DbSchema;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The SQL Server database type (type name "mssql"). No SQL Server runs here; the type keeps the
 * SQL Server paths of the code complete.
 */
public class SQLServerDbType extends AbstractDbType
{
  public static final String TYPE_NAME = "mssql";

  public SQLServerDbType()
  {
    super( TYPE_NAME );
  }

  @Override
  public String getCodeSchemaName()
  {
    return null;
  }

  @Override
  public boolean requiresIdentityInsert( String table )
  {
    return true;
  }

  @Override
  public String getDriverClassName()
  {
    return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  }

  @Override
  public boolean usesAutoIncrementPrimaryKeys()
  {
    return true;
  }

  @Override
  public boolean isCaseSensitive()
  {
    return false;
  }

  @Override
  public String getCaseSensitiveCollation()
  {
    return "Latin1_General_CS_AS";
  }

  @Override
  public boolean supportsNonBlockingTransactionIsolation()
  {
    return true;
  }

  @Override
  public String getNonBlockingTransactionSetStatement()
  {
    return "SET TRANSACTION ISOLATION LEVEL SNAPSHOT";
  }

  @Override
  public Class<? extends DbSchema> getSchemaClass()
  {
    throw new UnsupportedOperationException( "This build has no schema implementation for SQL Server" );
  }

  @Override
  public String getJdbcUrl( DbConnectionSettings settings )
  {
    // settings must be SQLServerConnectionSettings; its instance name, and with failover on its
    // failover host, must not be null.
    DbConnectionSettings.SQLServerConnectionSettings s = (DbConnectionSettings.SQLServerConnectionSettings) settings;
    StringBuilder url = new StringBuilder( "jdbc:sqlserver://" ).append( s.getHostname() );
    if ( !s.getInstanceName().isEmpty() )
    {
      url.append( '\\' ).append( s.getInstanceName() );
    }
    url.append( ':' ).append( s.getPort() );
    if ( s.getDatabaseName() != null )
    {
      url.append( ";databaseName=" ).append( s.getDatabaseName() );
    }
    // A failover partner is added only when failover is on and a host is given, and its port only
    // when positive, as in ;failoverPartner=db2:1434.
    if ( s.getFailover() && !s.getFailoverHost().isEmpty() )
    {
      url.append( ";failoverPartner=" ).append( s.getFailoverHost() );
      if ( s.getFailoverPort() > 0 )
      {
        url.append( ':' ).append( s.getFailoverPort() );
      }
    }
    return url.toString();
  }

  @Override
  public String getValidationQuery()
  {
    return "SELECT 1";
  }

  @Override
  public boolean supportsReleaseSavepoint()
  {
    return false;
  }

  @Override
  public boolean supportsCrossDatabaseAccess()
  {
    return true;
  }

  @Override
  public int getDefaultInExpressionParameterLimit()
  {
    // 2000 stays 100 under the 2100-parameter maximum, which leaves room for a statement's other
    // parameters beside an IN list.
    return 2000;
  }

  @Override
  public int getMaximumParametersAllowed()
  {
    return 2100;
  }

  @Override
  public String getUnicodeLikeStatement()
  {
    return " LIKE N";
  }

  @Override
  public String getLikeValueForLobColumn( String value )
  {
    // value is expected as a quoted literal: 'abc' becomes N'abc', an nvarchar literal.
    return "N" + value;
  }

  @Override
  public String sequenceNextVal( String sequenceName, boolean requireNoDataLoss )
  {
    return "NEXT VALUE FOR " + toSequenceName( sequenceName );
  }

  @Override
  public boolean sortsNullsLast()
  {
    return false;
  }

  @Override
  public String getNullsFirstStatement()
  {
    // nulls sort first already
    return "";
  }

  @Override
  public String getOrderByForColumnStatement( String columnName, boolean ascending, Boolean nullsFirst )
  {
    String direction = ascending ? " ASC" : " DESC";
    if ( nullsFirst == null )
    {
      return columnName + direction;
    }
    // With no NULLS FIRST or LAST syntax, a CASE sort key goes first; for nullsFirst false, name
    // ascending gives CASE WHEN name IS NULL THEN 1 ELSE 0 END, name ASC.
    String nullOrder = "CASE WHEN " + columnName + " IS NULL THEN " + ( nullsFirst ? "0" : "1" ) + " ELSE "
                       + ( nullsFirst ? "1" : "0" ) + " END";
    return nullOrder + ", " + columnName + direction;
  }

  @Override
  public String getSchemaPathSql( boolean quoted )
  {
    return null;
  }

  @Override
  public String getSchemaPathSqlPrefix()
  {
    return null;
  }

  @Override
  public String getUpdateStatisticsSql( String tableName )
  {
    return "UPDATE STATISTICS " + tableName;
  }

  @Override
  public String now()
  {
    return "GETDATE()";
  }

  @Override
  public String timestampOlderThanNMinutes( String timestampColumn )
  {
    // The bound minute count is negated inside DATEADD, so 30 selects rows stamped more than 30
    // minutes ago.
    return timestampColumn + " < DATEADD(minute, -?, GETDATE())";
  }

  @Override
  public String timestampNotOlderThanNDays( String now, String daysColumn, String timestampColumn )
  {
    return timestampColumn + " > DATEADD(day, -" + daysColumn + ", " + now + ")";
  }

  @Override
  public boolean requiresResultSetForProcedureOutput()
  {
    return true;
  }

  @Override
  public String bitAnd( String left, String right )
  {
    return "(" + left + " & " + right + ")";
  }

  @Override
  public blackboard.db.SQLFunction isNull()
  {
    return new TemplateSQLFunction( "isnull", "isnull", ", " );
  }

  @Override
  public blackboard.db.SQLFunction getFunction( String name )
  {
    // concat is matched ignoring case and written with the + operator; every other name uses the
    // inherited lookup.
    if ( "concat".equalsIgnoreCase( name ) )
    {
      return new TemplateSQLFunction( "concat", null, " + " );
    }
    return super.getFunction( name );
  }

  @Override
  public MaxResultLimitedSql limitMaximumResults( String sql, int maxResults )
  {
    // sql must start with SELECT; text shorter than six characters after trimming throws
    // StringIndexOutOfBoundsException.
    String trimmed = sql.trim();
    // SELECT [DISTINCT] TOP (?) ...
    String head = trimmed.regionMatches( true, 0, "SELECT DISTINCT", 0, 15 ) ? trimmed.substring( 0, 15 )
                                                                               : trimmed.substring( 0, 6 );
    // TOP (?) goes after SELECT DISTINCT when present and after SELECT otherwise, so the limit
    // placeholder precedes the query's own: select distinct a from t becomes select distinct TOP
    // (?) a from t.
    return new MaxResultLimitedSql( head + " TOP (?)" + trimmed.substring( head.length() ), true );
  }

  @Override
  protected String buildLimitSql( String sql )
  {
    // SQL Server accepts OFFSET and FETCH only after an ORDER BY, so sql must end with one.
    return sql + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
  }

  @Override
  protected void bindLimit( PreparedStatement stmt, int index, int offset, int limit ) throws SQLException
  {
    // Offset is bound first, matching the text: offset 20 and limit 10 skip 20 rows and return the
    // next 10.
    stmt.setInt( index, offset );
    stmt.setInt( index + 1, limit );
  }

  @Override
  public boolean isDeadlock( SQLException e )
  {
    // error 1205: transaction was deadlocked and chosen as the deadlock victim
    return e != null && e.getErrorCode() == 1205;
  }
}
