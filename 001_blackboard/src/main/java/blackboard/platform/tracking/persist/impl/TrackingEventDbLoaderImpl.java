/*
 * Loads the tracking events of one course or one user, ordered by timestamp. Each public method
 * builds a small query object that writes its own SQL, runs it through _pm.runDbQuery with the
 * caller's connection or null, and then reads the unmarshalled list back from that query. The
 * one-argument overloads pass null in place of a connection. Both queries select the mapped
 * columns under one table alias, which the unmarshaller also uses to read the columns.
 */
package blackboard.platform.tracking.persist.impl;

import blackboard.persist.DataList;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.platform.tracking.persist.TrackingEventDbLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TrackingEventDbLoaderImpl extends NewBaseDbLoader<TrackingEvent> implements TrackingEventDbLoader {

    public TrackingEventDbLoaderImpl() {
        super();
    }

    @Override
    public DataList<TrackingEvent> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException {
        // Passing null leaves connection handling to _pm.runDbQuery instead of using a connection
        // the caller owns.
        return loadByCourseId(courseId, null);
    }

    @Override
    public DataList<TrackingEvent> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException {
        LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);
        _pm.runDbQuery(query, con);

        // getResults is read only after runDbQuery, since the query collects its rows while it
        // runs.
        return query.getResults();
    }

    @Override
    public DataList<TrackingEvent> loadByUserId(Id userId) throws PersistenceException {
        return loadByUserId(userId, null);
    }

    /* (non-Javadoc)
     * @see blackboard.platform.tracking.persist.TrackingEventDbLoader#loadByUserId(blackboard.persist.Id, java.sql.Connection)
     */
    @Override
    public DataList<TrackingEvent> loadByUserId(Id userId, Connection con) throws PersistenceException {
        LoadByUserIdQuery query = new LoadByUserIdQuery(userId);
        _pm.runDbQuery(query, con);

        return query.getResults();
    }

    /**
     * Selects one course's events; the alias given to the unmarshaller must equal the one written
     * into the SQL, or the mapped columns will not line up.
     */
    private static class LoadByCourseIdQuery extends DataListSelectQuery<TrackingEvent> {

        private static final String TRACKINGEVENT_TABLE_ALIAS = "act_acc";
        private Id _courseId = Id.UNSET_ID;

        public LoadByCourseIdQuery(Id courseId) {
            super(new DbBbObjectMapUnmarshaller(TrackingEventDbMap.MAP, TRACKINGEVENT_TABLE_ALIAS));

            _courseId = courseId;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            // The column list is built with the alias, so the FROM clause below must declare the
            // same alias.
            sql.append(TrackingEventDbMap.MAP.getSelectColumnListSql(TRACKINGEVENT_TABLE_ALIAS));
            sql.append(" FROM  ");
            sql.append(TrackingEventDbMap.MAP.getTableName());
            sql.append(" ");
            sql.append(TRACKINGEVENT_TABLE_ALIAS);
            sql.append(" WHERE course_pk1 = ?");
            sql.append(" ORDER BY timestamp");

            // Scroll-insensitive, read-only statement with a single placeholder for the course id.
            PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // Binds the id to parameter 1, the course_pk1 placeholder.
            Bb5Util.setId(stmt, 1, _courseId);
            return stmt;
        }
    }

    /**
     * Same shape as the course query, but filtered on user_pk1.
     */
    private static class LoadByUserIdQuery extends DataListSelectQuery<TrackingEvent> {

        private static final String TRACKINGEVENT_TABLE_ALIAS = "act_acc";
        private Id _userId = Id.UNSET_ID;

        public LoadByUserIdQuery(Id userId) {
            super(new DbBbObjectMapUnmarshaller(TrackingEventDbMap.MAP, TRACKINGEVENT_TABLE_ALIAS));
            _userId = userId;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append(TrackingEventDbMap.MAP.getSelectColumnListSql(TRACKINGEVENT_TABLE_ALIAS));
            sql.append(" FROM  ");
            sql.append(TrackingEventDbMap.MAP.getTableName());
            sql.append(" ");
            sql.append(TRACKINGEVENT_TABLE_ALIAS);
            sql.append(" WHERE user_pk1 = ?");
            sql.append(" ORDER BY timestamp");

            PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // Asks the driver to fetch up to 1000 rows per round trip, a hint only; the course
            // query keeps the driver's default.
            stmt.setFetchSize(1000);
            Bb5Util.setId(stmt, 1, _userId);
            return stmt;
        }
    }
}
