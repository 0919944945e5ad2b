/*
 * Supplies the SQL text and flags that a vendor database type shares, with one object acting as
 * the type and as every child view, since each view accessor returns this. Callers ask the type
 * for a view and build statements from small generators: LIKE conditions with escaping, INSERT
 * lists, sequence selects, ORDER BY clauses, function calls and procedure calls, mostly with "?"
 * placeholders for values bound later. Paging is left to subclasses through buildLimitSql and
 * bindLimit, which prepareLimitStatement calls after binding the query's own parameters. The only
 * instance state is the type name, fixed at construction.
 */
package blackboard.db.impl;

import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbTypeLimit;
import blackboard.db.DbTypeProperties;
import blackboard.db.DbTypeSQLExceptions;
import blackboard.db.DbTypeStatements;
import blackboard.db.SQLFunction;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryParameter;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Common part of the vendor database types: one object serves as the type and as each of its
 * children (properties, DML, statements, functions, limit, SQL exceptions). The defaults follow
 * standard SQL; the vendor subclasses override what differs.
 */
public abstract class AbstractDbType
  implements DbType, DbTypeProperties, DbTypeDML, DbTypeStatements, DbTypeFunctions, DbTypeLimit, DbTypeSQLExceptions
{
  /** Setting that overrides {@link #getDefaultInExpressionParameterLimit()}. */
  public static final String IN_EXPRESSION_LIMIT_PROPERTY = "bbconfig.database.in-expression-limit";

  /** Suffix appended to a table name to form the name of the sequence of its primary key. */
  public static final String SEQUENCE_SUFFIX = "_seq";

  /**
   * Escape character used by {@link #escapeLikeWildcards(String)} and by the ESCAPE clause of
   * {@link #like(String, boolean, boolean, boolean)}; callers escape '!', '%' and '_' with it.
   */
  public static final char DEFAULT_ESCAPE = '!';

  /**
   * A name must start with a letter or underscore and go on with letters, digits, '_', '$' or '#';
   * matches() requires the whole string to fit, so "user_id" and "a$1" pass while "1a" and "first
   * name" fail.
   */
  private static final Pattern VALID_COLUMN_NAME = Pattern.compile( "[A-Za-z_][A-Za-z0-9_$#]*" );

  /**
   * Returned by getTypeName and toString; set once by the subclass constructor.
   */
  private final String _typeName;

  protected AbstractDbType( String typeName )
  {
    _typeName = typeName;
  }

  // ============== DbType ===============

  @Override
  public String getTypeName()
  {
    return _typeName;
  }

  /**
   * Every child accessor returns this same object, so a subclass override of, say, like or now
   * also changes what getDML or getFunctions hands out.
   */
  @Override
  public DbTypeProperties getProperties()
  {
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
    return this;
  }

  @Override
  public DbTypeFunctions getFunctions()
  {
    return this;
  }

  @Override
  public DbTypeLimit getLimit()
  {
    return this;
  }

  @Override
  public DbTypeSQLExceptions getSQLExceptions()
  {
    return this;
  }

  @Override
  public boolean requiresIdentityInsert( String table )
  {
    return false;
  }

  @Override
  public DbType getUnderlyingDbType()
  {
    return this;
  }

  @Override
  public String toString()
  {
    return _typeName;
  }

  // ============== DbTypeProperties ===============

  @Override
  public boolean usesDeadRowVersions()
  {
    return false;
  }

  @Override
  public boolean zeroLengthVarcharEquivalentToNull()
  {
    return false;
  }

  @Override
  public boolean jdbcDriverSupportsConnectionIsValid()
  {
    return true;
  }

  @Override
  public boolean isValidColumnName( String columnName )
  {
    // Null is rejected before matching, since Pattern.matcher throws on a null input.
    return columnName != null && VALID_COLUMN_NAME.matcher( columnName ).matches();
  }

  @Override
  public boolean allowNextSeqInReadOnlyTransaction()
  {
    return true;
  }

  @Override
  public boolean supportsCrossDatabaseAccess()
  {
    return false;
  }

  @Override
  public boolean supportsReleaseSavepoint()
  {
    return true;
  }

  @Override
  public boolean isSupportedColumnType( String columnType )
  {
    // Any non-blank type name is accepted here; null and whitespace-only names are not.
    return columnType != null && !columnType.trim().isEmpty();
  }

  // ============== DbTypeDML ===============

  @Override
  public int getInExpressionParameterLimit()
  {
    // Starts from the vendor default; a configured property, trimmed, replaces it, so a setting of
    // " 500 " gives 500.
    int limit = getDefaultInExpressionParameterLimit();
    try
    {
      // A missing service, a failing lookup, or text that Integer.parseInt rejects
      // (NumberFormatException is a RuntimeException) all end in the catch and leave the default.
      ConfigurationService config = ConfigurationServiceFactory.getInstance();
      String configured = config == null ? null : config.getBbProperty( IN_EXPRESSION_LIMIT_PROPERTY );
      if ( configured != null && !configured.trim().isEmpty() )
      {
        limit = Integer.parseInt( configured.trim() );
      }
    }
    catch ( RuntimeException e )
    {
      // no configuration available (or an unreadable value): the default applies
    }
    return limit;
  }

  @Override
  public boolean requiresTableNameForPseudocolumnSelect()
  {
    return false;
  }

  @Override
  public String getPseudocolumnSelectTable()
  {
    return "";
  }

  @Override
  public String getUnicodeLikeStatement()
  {
    return " LIKE ";
  }

  @Override
  public boolean requiresNonStandardLikeForLobColumns()
  {
    return false;
  }

  @Override
  public String getLikeStatementForLobColumn( String columnName, String value, boolean wildcardBefore )
  {
    // The value is lowered with the root locale so the result does not depend on the server's
    // language, a null value acts as empty, and single quotes are doubled because the value is
    // written into the SQL text rather than bound. Example: column c, value "O'Hara",
    // wildcardBefore true gives "c LIKE '%o''hara%'" with the default getColumnInLowerCase, which
    // returns the column unchanged.
    String v = value == null ? "" : value.toLowerCase( Locale.ROOT );
    return getColumnInLowerCase( columnName ) + " LIKE '" + ( wildcardBefore ? "%" : "" ) + v.replace( "'", "''" ) + "%'";
  }

  @Override
  public String getLikeValueForLobColumn( String value )
  {
    return value;
  }

  @Override
  public String getColumnInLowerCase( String columnName )
  {
    return columnName;
  }

  @Override
  public String escapeLikeWildcards( String original )
  {
    return escapeLikeWildcards( original, DEFAULT_ESCAPE );
  }

  @Override
  public String escapeLikeWildcards( String original, char escapeCharacter )
  {
    if ( original == null )
    {
      return null;
    }
    // Each '%', '_' and escape character gets the escape character in front so it matches
    // literally under an ESCAPE clause; the extra 8 leaves room for a few inserted characters.
    // Example with '!': "50%_off!" becomes "50!%!_off!!".
    StringBuilder sb = new StringBuilder( original.length() + 8 );
    for ( char c : original.toCharArray() )
    {
      if ( c == '%' || c == '_' || c == escapeCharacter )
      {
        sb.append( escapeCharacter );
      }
      sb.append( c );
    }
    return sb.toString();
  }

  /**
   * @return "column LIKE ?": the condition that compares the column with a bound pattern
   */
  @Override
  public String like( String columnName )
  {
    return like( columnName, false, false, false );
  }

  /**
   * Builds the LIKE condition of a column against one bound pattern (a single "?"), e.g.
   * "lower(name) LIKE ? ESCAPE '!'".
   *
   * @param columnName the column (qualified as the query needs)
   * @param requiresLowerCase compare the column in lower case (the caller lowers the pattern)
   * @param useUnicodeLike use the database's LIKE for Unicode patterns
   * @param includeEscape add an ESCAPE clause for {@link #DEFAULT_ESCAPE}
   */
  @Override
  public String like( String columnName, boolean requiresLowerCase, boolean useUnicodeLike, boolean includeEscape )
  {
    return like( columnName, requiresLowerCase, useUnicodeLike, includeEscape,
                 Optional.<Character> absent() );
  }

  /**
   * As {@link #like(String, boolean, boolean, boolean)}, with the escape character of the ESCAPE
   * clause given (the default one when absent).
   */
  @Override
  public String like( String columnName, boolean requiresLowerCase, boolean useUnicodeLike, boolean includeEscape,
                      Optional<Character> escapeCharacter )
  {
    StringBuilder sb = new StringBuilder();
    // Only the column side is lowered; the bound pattern is left to the caller.
    sb.append( requiresLowerCase ? getColumnInLowerCase( columnName ) : columnName );
    sb.append( useUnicodeLike ? getUnicodeLikeStatement() : " LIKE " );
    sb.append( "?" );
    // A present escape character adds the clause even when includeEscape is false. Example:
    // like("name", true, false, true) gives "name LIKE ? ESCAPE '!'" with the default column
    // lowering.
    if ( includeEscape || escapeCharacter.isPresent() )
    {
      char esc = escapeCharacter.isPresent() ? escapeCharacter.get() : DEFAULT_ESCAPE;
      // A quote used as escape character is doubled so the SQL literal stays well formed, giving
      // ESCAPE ''''.
      sb.append( " ESCAPE '" ).append( esc == '\'' ? "''" : String.valueOf( esc ) ).append( "'" );
    }
    return sb.toString();
  }

  @Override
  public boolean supportsSequences()
  {
    return true;
  }

  /**
   * @param tableOrSequenceName a table name (its sequence is the name plus {@link #SEQUENCE_SUFFIX})
   *          or the full name of a sequence
   * @return the sequence name
   */
  protected String toSequenceName( String tableOrSequenceName )
  {
    // Null throws NullPointerException. A name already ending in "_seq", in any case, is kept,
    // else the suffix is added: "users" gives "users_seq", while "USERS_SEQ" stays as it is.
    Preconditions.checkNotNull( tableOrSequenceName );
    return tableOrSequenceName.toLowerCase( Locale.ROOT ).endsWith( SEQUENCE_SUFFIX ) ? tableOrSequenceName
                                                                                      : tableOrSequenceName + SEQUENCE_SUFFIX;
  }

  @Override
  public String sequenceNextVal( String sequenceName )
  {
    return sequenceNextVal( sequenceName, false );
  }

  @Override
  public String selectSequenceNextVal( String sequenceName )
  {
    return selectSequenceNextVal( sequenceName, false );
  }

  @Override
  public String selectSequenceNextVal( String sequenceName, boolean requireNoDataLoss )
  {
    return selectSequenceNextVal( sequenceName, requireNoDataLoss, Optional.<String> absent() );
  }

  @Override
  public String selectSequenceNextVal( String sequenceName, boolean requireNoDataLoss, Optional<String> tableName )
  {
    String sql = "SELECT " + sequenceNextVal( sequenceName, requireNoDataLoss );
    // The FROM clause is added only for databases that cannot select without a table, using the
    // vendor's pseudocolumn table.
    if ( requiresTableNameForPseudocolumnSelect() )
    {
      sql += " FROM " + getPseudocolumnSelectTable();
    }
    return sql;
  }

  @Override
  public String insert( String tableName, Collection<String> columnNames, String suffix )
  {
    return "INSERT INTO " + tableName + " (" + Joiner.on( ", " ).join( columnNames ) + ") " + suffix;
  }

  @Override
  public String insert( String tableName, Collection<String> columnNames )
  {
    // One "?" per column, so columns a and b on table t give "INSERT INTO t (a, b) VALUES (?, ?)".
    return insert( tableName, columnNames, Collections.<Object> nCopies( columnNames.size(), "?" ) );
  }

  @Override
  public String insert( String tableName, Collection<String> columnNames, Collection<Object> values )
  {
    return insert( tableName, columnNames, values, true, false );
  }

  @Override
  public String insert( String tableName, Collection<String> columnNames, Collection<Object> values, boolean allowNulls,
                        boolean useDefaults )
  {
    // Columns and values are paired by position while both collections are iterated together, so
    // differing counts throw IllegalArgumentException.
    Preconditions.checkArgument( columnNames.size() == values.size(), "Column and value counts differ" );
    List<String> columns = Lists.newArrayList();
    List<String> literals = Lists.newArrayList();
    Iterator<Object> valueIt = values.iterator();
    for ( String column : columnNames )
    {
      Object value = valueIt.next();
      // A null value is handled in this order: DEFAULT when useDefaults is set, else NULL when
      // allowNulls is set, else the column is dropped from both lists so they stay the same
      // length.
      if ( value == null )
      {
        if ( useDefaults )
        {
          columns.add( column );
          literals.add( "DEFAULT" );
        }
        else if ( allowNulls )
        {
          columns.add( column );
          literals.add( "NULL" );
        }
        // otherwise the column is left out and takes its default
      }
      else
      {
        columns.add( column );
        // A non-null value goes into the SQL as its String.valueOf text, so "?" stays a
        // placeholder and a literal is written exactly as given.
        literals.add( String.valueOf( value ) );
      }
    }
    return insert( tableName, columns, "VALUES (" + Joiner.on( ", " ).join( literals ) + ")" );
  }

  @Override
  public boolean supportsRecursiveCTE()
  {
    return true;
  }

  @Override
  public String getRecursiveCTEWithStatement()
  {
    return "WITH";
  }

  @Override
  public String getCTEWithStatement()
  {
    return "WITH";
  }

  @Override
  public String getCTEWithStatementMaterializeHint()
  {
    return "";
  }

  @Override
  public boolean sortsNullsLast()
  {
    return true;
  }

  @Override
  public String getNullsFirstStatement()
  {
    return "NULLS FIRST";
  }

  @Override
  public String getOrderByForColumnStatement( String columnName, boolean ascending, @Nullable Boolean nullsFirst )
  {
    // Example: ("created", false, true) gives "created DESC NULLS FIRST"; a null nullsFirst adds
    // nothing and leaves the database's own placement of nulls.
    String sql = columnName + ( ascending ? " ASC" : " DESC" );
    if ( nullsFirst != null )
    {
      sql += nullsFirst ? " NULLS FIRST" : " NULLS LAST";
    }
    return sql;
  }

  @Override
  public boolean requiresGetGeneratedKeyManually()
  {
    return false;
  }

  @Override
  public String getGeneratedKeyManually()
  {
    // Consistent with requiresGetGeneratedKeyManually returning false: the key comes from the JDBC
    // driver, so asking for manual SQL throws UnsupportedOperationException.
    throw new UnsupportedOperationException( getTypeName() + " returns generated keys through the JDBC driver" );
  }

  @Override
  public String getSchemaPathOption( boolean quoted )
  {
    return null;
  }

  // ============== DbTypeStatements ===============

  @Override
  public String truncateTable( String tableName )
  {
    return "TRUNCATE TABLE " + tableName;
  }

  @Override
  public String selectCurrentTimestamp()
  {
    // Same FROM rule as selectSequenceNextVal: "SELECT CURRENT_TIMESTAMP", plus " FROM " and the
    // pseudocolumn table where the database needs one.
    String sql = "SELECT " + now();
    if ( requiresTableNameForPseudocolumnSelect() )
    {
      sql += " FROM " + getPseudocolumnSelectTable();
    }
    return sql;
  }

  // ============== DbTypeFunctions ===============

  @Override
  public String now()
  {
    return "CURRENT_TIMESTAMP";
  }

  @Override
  public boolean requiresResultSetForProcedureOutput()
  {
    return false;
  }

  @Override
  public boolean requiresSchemaNameForUserFunctions()
  {
    return false;
  }

  @Override
  public String getSchemaNameForUserFunctions()
  {
    return getCodeSchemaName();
  }

  @Override
  public SQLFunction isNull()
  {
    // Null substitution renders through coalesce, e.g. "coalesce(a, b)".
    return getFunction( "coalesce" );
  }

  @Override
  public SQLFunction getFunction( String name )
  {
    Preconditions.checkNotNull( name );
    // Names are matched and stored in lower case with the root locale, so "CONCAT" and "concat"
    // give the same function.
    String lower = name.toLowerCase( Locale.ROOT );
    if ( "concat".equals( lower ) )
    {
      // Concatenation has no SQL name: arguments a and b render as "(a || b)".
      return new TemplateSQLFunction( lower, null, " || " );
    }
    if ( "cast".equals( lower ) )
    {
      // callers name the target type as Hibernate does ("string"), which is no SQL type
      return new TemplateSQLFunction( lower, "cast", " as " )
      {
        @Override
        public String render( Object... args )
        {
          // Example: render("x", "string") gives "cast(x as varchar(4000))"; any other type name
          // passes through, so render("x", "int") gives "cast(x as int)".
          if ( args.length == 2 && "string".equals( args[ 1 ] ) )
          {
            return super.render( args[ 0 ], "varchar(4000)" );
          }
          return super.render( args );
        }
      };
    }
    // Any other name renders as a plain call with comma-separated arguments, e.g. "upper(a)".
    return new TemplateSQLFunction( lower, lower, ", " );
  }

  @Override
  public String functionAsTable( String functionName, Optional<String> alias, Object... bindArguments )
  {
    // Only the number of bind arguments matters, one "?" each; null or none gives "f()", and ("f",
    // alias t, 1, 2) gives "f(?, ?) t".
    int count = bindArguments == null ? 0 : bindArguments.length;
    String call = functionName + "(" + Joiner.on( ", " ).join( Collections.nCopies( count, "?" ) ) + ")";
    return alias.isPresent() ? call + " " + alias.get() : call;
  }

  @Override
  public String executeProcedure( String procName, List<String> inParamNames, List<String> outParamNames,
                                  boolean useEscapeSyntax )
  {
    // In and out parameters share one placeholder list; the names themselves are not written.
    // Example: one in and two out parameters with escape syntax give "{call p(?, ?, ?)}".
    int count = inParamNames.size() + outParamNames.size();
    String call = "call " + procName + "(" + Joiner.on( ", " ).join( Collections.nCopies( count, "?" ) ) + ")";
    return useEscapeSyntax ? "{" + call + "}" : call;
  }

  // ============== DbTypeLimit ===============

  @Override
  public PreparedStatement prepareLimitStatement( String sql, List<QueryParameter> params, Connection con, int offset,
                                                  int limit )
    throws SQLException, PersistenceException
  {
    // The query is rewritten for paging before it is prepared, so the placeholders added by
    // buildLimitSql follow the query's own.
    PreparedStatement stmt = con.prepareStatement( buildLimitSql( sql ) );
    try
    {
      int index = 1;
      for ( QueryParameter param : params )
      {
        // bind returns how many positions a parameter used, so index points at the next free
        // placeholder; parameters using 1 and then 2 positions leave index 4 for the paging
        // values.
        index += param.bind( stmt, index );
      }
      bindLimit( stmt, index, offset, limit );
      return stmt;
    }
    catch ( SQLException | PersistenceException | RuntimeException e )
    {
      // On any failure the statement is closed before the error is rethrown, since the caller
      // never receives it and so cannot close it.
      stmt.close();
      throw e;
    }
  }

  /**
   * @param sql the ordered query
   * @return the query with two trailing placeholders for the paging values
   */
  protected abstract String buildLimitSql( String sql );

  /**
   * Binds the paging values of {@link #buildLimitSql(String)} starting at {@code index}.
   */
  protected abstract void bindLimit( PreparedStatement stmt, int index, int offset, int limit ) throws SQLException;

  // ============== DbTypeSQLExceptions ===============

  @Override
  public boolean isIntegrityConstraintViolation( SQLException e )
  {
    // Walks the chain of getNextException; SQLState class "23" is the standard integrity
    // constraint violation class, and a driver's SQLIntegrityConstraintViolationException counts
    // even without a state.
    for ( SQLException cur = e; cur != null; cur = cur.getNextException() )
    {
      String state = cur.getSQLState();
      if ( state != null && state.startsWith( "23" ) )
      {
        return true;
      }
      if ( cur instanceof java.sql.SQLIntegrityConstraintViolationException )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * A function rendered as <code>name(arg1 sep arg2 ...)</code>, or as
   * <code>(arg1 sep arg2 ...)</code> when it has no name (an operator).
   */
  protected static class TemplateSQLFunction implements SQLFunction
  {
    /**
     * Reported by getName and toString.
     */
    private final String _name;
    /**
     * Text written before the parenthesis; null means none, giving a bare parenthesised
     * expression.
     */
    private final String _sqlName;
    /**
     * Placed between rendered arguments, e.g. ", ", " || " or " as ".
     */
    private final String _separator;

    public TemplateSQLFunction( String name, String sqlName, String separator )
    {
      _name = name;
      _sqlName = sqlName;
      _separator = separator;
    }

    @Override
    public String getName()
    {
      return _name;
    }

    @Override
    public String render( Object... args ) throws IllegalArgumentException
    {
      // A null varargs array throws NullPointerException; an empty one gives "name()".
      Preconditions.checkNotNull( args );
      List<String> list = Lists.newArrayList();
      for ( Object arg : args )
      {
        // Each argument becomes text through String.valueOf, so a null argument is written as
        // "null".
        list.add( String.valueOf( arg ) );
      }
      return ( _sqlName == null ? "" : _sqlName ) + "(" + Joiner.on( _separator ).join( list ) + ")";
    }

    @Override
    public String toString()
    {
      return _name;
    }
  }
}
