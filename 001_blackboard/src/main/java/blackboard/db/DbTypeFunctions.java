package blackboard.db;

import com.google.common.base.Optional;

import java.util.List;

/**
 * Vendor specific SQL functions of a database type.
 */
public interface DbTypeFunctions
{
  /**
   * @return SQL for the current timestamp of the database
   */
  public String now();

  /**
   * @param timestampColumn a timestamp column
   * @return a condition that is true when the column is older than a number of minutes bound to
   *         its one placeholder
   */
  public String timestampOlderThanNMinutes( String timestampColumn );

  /**
   * @param now SQL for the current time (see {@link #now()})
   * @param daysColumn column or expression with the number of days
   * @param timestampColumn the timestamp column to check
   * @return a condition that is true when the timestamp lies less than the given days before now
   */
  public String timestampNotOlderThanNDays( String now, String daysColumn, String timestampColumn );

  /**
   * @return {@code true} if stored procedures return their output through a result set rather
   *         than through registered out parameters
   */
  public boolean requiresResultSetForProcedureOutput();

  /**
   * @return {@code true} if user defined functions must be qualified with
   *         {@link #getSchemaNameForUserFunctions()}
   */
  public boolean requiresSchemaNameForUserFunctions();

  /**
   * @return the schema that holds user defined functions
   */
  public String getSchemaNameForUserFunctions();

  /**
   * @param left first operand
   * @param right second operand
   * @return SQL for the bitwise AND of the operands
   */
  public String bitAnd( String left, String right );

  /**
   * @return the function that returns its first argument unless it is null, else its second
   */
  public SQLFunction isNull();

  /**
   * @param name standard name of the function (e.g. "concat", "cast", "lower")
   * @return the function
   * @throws IllegalArgumentException if the function is unknown
   */
  public SQLFunction getFunction( String name );

  /**
   * Renders a table-valued function for a FROM clause, with one placeholder for each argument
   * (bound by the caller in order).
   *
   * @param functionName the function (qualified by the caller where
   *          {@link #requiresSchemaNameForUserFunctions()} asks for it)
   * @param alias the table alias of the result
   * @param bindArguments the arguments, one placeholder each
   * @return e.g. <code>fn(?) ac</code>
   */
  public String functionAsTable( String functionName, Optional<String> alias, Object... bindArguments );

  /**
   * Builds the call of a stored procedure for a {@link java.sql.CallableStatement}: one placeholder
   * for each in parameter, followed by one for each out parameter.
   *
   * @param procName the procedure
   * @param inParamNames names of the in parameters
   * @param outParamNames names of the out parameters
   * @param useEscapeSyntax whether to use the JDBC escape syntax <code>{call ...}</code>
   * @return the call statement
   */
  public String executeProcedure( String procName, List<String> inParamNames, List<String> outParamNames,
                                  boolean useEscapeSyntax );
}
