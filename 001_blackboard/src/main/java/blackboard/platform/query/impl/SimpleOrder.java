package blackboard.platform.query.impl;

import blackboard.platform.query.Order;
import blackboard.platform.query.OrderBy;

import java.util.Objects;

/**
 * Order on one property. A property mapped to several columns yields one sort entry per column,
 * e.g. "a ASC, b ASC".
 */
public class SimpleOrder implements Order
{
    /**
     * op is appended after each column as given, so it must be valid SQL such as "ASC" or "DESC".
     */
    public SimpleOrder(final String alias, final String name, final String op)
    {
        _alias = alias;
        _name = name;
        _op = op;
    }

    /**
     * Returns true only if this is also a simple order with same name, op, and alias <br>
     * 
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj instanceof SimpleOrder)
        {
            final SimpleOrder order = (SimpleOrder)obj;
            return Objects.equals(_alias, order._alias) && Objects.equals(_name, order._name) && Objects.equals(_op, order._op);
        }
        return false;
    }

    /**
     * Generates a hash code from its alias, name, and op
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(_alias, _name, _op);
    }

    @Override
    public String generateSql(final OrderBy orderBy)
    {
        StringBuilder buf = new StringBuilder();
        String[] columns = orderBy.getQueryContext().getColumns(getAlias(), getName());
        for (String column : columns)
        {
            if (buf.length() > 0)
            {
                buf.append(", ");
            }
            // Subclasses change only the column text here; the op follows unchanged.
            buf.append(getModifiedColumn(column));
            buf.append(' ');
            buf.append(getOp());
        }
        return buf.toString();
    }

    /**
     * Takes the passed in column and returns the column for the order. <br>
     * 
     * @param column column name
     * @return column name
     */
    protected String getModifiedColumn(String column)
    {
        return column;
    }

    public String getAlias()
    {
        return _alias;
    }

    public String getName()
    {
        return _name;
    }

    public String getOp()
    {
        return _op;
    }

    private final String _alias;

    private final String _name;

    private final String _op;

}
