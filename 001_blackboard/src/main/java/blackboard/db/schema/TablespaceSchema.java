package blackboard.db.schema;

/**
 * A schema that keeps its data and its indexes in tablespaces of their own.
 */
public interface TablespaceSchema
{
  /**
   * @param dataDir the configured data directory (may be empty)
   * @param indexDir the configured index directory (may be empty)
   * @return the tablespace for table data
   */
  public String getDataTablespaceName( String dataDir, String indexDir );

  /**
   * @param dataDir the configured data directory (may be empty)
   * @param indexDir the configured index directory (may be empty)
   * @return the tablespace for indexes
   */
  public String getIndexTablespaceName( String dataDir, String indexDir );
}
