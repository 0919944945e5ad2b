package blackboard.persist.impl.mapping;

/**
 * The map of a BbObject class: property values are read and written through the object's
 * BbAttributes.
 */
public class DbBbObjectMap extends SimpleDbObjectMap
{
  public DbBbObjectMap( Class<?> objectClass, String tableName )
  {
    // Both constructors create a new BbObjectValueHandler, so each map has its own handler.
    super( objectClass, tableName, new BbObjectValueHandler() );
  }

  public DbBbObjectMap( Class<?> objectClass, String tableName, String tableAlias )
  {
    super( objectClass, tableName, tableAlias, new BbObjectValueHandler() );
  }
}
