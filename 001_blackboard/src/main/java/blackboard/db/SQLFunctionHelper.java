package blackboard.db;

/**
 * Writes calls of the database's user defined functions into hand-built SQL, qualified with the
 * functions' schema where the database type needs it (e.g. SQL Server's dbo.).
 */
public class SQLFunctionHelper
{
  private final DbType _dbType;

  public SQLFunctionHelper( DbType dbType )
  {
    _dbType = dbType;
  }

  /**
   * @param functionName the user defined function
   * @param arguments the argument list as SQL, written between the parentheses as given
   * @return the call, e.g. <code>content_has_rules(cc.pk1)</code>
   */
  public String renderUser( String functionName, String arguments )
  {
    DbTypeFunctions functions = _dbType.getFunctions();
    // Only database types that require it get the schema prefix, e.g.
    // dbo.content_has_rules(cc.pk1). Others get the bare name.
    String name = functions.requiresSchemaNameForUserFunctions()
                  ? functions.getSchemaNameForUserFunctions() + "." + functionName : functionName;
    // A null argument list renders as empty parentheses.
    return name + "(" + ( arguments == null ? "" : arguments ) + ")";
  }
}
