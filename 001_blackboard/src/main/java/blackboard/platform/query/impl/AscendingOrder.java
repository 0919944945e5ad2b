package blackboard.platform.query.impl;

/**
 * Ascending ordering on a property.
 */
public class AscendingOrder extends SimpleOrder
{
  public AscendingOrder( String alias, String name )
  {
    super( alias, name, "ASC" );
  }
}
