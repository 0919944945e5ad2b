/*
 * Renders a condition that a row's end column is either null or not earlier than the database's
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

public class NowIsEarlierThanEndDateExpression extends AliasedCriterion
{
    public NowIsEarlierThanEndDateExpression(final String alias, final String end)
    {
        super(alias, false);
        _endColumn = end;
    }

    /**
     * @see blackboard.platform.query.impl.AliasedCriterion#generateSql(blackboard.platform.query.Criteria)
     */
    @Override
    public String generateSql(final Criteria criteria)
    {
        // Only the first mapped column is used. A mapping with no columns throws
        // ArrayIndexOutOfBoundsException here.
        String endColumn = criteria.getQueryContext().getColumns(getAlias(), _endColumn)[0];

        return new StrSubstitutor(ImmutableMap.<String, String> builder().put("end_column", endColumn).put("now", criteria.getQueryContext().getDbType().getFunctions().now()).build()).replace(sqlTemplate);
    }

    /**
     * @see blackboard.platform.query.impl.AliasedCriterion#bind(java.sql.PreparedStatement, blackboard.platform.query.BindIndex,
     *      blackboard.platform.query.Criteria)
     */
    @Override
    public void bind(final PreparedStatement stmt, final BindIndex index, final Criteria criteria) throws SQLException
    {

    }

    /**
     * Example: with column c and now text N, the result is "( c IS NULL OR c >= N )". A null end
     * therefore counts as open-ended.
     */
    private static String sqlTemplate = "( ${end_column} IS NULL OR ${end_column} >= ${now} )";

    private String        _endColumn;
}
