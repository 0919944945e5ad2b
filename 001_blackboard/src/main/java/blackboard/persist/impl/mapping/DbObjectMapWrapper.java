package blackboard.persist.impl.mapping;

/**
 * Wraps a DbObjectMap so that a subclass can replace parts of it, typically
 * {@code newObjectInstance} to build a different class for the rows.
 */
public class DbObjectMapWrapper extends DbObjectMapDelegate
{
  /**
   * Every call goes to the given map until a subclass overrides it.
   */
  public DbObjectMapWrapper( DbObjectMap map )
  {
    super( map );
  }
}
