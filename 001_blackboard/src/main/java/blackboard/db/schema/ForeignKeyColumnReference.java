package blackboard.db.schema;

/**
 * A column of the table that a foreign key references.
 */
public class ForeignKeyColumnReference extends ColumnReference
{
  /**
   * A separate class, so it never equals a plain reference of the same name.
   */
  public ForeignKeyColumnReference( String name )
  {
    super( name );
  }
}
