package blackboard.platform.query.impl;

import blackboard.platform.query.Criterion;

/**
 * Conditions that must all hold.
 */
public class AndJunction extends AbstractJunction
{
  public AndJunction( Criterion... criteria )
  {
    // When empty it writes "1 = 1", like any junction.
    super( "AND", criteria );
  }
}
