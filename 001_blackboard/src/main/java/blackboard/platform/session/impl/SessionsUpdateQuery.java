/*
 * Sets the timestamp column of rows in the sessions table to the current time for a set of session
 * IDs. updateSessionsTimestamp splits the IDs into groups no larger than the database's
 * IN-expression parameter limit and runs one query per group. Each query's prepareStatement builds
 * an UPDATE whose WHERE is an IN clause over the mapped session_id column. It binds the current
 * time first and the sorted IDs after it. The limit is read from the database type and kept in a
 * static field once it is nonzero.
 */
package blackboard.platform.session.impl;

import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.ModificationQuery;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.mapping.CalendarMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.query.SimpleDbMappingQueryContext;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.impl.SimpleCriteria;

import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class for updating Sessions Timestamp given set of session IDs.
 */
public class SessionsUpdateQuery extends ModificationQuery implements BbSessionDef
{
    private List<Id> _sessionIds;

    private final DbObjectMap _updateTimestampMap;

    /**
     * Zero means the limit has not been read yet; getMaxQueryParameters fills it lazily.
     */
    private static int _maxQueryParameters = 0;

    /**
     * Creates a SessionsUpdateQuery given set of sessionIds
     *
     * @param sessionIds The IDs of the sessions whose timestamp should be updated
     */
    SessionsUpdateQuery(Set<Id> sessionIds)
    {
        // Sorted copy of the session IDs
        _sessionIds = sessionIds.stream()
            .sorted()
            .collect(Collectors.toList());

        this._updateTimestampMap = new DbBbObjectMap(BbSessionImpl.class, "sessions");
        // Maps property "id" to column session_id, which lets buildInClause below refer to the
        // column by the name "id".
        this._updateTimestampMap.addMapping(new IdMapping("id", BbSessionImpl.DATA_TYPE, "session_id", Mapping.Use.OUTPUT, Mapping.Use.NONE, true));
        this._updateTimestampMap.addMapping(new CalendarMapping("Timestamp", "timestamp", Mapping.Use.NONE, Mapping.Use.INPUT, false));
    }

    @Override
    protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException
    {
        StringBuilder sql = new StringBuilder();

        sql.append("UPDATE sessions ");
        sql.append("SET timestamp = ? ");
        sql.append("WHERE ");

        SimpleDbMappingQueryContext qc = new SimpleDbMappingQueryContext();
        qc.registerMap(null, this._updateTimestampMap);

        Criteria c = new SimpleCriteria(qc);

        // The IN clause is generated from the same sorted list that the binding loop walks, so
        // placeholders and bound IDs line up in order.
        c.add(QueryUtil.buildInClause(c.createBuilder(), "id", this._sessionIds));

        sql.append(c.generateSql());

        PreparedStatement stmt = con.prepareStatement(sql.toString());
        // Parameter 1 is the SET value, so IDs start at index 2; for three IDs they fill
        // parameters 2, 3 and 4.
        stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));

        int index = 2;
        for (Id sessionId : this._sessionIds)
        {
            Bb5Util.setId(stmt, index++, sessionId);
        }

        return stmt;
    }

    /**
     * Gets the maximum number of query parameters that can be
     * used in a single update statement
     *
     * @return The maximum parameter limit
     */
    public static synchronized int getMaxQueryParameters()
    {
        // The method is synchronized, so concurrent first callers do not both query the database
        // type while the field is still zero.
        if (_maxQueryParameters == 0)
        {
            _maxQueryParameters = BbDatabase.getDefaultInstance()
                    .getType()
                    .getDML()
                    .getDefaultInExpressionParameterLimit();
        }

        return _maxQueryParameters;
    }
    
    /**
     * Update timestamp for given set of session IDs
     *
     * @param sessionIds Set of sessionIds to update
     */
    public static void updateSessionsTimestamp(Set<Id> sessionIds)
    {
        // With a limit of 1000, 2500 IDs give groups of 1000, 1000 and 500, one UPDATE each; an
        // empty set gives no groups and runs no statement.
        Iterables.partition(sessionIds, getMaxQueryParameters())
            .forEach(sessionIdList -> {
                try
                {
                    // The partition yields a List while the constructor takes a Set, so the group
                    // is copied; the constructor sorts it again.
                    SessionsUpdateQuery query = new SessionsUpdateQuery(new HashSet<>(sessionIdList));

                    query.run();
                }
                catch (PersistenceException ex)
                {
                    // Only PersistenceException is caught, so a failed group is logged and later
                    // groups still run; any other exception leaves forEach and skips the rest.
                    String sessionIdsString = sessionIdList.stream().map(sessionId -> Bb5Util.getIdValue(sessionId)).collect(Collectors.joining(","));
                    LogServiceFactory.getInstance().logError(MessageFormat.format("Exception updating the following {0} sessions: {1}", sessionIdList.size(), sessionIdsString), ex);
                }
            });

    }
}
