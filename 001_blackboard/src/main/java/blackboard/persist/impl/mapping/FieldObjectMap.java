package blackboard.persist.impl.mapping;

/**
 * The map of a class annotated with {@code @Table}: property values are read and written through
 * the fields the mappings were built from.
 */
public class FieldObjectMap extends SimpleDbObjectMap
{
  private final String _primarySequence;

  public FieldObjectMap( Class<?> objectClass, String tableName, String tableAlias, String primarySequence )
  {
    // A null alias is kept as "".
    super( objectClass, tableName, tableAlias == null ? "" : tableAlias, new FieldValueHandler() );
    _primarySequence = primarySequence;
  }

  /**
   * @return the sequence that generates the primary key ("" for the default)
   */
  public String getPrimarySequence()
  {
    return _primarySequence;
  }
}
