/*
 * Loads content review status records (ContentStatus rows of course_contents_reviewed) in several
 * shapes, each through a filtered view of ContentStatusDbMap.MAP. Single-id and single-user
 * lookups all funnel into loadByContentIdsAndUserIds, which builds an IN-criteria select over five
 * stored columns. Course-wide lookups use two nested query classes that write their own SQL. The
 * per-content and per-course-and-user loads first ask the calculated grade helper to refresh
 * grades, then report availability through the content_is_available database function, whose call
 * text getContentAvailableFunction builds for the current database type. Overloads without a
 * Connection pass null to the versions that take one.
 */
package blackboard.persist.content.impl;

import blackboard.data.content.ContentStatus;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.Queries;
import blackboard.persist.content.ContentStatusDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.query.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ContentStatusDbLoaderImpl extends NewBaseDbLoader<ContentStatus> implements ContentStatusDbLoader
{
    @Override
    public List<ContentStatus> loadByContentId(Id contentId) throws PersistenceException
    {
        return loadByContentId(contentId, null);
    }

    @Override
    public List<ContentStatus> loadByContentId(Id contentId, Connection con) throws PersistenceException
    {
        // Each field list narrows its base map to these properties, so the status rows this method
        // returns carry review date, rule and group availability plus the user's name fields and
        // course role, but not State.
        final String[] _userFields =
            new String[] { "UserName", "Title", "FamilyName", "GivenName", "MiddleName", "OtherName", "Suffix" };
        final String[] _memberFields = new String[] { "Role" };
        final String[] _statusFields = new String[] { "ReviewedDate", "PassesRule", "AvailGroup" };

        final DbObjectMap _userMap = new FilteredDbObjectMap(UserDbMap.MAP, _userFields);
        final DbObjectMap _memberMap = new FilteredDbObjectMap(CourseMembershipDbMap.MAP, _memberFields);
        final DbObjectMap _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);

        // Refresh Calculated Grade.
        AvailabilityRuleCalculatedGradeHelper.get().refreshGradesForAllMembersByContentId(contentId);

        // The grade refresh above runs, and any failure in it is thrown, before this select is
        // created or run. The SQL comes from a named external query whose only bound value is
        // content_id.
        TypedExternalSelectQuery<ContentStatus> query =
            Queries.<ContentStatus>createSelect("content/content_db_specific/content.status_by_contentid");

        query.setValue("content_id", contentId);

        // The row handler is created once per call, so the _hasUnmarshaller flag tracks only the
        // rows of this one query.
        query.setRowHandler(new RowHandler() {
            boolean _hasUnmarshaller = false;

            @Override
            public Object processRow(SelectQuery selectQuery, ResultSet rst) throws SQLException, PersistenceException
            {
                ExternalSelectQuery externalQuery = (ExternalSelectQuery)selectQuery;
                DbBbObjectMapUnmarshaller um =
                    externalQuery.<DbBbObjectMapUnmarshaller> buildDbBbObjectMapUnmarshaller(_statusMap);

                // Nested User and Membership mappings, with an empty column prefix, are added only
                // on the first row this handler processes.
                if (!_hasUnmarshaller) {
                    um.addNestedMapping("User", _userMap, "");
                    um.addNestedMapping("Membership", _memberMap, "");
                    _hasUnmarshaller = true;
                }

                // Each row yields one ContentStatus, which the query gathers for QueryLoader
                // below.
                return um.unmarshall();
            }

        });

        // con may be null when the caller used the one-argument overload.
        query.run(con);

        return new QueryLoader<ContentStatus>().getResults(query);
    }

    @Override
    public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId) throws PersistenceException
    {
        return loadByContentIdAndUserId(contentId, userId, null);
    }

    @Override
    public ContentStatus loadByContentIdAndUserId(Id contentId, Id userId, Connection con)
        throws PersistenceException
    {
        // Both ids are wrapped in one-element lists; the first row found is returned, or null when
        // no status exists. With no ORDER BY, which row counts as first is not fixed when several
        // match.
        return loadByContentIdsAndUserIds(Arrays.asList(contentId), Arrays.asList(userId), con)
            .stream().findFirst().orElse(null);
    }

    @Override
    public List<ContentStatus> loadByContentIdsAndUserId(List<Id> contentIds, Id userId, Connection con)
        throws PersistenceException
    {
        return loadByContentIdsAndUserIds(contentIds, Arrays.asList(userId), con);
    }

    @Override
    public List<ContentStatus> loadByContentIdAndUserIds(Id contentId, List<Id> userIds, Connection con)
        throws PersistenceException
    {
        return loadByContentIdsAndUserIds(Arrays.asList(contentId), userIds, con);
    }

    @Override
    public List<ContentStatus> loadByContentIdsAndUserIds(List<Id> contentIds, List<Id> userIds, Connection con)
        throws PersistenceException
    {
        // An empty list result comes back only when both lists are empty. If just one is empty,
        // only the other filter is applied: contentIds empty with userIds [u1] loads every status
        // of u1 across all content.
        if (CollectionUtils.isEmpty(contentIds) && CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyList();
        }

        // Unlike loadByContentId, this list takes id and State but not PassesRule or AvailGroup,
        // so no function call is added to the select.
        final String[] _statusFields = new String[] { "id", "UserId", "ContentId", "State", "ReviewedDate" };
        final SimpleSelectQuery query = new SimpleSelectQuery(new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields));
        final Criteria c = query.getCriteria();

        if (!CollectionUtils.isEmpty(contentIds)) {
            // Each non-empty list becomes an IN condition, and both conditions must hold when both
            // are given.
            c.add(c.in("ContentId", contentIds.toArray()));
        }

        if (!CollectionUtils.isEmpty(userIds)) {
            c.add(c.in("UserId", userIds.toArray()));
        }

        return loadList(query, con);
    }

    @Override
    public List<ContentStatus> loadByCourseId(Id courseId) throws PersistenceException
    {
        return loadByCourseId(courseId, null);
    }

    @Override
    public List<ContentStatus> loadByCourseId(Id courseId, Connection con) throws PersistenceException
    {
        // Reads only rows already stored for the course and does no grade refresh.
        LoadByCourseIdQuery query = new LoadByCourseIdQuery(courseId);
        return super.loadList(query, con);
    }

    @Override
    public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId) throws PersistenceException
    {
        return loadByCourseIdAndUserId(courseId, userId, null);
    }

    @Override
    public List<ContentStatus> loadByCourseIdAndUserId(Id courseId, Id userId, Connection con)
        throws PersistenceException
    {
        // The grade refresh for this user and course runs inside the query's constructor, before
        // loadList executes any SQL.
        LoadByCourseIdAndUserIdQuery query = new LoadByCourseIdAndUserIdQuery(courseId, userId);
        return super.loadList(query, con);
    }

    @Override
    public List<ContentStatus> loadStatusByContentId(Id contentId) throws PersistenceException
    {
        // Same columns as loadByContentIdsAndUserIds but a single equality filter, no grade
        // refresh and always a null connection.
        final String[] _statusFields = new String[] { "id", "UserId", "ContentId", "State", "ReviewedDate" };
        final SimpleSelectQuery query = new SimpleSelectQuery(new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields));
        query.addWhere("ContentId", contentId);
        return loadList(query, null);
    }

    /**
     * Returns one row per content item in the course, reviewed or not, carrying that user's review
     * date, the content_is_available result as PassesRule and a Y/N AvailGroup flag.
     */
    private static class LoadByCourseIdAndUserIdQuery extends UnmarshallSelectQuery
    {
        private final Id _courseId;
        private final Id _userId;

        private static DbObjectMap _statusMap;
        /**
         * The field list and its map are static, built once in the static block and shared by
         * every instance.
         */
        private static final String[] _statusFields = new String[] { "ContentId", "ReviewedDate", "PassesRule", "AvailGroup" };

        static {
            _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
        }

        /**
         * If the refresh throws a PersistenceException, the query object is never built and
         * nothing is loaded.
         */
        public LoadByCourseIdAndUserIdQuery(Id courseId, Id userId) throws PersistenceException
        {
            // Refresh Calculated Grade.
            AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserId(userId, courseId);
            _courseId = courseId;
            _userId = userId;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller()
        {
            return new DbBbObjectMapUnmarshaller(_statusMap);
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
            PreparedStatement stmt = null;

            // cc.pk1 is selected twice; the copy aliased course_contents_pk1 is the column the
            // ContentId mapping reads.
            final StringBuilder sql = new StringBuilder(
                "SELECT cc.pk1, cc.pk1 AS course_contents_pk1, ccr.review_date, ");

            // The function text holds the first ? placeholder, which is bound to the user id.
            sql.append(ContentStatusDbLoaderImpl.getContentAvailableFunction(_bbDatabase)).append(" AS PassesRule, ");
            // AvailGroup is 'Y' when the content is not group content, or when it is assigned to
            // an available group the user belongs to; otherwise 'N'.
            sql.append(
                " CASE " +
                "       WHEN cc.is_group_content = 'N' THEN 'Y' " +
                "       WHEN ccg.assigned_ind = 'Y' AND gu.groups_pk1 IS NOT NULL THEN 'Y' " +
                "        ELSE 'N'" +
                "     END  AvailGroup ");
            // Only the user's active enrollment (row_status = 0) joins; reviews join through that
            // enrollment, so without one review_date is null. Because group_users joins per
            // membership, a user in two groups gets two rows for each content item.
            sql.append(
                "FROM course_contents cc " +
                "      LEFT JOIN course_users cu " +
                "        ON cu.crsmain_pk1 = cc.crsmain_pk1 AND cu.users_pk1 = ? AND cu.row_status = 0 " +
                "      LEFT JOIN course_contents_reviewed ccr " +
                "        ON cu.users_pk1 = ccr.users_pk1 AND cc.pk1 = ccr.course_contents_pk1 " +
                "      LEFT JOIN group_users gu " +
                "        ON gu.course_users_pk1 = cu.pk1 " +
                "      LEFT JOIN groups g " +
                "        ON gu.groups_pk1 = g.pk1 AND g.available_ind = 'Y' " +
                "      LEFT JOIN course_content_group ccg " +
                "        ON ccg.course_contents_pk1 = cc.pk1 AND g.pk1 = ccg.groups_pk1 ");
            // The course id fills the third and last placeholder.
            sql.append("WHERE cc.crsmain_pk1 = ?");

            stmt = con.prepareStatement(sql.toString());
            int index = 1;
            // Bind order must follow the placeholders: user id in the function call, user id in
            // the course_users join, then course id.
            Bb5Util.setId(stmt, index++, _userId);
            Bb5Util.setId(stmt, index++, _userId);
            Bb5Util.setId(stmt, index++, _courseId);
            return stmt;
        }
    }

    // Load the existing data in the DB
    private static class LoadByCourseIdQuery extends UnmarshallSelectQuery
    {
        /**
         * Course whose stored review rows are loaded; set once in the constructor.
         */
        Id _courseId;
        static DbObjectMap _statusMap;
        static String[] _statusFields = new String[] { "ReviewedDate", "ContentId", "UserId", "id", "State" };

        static {
            _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
        }

        private LoadByCourseIdQuery(Id courseId)
        {
            _courseId = courseId;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller()
        {
            return new DbBbObjectMapUnmarshaller(_statusMap);
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException
        {
            StringBuilder sql = new StringBuilder();
            // The inner join returns only content that has review rows, and the five columns match
            // the five mapped fields.
            sql.append("select ccr.pk1, ccr.course_contents_pk1, ccr.users_pk1, ccr.review_date, ccr.state ")
                .append("from course_contents_reviewed ccr, course_contents cc ")
                .append("where cc.pk1=ccr.course_contents_pk1 ")
                .append("and cc.crsmain_pk1 = ?");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _courseId);

            return stmt;
        }
    }

    /**
     * Builds the content_is_available call text, prefixed with a schema name when the database
     * type requires one, for example "content_is_available( cc.pk1, ?, ..., cc.end_date, <now> )".
     * It contains one ? placeholder the caller must bind, and it expects the course_contents table
     * aliased as cc.
     */
    private static StringBuilder getContentAvailableFunction(BbDatabase bbDatabase)
    {
        final StringBuilder sql = new StringBuilder();
        // Both the schema rule and the current-time expression come from the active database type.
        final DbTypeFunctions functions = bbDatabase.getType().getFunctions();

        if (functions.requiresSchemaNameForUserFunctions()) {
            sql.append(functions.getSchemaNameForUserFunctions()).append(".");
        }

        // content_is_available(pk1,userid,avalible_ind,partial_availble_ind,handle,host,date,{fn now()})
        sql
            .append("content_is_available( ")
            .append("cc.pk1, ?, cc.available_ind, cc.partially_visible_ind, cc.cnthndlr_handle, cc.web_url_host, ")
            .append("cc.start_date, cc.end_date, ")
            .append(functions.now())
            .append(" )");

        // The caller appends this builder into its own SQL.
        return sql;
    }
}
