/*
 * Combines a start-date check and an end-date check into one condition. It holds when the current
 * time lies between the two columns, with a null start or null end treated as open. generateSql
 * and bind both visit the start part before the end part, which keeps SQL and bindings in the same
 * order, although both parts shown bind nothing.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class NowIsInRangeExpression extends AliasedCriterion
{
    public NowIsInRangeExpression(final String alias, final String start, final String end)
    {
        super(alias, true);
        _startExpression = new NowIsLaterThanStartDateExpression(alias, start);
        _endExpression = new NowIsEarlierThanEndDateExpression(alias, end);
    }

    /**
     * @see blackboard.platform.query.impl.AliasedCriterion#generateSql(blackboard.platform.query.Criteria)
     */
    @Override
    public String generateSql(final Criteria criteria)
    {
        // Example: for start s, end e and now text N, the result is "( ( s IS NULL OR s <= N ) AND
        // ( e IS NULL OR e >= N ) )".
        return "( " + _startExpression.generateSql(criteria) + " AND " + _endExpression.generateSql(criteria) + " )";
    }

    /**
     * @see blackboard.platform.query.impl.AliasedCriterion#bind(java.sql.PreparedStatement, blackboard.platform.query.BindIndex,
     *      blackboard.platform.query.Criteria)
     */
    @Override
    public void bind(final PreparedStatement stmt, final BindIndex index, final Criteria criteria) throws SQLException
    {
        // Bound in the same order as the parts appear in the SQL from generateSql.
        _startExpression.bind(stmt, index, criteria);
        _endExpression.bind(stmt, index, criteria);
    }

    private NowIsLaterThanStartDateExpression _startExpression;

    private NowIsEarlierThanEndDateExpression _endExpression;
}
