/*
 * Creates ascending and descending orderings on a property, under the alias given at construction.
 * getAlias exposes that alias so subclasses such as the lower-case builder can build their own
 * order types with it.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.Order;
import blackboard.platform.query.OrderBuilder;

public class SimpleOrderBuilder implements OrderBuilder
{
    public SimpleOrderBuilder(final String alias)
    {
        _alias = alias;
    }

    @Override
    public Order ascending(final String name)
    {
        return new AscendingOrder(_alias, name);
    }

    @Override
    public Order descending(final String name)
    {
        return new DescendingOrder(_alias, name);
    }

    /**
     * Subclasses call this to reuse the alias, because the field is private.
     */
    public String getAlias()
    {
        return _alias;
    }

    private String _alias = null;

}
