/*
 * Builds an SQL IN condition on a single mapped column, either against one subquery or against a
 * list of values bound as ? parameters. The value list is filled by the constructor and can grow
 * through addValue. generateSql writes one placeholder per value and bind binds the values in the
 * same list order, so the list must not change between the two calls. Long lists are split into IN
 * groups joined with OR, sized by the database's parameter limit.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Binder;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.ListCriterion;
import blackboard.platform.query.Subquery;

import com.google.common.collect.Lists;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class InExpression extends AliasedCriterion implements ListCriterion
{
    public InExpression(final String alias, final String name, final Object... searchTerms)
    {
        this(alias, name, false, searchTerms);
    }

    public InExpression(final String alias, final String name, final boolean ignoreCase, final Object... searchTerms)
    {
        super(alias, ignoreCase);
        _name = name;
        // The values are copied into a growable LinkedList. Later addValue calls therefore work,
        // whereas the fixed-size list from Arrays.asList would not support add.
        _list = new LinkedList<Object>();
        _list.addAll(Arrays.asList(searchTerms));
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj)
    {
        if(obj instanceof InExpression)
        {
            final InExpression expression = (InExpression)obj;
            // Two expressions are equal only when the superclass state matches and they have the
            // same property name and the same values in the same order.
            return super.equals(obj) && Objects.equals(_name, expression._name) && Objects.equals(_list, expression._list);
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), _name, _list);
    }
    
    private void toCase(String column, StringBuilder buf, boolean convertToLowerCase)
    {
    	buf.append(toCase(column, convertToLowerCase));
    }
    /**
     * Wraps the column or placeholder in LOWER(...) when case must be ignored and otherwise
     * returns it unchanged. For example, "?" becomes "LOWER(?)", so both sides of the comparison
     * are lower-cased.
     */
    private String toCase(String column, boolean convertToLowerCase)
    {
       String col = column;
        if (convertToLowerCase)
        {
            col = "LOWER(" + column + ")";
        }
        return col;   	
    }
    
    /**
     * @see blackboard.platform.query.impl.AliasedCriterion#generateSql(blackboard.platform.query.Criteria)
     */
    @Override
    public String generateSql(final Criteria criteria)
    {

        String[] columns = criteria.getQueryContext().getColumns(getAlias(), _name);
        // A property that maps to several columns is rejected with an exception rather than turned
        // into a multi-column IN.
        if (columns.length != 1)
        {
            throw new IllegalArgumentException("In criterion can only apply to one column.");
        }
        boolean convertToLowerCase = needsConversionToLowerCase(criteria);

        // The subquery form is used only when the list holds exactly one element and that element
        // is a Subquery. In any other list, every element becomes an ordinary placeholder.
        if (_list.size() == 1 && (_list.get(0) instanceof Subquery))
        {
            StringBuilder buf = new StringBuilder();
            toCase(columns[0], buf, convertToLowerCase);
            buf.append(" IN (");
            final Subquery sq = (Subquery)_list.get(0);
            buf.append(sq.generateSql(criteria));
            buf.append(')');
            return buf.toString();
        }
        else
        {
            StringBuilder buf = new StringBuilder();
            final String col = toCase(columns[0], convertToLowerCase);
    		int inExprLimit = criteria.getQueryContext().getDbType().getDML().getDefaultInExpressionParameterLimit();
    		// A limit of zero or less means no limit, so all values fall into one group.
    		inExprLimit = inExprLimit <= 0 ? Integer.MAX_VALUE : inExprLimit; 

    		// Example: with a limit of 2 and values a, b, c, the groups are [a, b] and [c], giving
    		// "col IN (?, ?) OR col IN (?)". An empty list produces no groups, so the text is
    		// empty.
    		List<List<Object>> groupedLists = Lists.partition(_list, inExprLimit);
            buf.append(groupedLists.stream().map(lst -> col + " IN (" + lst.stream().
            		map(v-> toCase("?", convertToLowerCase)).collect(Collectors.joining(", ")) +")").
            		collect(Collectors.joining(" OR ")));
            // Several OR-joined groups are wrapped in parentheses so they stay one condition when
            // combined with AND. A single group is returned bare.
            return (groupedLists.size() > 1 ? "(" + buf.toString() + ")" : buf.toString());
        }
    }

    /**
     * @see blackboard.platform.query.impl.AliasedCriterion#bind(java.sql.PreparedStatement, blackboard.platform.query.BindIndex,
     *      blackboard.platform.query.Criteria)
     */
    @Override
    public void bind(final PreparedStatement stmt, final BindIndex index, final Criteria criteria) throws SQLException
    {
        // The binder is looked up from the same alias and property name used for the column in
        // generateSql.
        Binder b = criteria.getQueryContext().getBinder(getAlias(), _name);
        if (_list.size() == 1 && (_list.get(0) instanceof Subquery))
        {
            final Subquery sq = (Subquery)_list.get(0);
            // The subquery binds its own parameters, so it must be bound at the same point as its
            // SQL appears.
            sq.bind(stmt, index, criteria);
        }
        else
        {
            // Values are bound in list order, the same order in which generateSql wrote the
            // placeholders across all groups.
            for(Object searchTerm : _list)
            {
                b.bind(stmt, index, searchTerm);
            }
        }
    }

    /**
     * @see blackboard.platform.query.ListCriterion#addValue(java.lang.Object)
     */
    @Override
    public ListCriterion addValue(final Object value)
    {
        // Returns this for chaining. Duplicates and nulls are appended as given.
        _list.add(value);
        return this;
    }

    private final String   _name;

    private final List<Object> _list;
}
