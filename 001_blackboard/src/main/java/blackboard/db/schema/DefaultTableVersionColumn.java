package blackboard.db.schema;

/**
 * The version column every defaults table carries: a required integer <code>version</code>
 * column, starting at 0.
 */
public class DefaultTableVersionColumn extends ColumnDefinition
{
  public static final String COLUMN_NAME = "version";

  public DefaultTableVersionColumn( String defaultsTableName )
  {
    // Bound to the defaults table's name; type "int", default "0".
    super( defaultsTableName, COLUMN_NAME, "int", null, false, "0", false, null );
  }
}
