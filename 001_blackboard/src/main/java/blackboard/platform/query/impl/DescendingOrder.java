package blackboard.platform.query.impl;

/**
 * Descending ordering on a property.
 */
public class DescendingOrder extends SimpleOrder
{
  public DescendingOrder( String alias, String name )
  {
    super( alias, name, "DESC" );
  }
}
