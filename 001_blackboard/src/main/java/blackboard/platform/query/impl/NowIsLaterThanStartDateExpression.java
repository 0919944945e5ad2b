/*
 * Renders a condition that a row's start column is either null or not later than the database's
 * current time. A fixed template is filled with the mapped column and the dialect's now function.
 * bind does nothing, because the resulting SQL contains no placeholders.
 */
package blackboard.platform.query.impl;

import blackboard.platform.query.BindIndex;
import blackboard.platform.query.Criteria;

import com.google.common.collect.ImmutableMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.lang.text.StrSubstitutor;

public class NowIsLaterThanStartDateExpression extends AliasedCriterion
{

    public NowIsLaterThanStartDateExpression(final String alias, final String start)
    {
        super(alias, false);
        _startColumn = start;
    }

    /**
     * @see blackboard.platform.query.impl.AliasedCriterion#generateSql(blackboard.platform.query.Criteria)
     */
    @Override
    public String generateSql(final Criteria criteria)
    {
        // Only the first mapped column is used. A mapping with no columns throws
        // ArrayIndexOutOfBoundsException here.
        String startColumn = criteria.getQueryContext().getColumns(getAlias(), _startColumn)[0];

        return new StrSubstitutor(ImmutableMap.<String, String> builder().put("start_column", startColumn).put("now", criteria.getQueryContext().getDbType().getFunctions().now()).build()).replace(sqlTemplate);
    }

    /**
     * @see blackboard.platform.query.impl.AliasedCriterion#bind(java.sql.PreparedStatement, blackboard.platform.query.BindIndex,
     *      blackboard.platform.query.Criteria)
     */
    @Override
    public void bind(final PreparedStatement stmt, final BindIndex index, final Criteria criteria) throws SQLException
    {
    }

    private String        _startColumn;

    /**
     * Example: with column c and now text N, the result is "( c IS NULL OR c <= N )". A null start
     * therefore counts as already started.
     */
    private static String sqlTemplate = "( ${start_column} IS NULL OR ${start_column} <= ${now} )";
}
