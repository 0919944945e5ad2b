package blackboard.platform.query.impl;

import blackboard.platform.query.Order;
import blackboard.platform.query.OrderBuilder;
import blackboard.platform.query.OrderBy;
import blackboard.platform.query.QueryContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The orderings of a query, written in the order they were added.
 */
public class SimpleOrderBy implements OrderBy
{
  private final QueryContext _context;
  private final List<Order> _orders = new ArrayList<>();
  private final OrderBuilder _defaultBuilder;

  public SimpleOrderBy( QueryContext context )
  {
    _context = context;
    // Created with no alias, so the default builder orders by the main table's properties.
    _defaultBuilder = createBuilder();
  }

  @Override
  public QueryContext getQueryContext()
  {
    return _context;
  }

  @Override
  public OrderBy add( Order order )
  {
    _orders.add( order );
    return this;
  }

  @Override
  public boolean isEmpty()
  {
    return _orders.isEmpty();
  }

  @Override
  public String generateSql()
  {
    StringBuilder sb = new StringBuilder();
    for ( Order o : _orders )
    {
      if ( sb.length() > 0 )
      {
        // Orderings keep the order they were added, separated by commas. Earlier ones take
        // precedence.
        sb.append( ", " );
      }
      sb.append( o.generateSql( this ) );
    }
    return sb.toString();
  }

  @Override
  public OrderBuilder createBuilder( String... alias )
  {
    // Only the first alias counts. None, or a null array, means the main table.
    return new SimpleOrderBuilder( alias == null || alias.length == 0 ? null : alias[0] );
  }

  /**
   * Adds and returns an ascending ordering on a property of the main table.
   */
  @Override
  public Order ascending( String name )
  {
    // Also appends the ordering, so calling it twice with one name adds it twice.
    Order o = _defaultBuilder.ascending( name );
    add( o );
    return o;
  }

  /**
   * Adds and returns a descending ordering on a property of the main table.
   */
  @Override
  public Order descending( String name )
  {
    Order o = _defaultBuilder.descending( name );
    add( o );
    return o;
  }

  @Override
  public String toString()
  {
    return generateSql();
  }
}
