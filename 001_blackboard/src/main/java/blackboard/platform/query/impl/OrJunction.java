package blackboard.platform.query.impl;

import blackboard.platform.query.Criterion;

/**
 * Conditions of which one must hold.
 */
public class OrJunction extends AbstractJunction
{
  public OrJunction( Criterion... criteria )
  {
    // An empty OR also writes "1 = 1", so it matches every row.
    super( "OR", criteria );
  }
}
