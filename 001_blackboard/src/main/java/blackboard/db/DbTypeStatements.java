package blackboard.db;

/**
 * Complete vendor specific statements for a database type.
 */
public interface DbTypeStatements
{
  /**
   * @param tableName the table to empty
   * @return the statement that removes every row of the table
   */
  public String truncateTable( String tableName );

  /**
   * @return a statement that selects the current timestamp of the database
   */
  public String selectCurrentTimestamp();
}
