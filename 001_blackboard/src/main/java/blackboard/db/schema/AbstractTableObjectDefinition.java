package blackboard.db.schema;

/**
 * A schema element that belongs to a table (column, index, constraint).
 */
public abstract class AbstractTableObjectDefinition extends AbstractAvailableSchemaElement
{
  /**
   * Name of the table the object belongs to. null until it is set.
   */
  private String _tableName;

  public String getTableName()
  {
    return _tableName;
  }

  public void setTableName( String tableName )
  {
    _tableName = tableName;
  }
}
