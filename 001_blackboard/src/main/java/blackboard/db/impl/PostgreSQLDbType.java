package blackboard.db.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.impl.PostgreSQLSchema;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The PostgreSQL database type (type name "pgsql").
 * <p>
 * Primary keys are <code>pk1</code> columns of type <code>serial</code>; inserts take the next
 * value of the column's sequence explicitly (see {@link #sequenceNextVal(String, boolean)}) and
 * read it back through the driver's generated keys. The database keeps everything in its default
 * schema, so there is no separate code schema and no schema path is set.
 */
public class PostgreSQLDbType extends AbstractDbType
{
  public static final String TYPE_NAME = "pgsql";

  public PostgreSQLDbType()
  {
    super( TYPE_NAME );
  }

  @Override
  public String getCodeSchemaName()
  {
    return null;
  }

  // ============== properties ===============

  @Override
  public String getDriverClassName()
  {
    return "org.postgresql.Driver";
  }

  @Override
  public boolean usesAutoIncrementPrimaryKeys()
  {
    return false;
  }

  @Override
  public boolean isCaseSensitive()
  {
    return true;
  }

  @Override
  public boolean usesDeadRowVersions()
  {
    return true;
  }

  @Override
  public String getCaseSensitiveCollation()
  {
    return "\"C\"";
  }

  @Override
  public boolean supportsNonBlockingTransactionIsolation()
  {
    // readers never block writers under PostgreSQL's multi-version concurrency control
    return true;
  }

  @Override
  public String getNonBlockingTransactionSetStatement()
  {
    return "SET TRANSACTION ISOLATION LEVEL READ COMMITTED";
  }

  @Override
  public Class<? extends DbSchema> getSchemaClass()
  {
    return PostgreSQLSchema.class;
  }

  @Override
  public String getJdbcUrl( DbConnectionSettings settings )
  {
    String database;
    // Any other settings type is rejected with an IllegalArgumentException that names the
    // settings.
    if ( settings instanceof DbConnectionSettings.PostgreSQLConnectionSettings )
    {
      database = ( (DbConnectionSettings.PostgreSQLConnectionSettings) settings ).getDatabaseName();
    }
    else
    {
      throw new IllegalArgumentException( "PostgreSQL connection settings expected: " + settings );
    }
    String host = settings.getHostname();
    if ( host.indexOf( ':' ) >= 0 && !host.startsWith( "[" ) )
    {
      host = "[" + host + "]"; // IPv6 literal
    }
    return "jdbc:postgresql://" + host + ":" + settings.getPort() + "/" + database;
  }

  @Override
  public String getValidationQuery()
  {
    return "SELECT 1";
  }

  // ============== DML ===============

  @Override
  public int getDefaultInExpressionParameterLimit()
  {
    // an IN list's values are bind parameters, so the wire protocol's limit holds for it too
    return getMaximumParametersAllowed();
  }

  @Override
  public int getMaximumParametersAllowed()
  {
    // the wire protocol counts bind parameters in a 16 bit field
    return 32767;
  }

  @Override
  public String getColumnInLowerCase( String columnName )
  {
    return "lower(" + columnName + ")";
  }

  /**
   * A name ending in {@value #SEQUENCE_SUFFIX} is taken as a sequence; any other name as a table
   * whose <code>pk1</code> column is a <code>serial</code> column, whose own sequence is used.
   */
  @Override
  public String sequenceNextVal( String sequenceName, boolean requireNoDataLoss )
  {
    // Locale.ROOT keeps the suffix check free of locale-specific case rules. For example, the
    // table users gives nextval(pg_get_serial_sequence('users', 'pk1')).
    if ( sequenceName.toLowerCase( java.util.Locale.ROOT ).endsWith( SEQUENCE_SUFFIX ) )
    {
      return "nextval('" + sequenceName + "')";
    }
    return "nextval(pg_get_serial_sequence('" + sequenceName + "', 'pk1'))";
  }

  @Override
  public String getRecursiveCTEWithStatement()
  {
    return "WITH RECURSIVE";
  }

  @Override
  public String getCTEWithStatementMaterializeHint()
  {
    return "MATERIALIZED";
  }

  @Override
  public String getSchemaPathSql( boolean quoted )
  {
    // everything lives in the default schema; see getCodeSchemaName()
    String code = getCodeSchemaName();
    // While getCodeSchemaName() returns null, this method returns null and no search_path is set.
    if ( code == null )
    {
      return null;
    }
    String q = quoted ? "\"" : "";
    return "SET search_path = " + q + code + q + ", " + q + "public" + q;
  }

  @Override
  public String getSchemaPathSqlPrefix()
  {
    return "SET search_path";
  }

  @Override
  public String getUpdateStatisticsSql( String tableName )
  {
    return "ANALYZE " + tableName;
  }

  // ============== functions ===============

  @Override
  public String now()
  {
    return "now()";
  }

  @Override
  public String timestampOlderThanNMinutes( String timestampColumn )
  {
    // The bound value is a number of minutes, turned into an interval by multiplying it with one
    // minute.
    return timestampColumn + " < now() - (? * interval '1 minute')";
  }

  @Override
  public String timestampNotOlderThanNDays( String now, String daysColumn, String timestampColumn )
  {
    return timestampColumn + " > " + now + " - (" + daysColumn + " * interval '1 day')";
  }

  @Override
  public boolean requiresResultSetForProcedureOutput()
  {
    return false;
  }

  @Override
  public String bitAnd( String left, String right )
  {
    return "(" + left + " & " + right + ")";
  }

  // ============== limit ===============

  @Override
  public blackboard.db.MaxResultLimitedSql limitMaximumResults( String sql, int maxResults )
  {
    // LIMIT is appended at the very end, so its ? follows all of the query's own parameters.
    return new blackboard.db.MaxResultLimitedSql( sql + " LIMIT ?", false );
  }

  @Override
  protected String buildLimitSql( String sql )
  {
    // LIMIT comes before OFFSET, which is why bindLimit binds the limit first.
    return sql + " LIMIT ? OFFSET ?";
  }

  @Override
  protected void bindLimit( PreparedStatement stmt, int index, int offset, int limit ) throws SQLException
  {
    stmt.setInt( index, limit );
    stmt.setInt( index + 1, offset );
  }

  // ============== SQL exceptions ===============

  @Override
  public boolean isDeadlock( SQLException e )
  {
    // Walks the whole chain of next exceptions, since the deadlock state can sit on a chained one.
    // Returns false for null.
    for ( SQLException cur = e; cur != null; cur = cur.getNextException() )
    {
      // deadlock_detected
      if ( "40P01".equals( cur.getSQLState() ) )
      {
        return true;
      }
    }
    return false;
  }
}
