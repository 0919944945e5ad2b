/*
 * Loads discussion-board messages from msg_main, optionally with attachments, author names, tags,
 * per-user read and flag status, and reply counts. Public methods are mostly overload chains that
 * end in a variant taking a Connection, which gets null when the caller gives none. That variant
 * builds a query and hands it to the inherited loadObject or loadList, to _pm, or to a
 * JdbcQueryHelper. Queries are SimpleSelectQuery or SimpleJoinQuery over MessageDbMap.MAP, named
 * ExternalSelectQuery templates steered by setValue and setVariable, nested SelectQuery subclasses
 * that write their own SQL, or stored procedures. Shared row handlers build each Message with a
 * MessageStatus, and private helpers then attach tags, topics, counts or response trees.
 */
package blackboard.persist.discussionboard.impl;

import blackboard.base.BbEnum;
import blackboard.base.BbList;
import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership.RoleBucket;
import blackboard.data.course.Group;
import blackboard.data.discussionboard.FirstAndOtherLevelReplyCounts;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.Message.MessageGroupCriteria;
import blackboard.data.discussionboard.Message.MessageLifecycle;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.MessageGroupByUserIdWhereColumnEquals;
import blackboard.data.discussionboard.MessageIndicator;
import blackboard.data.discussionboard.MessageStatus;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.db.DbTypeDML;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.db.SQLFunction;
import blackboard.persist.DataList;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.PkId;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.content.impl.LinkDbMap;
import blackboard.persist.discussionboard.ForumDbLoader;
import blackboard.persist.discussionboard.MessageAttachmentDbLoader;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.CountResultHandler;
import blackboard.persist.impl.CursorResultStoredProcedureQuery;
import blackboard.persist.impl.DataListSelectQuery;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.IdWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.LazyDataListSelectQuery;
import blackboard.persist.impl.MultipleResultSetDataList;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.ResultSetDataList;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleCountQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleJoinQuery.JoinType;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.StoredProcedureQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalQueryPatterns;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.StringWrapper;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.query.DbObjectMapSubquery;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.intl.BundleManagerExFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.rest.util.ISODate;
import blackboard.platform.tagging.Tag;
import blackboard.util.CollectionUtils;
import blackboard.util.StringUtil;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

/**
 * Declares only static constants, so it keeps no per-call state; database access comes from
 * inherited members such as _bbDatabase, _pm, loadObject and loadList.
 */
public class MessageDbLoaderImpl extends NewBaseDbLoader<Message> implements MessageDbLoader {

    /**
     * Table aliases for the SimpleJoinQuery loads by grade column status: "m" for messages, "f"
     * for forums and "c" for conferences. Some criteria there use the letter "c" directly rather
     * than the constant, so the strings must stay in step.
     */
    private static final String MESSAGE_ALIAS    = "m";
    private static final String FORUM_ALIAS      = "f";
    private static final String CONFERENCE_ALIAS = "c";
    /**
     * Given to both GradableItem joins in loadByForumIdAndGradeColumnDeletedStatus and to the
     * single one in loadByMessageIdsAndGradeColumnDeletedStatus.
     */
    private static final String GRADEBOOK_MAIN_ALIAS = "g";
    /**
     * Tail of the scalar subquery that LoadTopThreadByIdQuery opens with "pk1 = (SELECT". Its "?"
     * is the second bound parameter, and its closing parenthesis ends that subquery.
     */
    private static final String THREAD_PK1_CLAUSE = " FROM msg_main child WHERE child.pk1 = ?)";

    /**
     * Loads a message by it's unique id.
     *
     * @param id
     *            Message unique identifier.
     * @return The specified <code>Message</code>.
     * @throws KeyNotFoundException
     *             If the specified message was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final Message loadById(Id id) throws KeyNotFoundException, PersistenceException {
        return loadById(id, null);
    }

    /**
     * Loads a message by it's unique id.
     *
     * @param id
     *            Message unique identifier.
     * @param con
     *            Database connection.
     * @return The specified <code>Message</code>.
     * @throws KeyNotFoundException
     *             If the specified message was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final Message loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        // Light, shallow load: no attachment join and no responses.
        return loadById(id, con, false);
    }

    /**
     * Loads a message by it's unique id.
     *
     * @param id
     *            Message unique identifier.
     * @param bHeavy
     *            Whether to also load the message attachment.
     * @return The specified <code>Message</code>.
     * @throws KeyNotFoundException
     *             If the specified message was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final Message loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException,
        PersistenceException {
        // Shallow load; bHeavy is the only flag that changes the query.
        return loadById(id, con, bHeavy, false);
    }

    /**
     * Loads a message by it's unique id. If <code>bDeep</code> is specified then the direct responses to the
     * message are loaded as well.
     *
     * @param id
     *            Message unique identifier.
     * @param bHeavy
     *            Whether to also load the message attachment.
     * @param bDeep
     *            If <code>true</code> then load the message and its direct responses. If <code>false</code> then
     *            load only the message.
     * @return The specified <code>Message</code>.
     * @throws KeyNotFoundException
     *             If the specified message was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final Message loadById(Id id, Connection con, boolean bHeavy, boolean bDeep) throws KeyNotFoundException,
        PersistenceException {
        SelectQuery query;
        // A heavy load goes through HeavyLoadByIdQuery, which joins the attachment table so the
        // message comes back with its attachment set. A light load filters MessageDbMap.MAP on the
        // "id" field alone.
        if (bHeavy) {
            query = new HeavyLoadByIdQuery(id);
        } else {
            SimpleSelectQuery squery = new SimpleSelectQuery(MessageDbMap.MAP);
            squery.addWhere("id", id);
            query = squery;
        }
        // msg is tested for null below before any responses are loaded for it.
        Message msg = super.loadObject(query, con);
        // Only direct replies are fetched, meaning rows whose msgmain_pk1 is this message, ordered
        // by dtcreated. Replies to those replies are not loaded, so a deep load goes one level
        // down.
        if ((bDeep == true) && (msg != null)) {
            BbList<Message> responses = loadResponsesById(msg.getId(), con);
            msg.setResponses(responses);
        }
        return msg;
    }// loadById()

    /**
     * Loads the top-level message of the thread that contains the specified message.
     *
     * @param id
     *            Message unique identifier.
     * @return The top-level <code>Message</code> of the thread.
     * @throws KeyNotFoundException
     *             If the specified message was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public Message loadTopThreadById(Id id) throws KeyNotFoundException, PersistenceException
    {
        return loadTopThreadById(id, null);
    }

    /**
     * Loads the top-level message of the thread that contains the specified message.
     *
     * @param id
     *            Message unique identifier.
     * @param con
     *            Database connection.
     * @return The top-level <code>Message</code> of the thread.
     * @throws KeyNotFoundException
     *             If the specified message was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public Message loadTopThreadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
    {
        // The query resolves the root from the message's stored thread_pk1, or from the
        // msg_ancestor_pk1 database function when that column is null, and then loads that root
        // row.
        SelectQuery query = new LoadTopThreadByIdQuery(id);
        return super.loadObject(query, con);
    }

    /**
     * Loads all message response to a specified message.
     *
     * @param id
     *            Message unique identifier.
     * @return All message responses to the specified message.
     * @throws KeyNotFoundException
     *             If the specified message was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    public final BbList<Message> loadResponsesById(Id id, Connection con) throws KeyNotFoundException,
        PersistenceException {
        // Returns one level of replies ordered by creation time; responses to those replies are
        // not loaded.
        SelectQuery query = new LoadResponsesByIdQuery(id);
        return super.loadList(query, con);
    }// loadResponsesById()

    /**
     * Loads the top-level messages of a forum. A light, non-deep load is performed.
     *
     * @param forumId
     *            Unique forum id.
     * @return The list of top-level messages in the forum specified by <code>forumId</code>.
     * @throws KeyNotFoundException
     *             If the specified forum was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final BbList<Message> loadByForumId(Id forumId) throws KeyNotFoundException, PersistenceException {
        return loadByForumId(forumId, null);
    }

    /**
     * Loads the top-level messages of a forum. A light, non-deep load is performed.
     *
     * @param forumId
     *            Unique forum id.
     * @param con
     *            Database connection.
     * @return The list of top-level messages in the forum specified by <code>forumId</code>.
     * @throws KeyNotFoundException
     *             If the specified forum was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final BbList<Message> loadByForumId(Id forumId, Connection con) throws KeyNotFoundException,
        PersistenceException {
        // Neither deep nor heavy: only top-level messages, without attachments or tags, ordered by
        // PostDate.
        return loadByForumId(forumId, con, false, false);
    }

    /**
     * Loads all messages in a forum given the forum id and message lifecycle status.
     *
     * @param forumId
     *            Unique forum id.
     * @param ml
     *            Message MessageLifecycle.
     * @return The list of all messages in the forum specified by <code>forumId</code>.
     * @throws KeyNotFoundException
     *             If the specified forum was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final BbList<Message> loadByForumIdAndLifeCycle(Id forumId, MessageLifecycle ml) throws KeyNotFoundException,
        PersistenceException {
        return loadByForumIdAndLifeCycle(forumId, ml, null);
    }

    /**
     * Loads all messages in a forum given the forum id and message lifecycle status.
     *
     * @param forumId
     *            Unique forum id.
     * @param ml
     *            Message MessageLifecycle.
     * @param con
     *            Database connection.
     * @return The list of all messages in the forum specified by <code>forumId</code>.
     * @throws KeyNotFoundException
     *             If the specified forum was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final BbList<Message> loadByForumIdAndLifeCycle(Id forumId, MessageLifecycle ml, Connection con)
        throws KeyNotFoundException, PersistenceException {
        // Unlike loadByForumId there is no ParentId filter, so replies at every depth are included
        // when they carry the given lifecycle.
        SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP);
        query.addWhere("ForumId", forumId);
        query.addWhere("Lifecycle", ml);
        // Sorted alphabetically by Subject rather than by date.
        query.addOrderBy("Subject");
        return super.loadList(query, con);
    }

    @Override
    public List<Message> loadImmediateChildrenByMessageId(Id parentId) throws PersistenceException, KeyNotFoundException {
        return loadImmediateChildrenByMessageId(parentId, null);
    }

    @Override
    public List<Message> loadImmediateChildrenByMessageId(Id parentId, Connection con) throws PersistenceException,
        KeyNotFoundException {
        // One level only: rows whose ParentId equals parentId, with no ordering applied.
        SimpleSelectQuery squery = new SimpleSelectQuery(MessageDbMap.MAP);
        squery.addWhere("ParentId", parentId);
        return super.loadList(squery, con);
    }

    @Override
    public Map<Id, Id> loadImmediateChildrenIdsWithUserIdsByMessageId(Id parentId, Connection con)
        throws PersistenceException, KeyNotFoundException {
        // Reads just the two key columns, so no Message objects are built.
        String querySql = "SELECT mm.pk1, mm.users_pk1 FROM msg_main mm WHERE mm.msgmain_pk1 = ?";
        JdbcQueryHelper query = null;
        // Keyed by child message id, with the author's user id as the value; a HashMap keeps no
        // row order.
        Map<Id, Id> results = new HashMap<Id, Id>();

        try {
            query = new JdbcQueryHelper(querySql);
            query.setId(1, parentId);

            while (query.next()) {
                // Column 1 becomes a Message id and column 2 a User id.
                results.put(query.getId(1, Message.DATA_TYPE), query.getId(2, User.DATA_TYPE));
            }
        } catch (Exception e) {
            throw new PersistenceException("Failed to retrieve child messages for message id: " + parentId, e);
        } finally {
            // The helper is closed on success and on failure.
            if (query != null) {
                query.close();
            }
        }

        return results;
    }

    @Override
    public Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id parentId) throws PersistenceException,
        KeyNotFoundException {
        return loadAllChildrenIdsWithUserIdsByMessageId(parentId, null);
    }

    @Override
    public Map<Id, Id> loadAllChildrenIdsWithUserIdsByMessageId(Id parentId, Connection con) throws PersistenceException,
        KeyNotFoundException {
        // Walks the reply tree breadth first, one level per loop pass. Take a root R with replies
        // A and B, where A has reply C: the first map is {A, B}, the next pass queries A and B and
        // yields {C}, and the pass after that queries C and yields an empty map. The loop then
        // ends with {A, B, C}. The starting message itself never appears in the result.
        Map<Id, Id> listToLoadChildrenOf = loadImmediateChildrenIdsWithUserIdsByMessageId(parentId, con);
        Map<Id, Id> listToReturn = new HashMap<Id, Id>();

        while (!listToLoadChildrenOf.isEmpty()) {
            // Each level is merged before the next one is fetched, so the loop stops as soon as a
            // level has no children.
            listToReturn.putAll(listToLoadChildrenOf);

            // Issues one query for each message of the current level.
            listToLoadChildrenOf = loadAllChildrenByMessageIdHelper(listToLoadChildrenOf, con);
        }

        return listToReturn;
    }

    /**
     * Merges the immediate children of every message in parentMessages into one map; ids are map
     * keys, so each child appears once.
     */
    private Map<Id, Id> loadAllChildrenByMessageIdHelper(Map<Id, Id> parentMessages, Connection con)
        throws PersistenceException, KeyNotFoundException {
        Map<Id, Id> listToReturn = new HashMap<Id, Id>();

        for (Iterator<Id> it = parentMessages.keySet().iterator(); it.hasNext();) {
            Id messageId = it.next();
            listToReturn.putAll(loadImmediateChildrenIdsWithUserIdsByMessageId(messageId, con));
        }

        return listToReturn;
    }

    @Override
    public Id loadThreadIdByLinkRefId(Id courseId, final String linkRefId) throws PersistenceException {

        // The SQL lives in the named external template; courseId and linkrefid are supplied to it
        // below.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                                "discussionboard/message/load_message_id_by_linkrefid");
        query.addMap(MessageDbMap.MAP);
        query.setValue("courseId", courseId);
        query.setValue("linkrefid", new StringWrapper(linkRefId, false));
        // Reads at most the first row. Column 1 is wrapped as an Id of Forum.DATA_TYPE in a
        // singleton list, and no row gives an empty list.
        query.setResultHandler((query1, rst) -> {
            if (rst.next()) {
                return Collections.singletonList(Id.generateId(Forum.DATA_TYPE, rst.getLong(1)));
            }
            return Collections.emptyList();
        });
        query.run(null);

        return (Id) query.getResult();
    }

    @Override
    public List<Message> loadAllPotentialMessageListByCourseId(Id courseId) throws PersistenceException {
        // Lists the messages the named template selects for the course, mapped through
        // MessageDbMap.MAP.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/load_potential_message_list_by_course_id");
        query.addMap(MessageDbMap.MAP);
        query.setValue("courseId", courseId);
        return loadList(query, null);
    }

    @Override
    public Message loadThreadByLinkRefId(Id courseId, final String linkRefId) throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                                "discussionboard/message/load_message_by_linkrefid");
        query.addMap(MessageDbMap.MAP);
        query.setValue("courseId", courseId);
        query.setValue("linkrefid", new StringWrapper(linkRefId, false));
        // A missing message is reported here as null rather than as KeyNotFoundException.
        try {
            return loadObject(query, null);
        }
        catch (KeyNotFoundException e) {
            return null;
        }
    }

    @Override
    public Message loadThreadByLinkRefId(final String linkRefId) throws PersistenceException {

        boolean validCourseContext = false;
        Id courseId = null;

        // The course comes from the current request context. Any failure in that lookup is treated
        // as "no course" and is not rethrown.
        try {
            courseId = ContextManagerFactory.getInstance().getContext().getCourseId();
            validCourseContext = true;
        } catch (Exception e) {
            validCourseContext = false;
        }

        // With a usable course, the lookup is scoped to that course through the external template.
        if (validCourseContext && Id.isValid(courseId)) {
            return loadThreadByLinkRefId(courseId, linkRefId);
        }

        // Without a course, the search spans every message with that Linkrefid. No order is
        // applied, so the first row is whatever the database returns first, and null is returned
        // when nothing matches.
        SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP);
        query.addWhere("Linkrefid", linkRefId);
        List<Message> msgList = loadList(query, null);
        if (msgList.size() > 0) {
            return msgList.get(0);
        }

        return null;
    }

    /**
     * Loads all messages of a forum, including attachments and tags, sorted into threads.
     *
     * @param forumId
     *            Unique forum id.
     * @return The top-level messages of the forum specified by <code>forumId</code>, with their responses attached.
     * @throws KeyNotFoundException
     *             If the specified forum was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final BbList<Message> loadAllByForumId(Id forumId) throws KeyNotFoundException, PersistenceException {
        // Deep and heavy: every message of the forum is loaded with tags and attachments and
        // arranged into threads.
        return loadByForumId(forumId, null, true, true);
    }

    /**
     * Loads all messages of a forum, including attachments and tags, sorted into threads.
     *
     * @param forumId
     *            Unique forum id.
     * @param con
     *            Database connection.
     * @return The top-level messages of the forum specified by <code>forumId</code>, with their responses attached.
     * @throws KeyNotFoundException
     *             If the specified forum was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final BbList<Message> loadAllByForumId(Id forumId, Connection con) throws KeyNotFoundException,
        PersistenceException {
        return loadByForumId(forumId, con, true, true);
    }

    /**
     * Loads the messages of a forum.
     *
     * @param forumId
     *            Unique forum id.
     * @param con
     *            Database connection.
     * @param bDeep
     *            If <code>false</code> only the top-level messages are loaded. If <code>true</code> all messages are
     *            loaded and the top-level messages are returned with their responses attached.
     * @param bHeavy
     *            Whether to also load attachments and tags.
     * @return The top-level messages of the forum specified by <code>forumId</code>.
     *         If the forum doesn't have any messages then the returned list will be empty.
     * @throws KeyNotFoundException
     *             If the specified forum was not found in the database.
     * @throws PersistenceException
     *             If there is an internal service error.
     */
    @Override
    public final BbList<Message> loadByForumId(Id forumId, Connection con, boolean bDeep, boolean bHeavy)
        throws KeyNotFoundException, PersistenceException {
        // The shallow path returns top-level messages only. The deep path loads every message of
        // the forum and lets sortIntoThreads attach replies to their parents.
        if (bDeep == false) {
            SelectQuery query;
            if (bHeavy) {
                // Heavy shallow loads join attachments in SQL and are ordered by dtcreated, while
                // the light path below orders by PostDate.
                query = new HeavyNotDeepLoadByForumIdQuery(forumId);
            } else {
                SimpleSelectQuery squery = new SimpleSelectQuery(MessageDbMap.MAP);
                squery.addWhere("ForumId", forumId);
                squery.addNullWhere("ParentId");
                squery.addOrderBy("PostDate");
                query = squery;
            }
            BbList<Message> result = super.loadList(query, con);
            // Tags are fetched in one batch after the rows, not per message.
            if (bHeavy) {
                result = loadTagsIntoMessages(result, false);
            }
            return result;
        } else {
            // There is no ParentId filter here, because replies are needed so they can be nested
            // under their roots.
            SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP);
            query.addWhere("ForumId", forumId);
            // The list is in PostDate order and sortIntoThreads appends in list order, so each
            // message's responses end up in PostDate order.
            query.addOrderBy("PostDate");
            BbList<Message> list = super.loadList(query, con);
            // Tags are attached to every message, replies included, before the tree is built.
            if (bHeavy) {
                list = loadTagsIntoMessages(list, false);
            }

            List<MessageAttachment> attachments = null;
            if (bHeavy) {
                // Attachments for the whole forum come from one loader call and are matched to
                // messages by parent id inside sortIntoThreads.
                MessageAttachmentDbLoader loader = (MessageAttachmentDbLoader) getLoader("MessageAttachmentDbLoader");
                attachments = loader.loadByForumId(forumId);
            }
            // Only roots are returned; a reply whose parent is missing from the list is logged and
            // left out.
            return sortIntoThreads(list, attachments);
        }
    }

    public Integer loadModifiedSinceCountByCourse(Id courseId, Calendar time, Id userId) throws PersistenceException {
        // Restricts the count to the forums that loader reports as enabled for this user in the
        // course.
        ForumDbLoader forumLoader = (ForumDbLoader) getLoader("ForumDbLoader");
        List<Forum> enabled_forums = forumLoader.loadEnabledByCourseIdAndUserId(courseId, userId);
        // With no enabled forums the result is 0, and msg_main is not queried.
        if (enabled_forums != null && enabled_forums.size() > 0) {
            LoadModifiedSinceCountQuery query = new LoadModifiedSinceCountQuery(enabled_forums, time);
            // The count query yields a single integer row, loaded as one object.
            return new QueryLoader<Integer>().loadObject(this, query, (Connection)null);
        } else {
            return 0;
        }
    }

    public List<Message> loadModifiedSinceByCourse(Id courseId, Calendar time, Id userId) throws PersistenceException {
        ForumDbLoader forumLoader = (ForumDbLoader) getLoader("ForumDbLoader");
        List<Forum> enabled_forums = forumLoader.loadEnabledByCourseIdAndUserId(courseId, userId);
        // Uses the same forum selection as the count above, but returns null rather than an empty
        // list when no forum is enabled, so callers must handle null.
        if (enabled_forums != null && enabled_forums.size() > 0) {
            LoadModifiedSinceQuery query = new LoadModifiedSinceQuery(enabled_forums, time);
            // Only Subject, id and EditDate are populated on each returned message.
            return super.loadList(query, (Connection)null);
        } else {
            return null;
        }
    }


    @Override
    public List<Message> loadTreeWithStatus(Id messageId, Id userId) throws PersistenceException {
        return loadTreeWithStatus(messageId, userId, null);
    }

    @Override
    public List<Message> loadTreeWithStatus(Id messageId, Id userId, Connection con) throws PersistenceException {
        // Uses the stored procedure get_parent_msg_by_pid, run through the privileged runQuery
        // helper; its cursor rows become messages with a nested status.
        LoadMessagesAndStatusQuery query_top = new LoadMessagesAndStatusQuery(messageId, userId);
        runQuery(query_top);
        List<Message> top_list = query_top.getResult();
        // The first run must return exactly one message; zero or several raise the exception
        // below.
        if (top_list != null && top_list.size() == 1) {
            LoadMessagesAndStatusQuery query = new LoadMessagesAndStatusQuery(messageId, userId);
            runQuery(query);
            List<Message> child_list = query.getResult();
            if (child_list != null && child_list.size() > 0) {
                top_list.addAll(child_list);
            }
            return top_list;
        } else {
            throw new PersistenceException("No top level thread or more than one top level thread was found");
        }
    }

    @Override
    public Message loadWithStatusByIdAndUserId(Id messageId, Id userId) throws PersistenceException {
        return loadWithStatusByIdAndUserId(messageId, userId, null);
    }

    @Override
    public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId) throws PersistenceException {
        return findPreviousAndNextThreadIdsInForum(forumId, threadId, userId, null);
    }

    @Override
    public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId, Connection con)
        throws PersistenceException {
        LoadPreviousAndNextThreadIdsInForumQuery query = new LoadPreviousAndNextThreadIdsInForumQuery(forumId, threadId,
            userId);
        // Runs the stored procedure on the given connection; the answer comes back through its
        // output parameters, not through a result set.
        runQuery(query, con);
        // Index 0 holds the previous thread id and index 1 the next.
        return new Id[] { query.getPreviousId(), query.getNextId() };
    }

    @Override
    public List<Message> loadWithStatusByIdsAndUserId(Id[] messageIds, Id userId, Connection con)
        throws PersistenceException {
        // ArrayUtils.isEmpty is true for null as well as for an empty array, so neither case
        // reaches the database.
        if (ArrayUtils.isEmpty(messageIds)) {
            return Collections.emptyList();
        }
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
            "discussionboard/message/loadMessageWithStatus.byMsgId");
        query.addMap(MessageDbMap.MAP);
        // The ids are inlined as one comma-separated text of pk1 values rather than bound one by
        // one. No batching is done here, so the whole array goes into a single statement.
        query.setVariable("msg_ids", Arrays.stream(messageIds).map(IdWrapper::getPk1AsSqlString).collect(Collectors.joining(",")));
        // A null or invalid user switches off the user-specific part of the template and leaves
        // users_pk1 unbound.
        boolean hasUser = Id.isValid(userId);
        query.setVariable("useUser", hasUser);
        if (hasUser) {
            query.setValue("users_pk1", userId);
        }
        // Each row yields the unmarshalled Message with a fresh MessageStatus; the user-specific
        // columns are read only when the template was told to include them.
        query.setRowHandler((query1, rst) -> {
            DbUnmarshaller um = ((ExternalSelectQuery)query1).getUnmarshaller();
            Object row = um.unmarshall();
            Message msg = (Message)row;
            MessageStatus ms = new MessageStatus();
            // Nulls fall back to the given defaults: a zero rating, and zero child, draft-free
            // child and view counts.
            ms.setAverageRatingBD(DbUtil.getBigDecimal(rst, "averageRating", BigDecimal.ZERO));
            ms.setAncestorPK(DbUtil.getInteger(rst, "ancestor"));
            ms.setNumberOfChildren(DbUtil.getInteger(rst, "numberOfChildren", 0));
            ms.setNumberOfChildrenNoDraft(DbUtil.getInteger(rst, "numberOfChildrenNodraft", 0));
            ms.setHasAttachment(DbUtil.getBoolean(rst, "hasAttachment"));
            ms.setTotalViews(DbUtil.getInteger(rst, "totalViews", 0));
            if (hasUser) {
                ms.setIsFlagged(DbUtil.getBoolean(rst, "hasFlag", false));
                ms.setHasSubscription(DbUtil.getBoolean(rst, "hasSubscription", false));
                ms.setReadCount(DbUtil.getInteger(rst, "readCount", 0));
                ms.setIsRead(DbUtil.getBoolean(rst, "isRead", false));
                // wasNull reports on the isRead column just read. When that column was SQL NULL,
                // the flag is derived from readCount: a row with readCount 3 and a null isRead
                // gives isRead true, while readCount 0 gives false.
                if (rst.wasNull()) {
                    ms.setIsRead(ms.getReadCount() > 0);
                }
            }
            msg.setMessageStatus(ms);

            return msg;
        });
        return loadList(query, con);
    }

    @Override
    public Message loadWithStatusByIdAndUserId(Id messageId, Id userId, Connection con) throws PersistenceException {
        // Reuses the batch loader with a one-element array, so both paths share one row mapping.
        List<Message> messages = loadWithStatusByIdsAndUserId(new Id[] { messageId }, userId, con);
        // An absent message raises KeyNotFoundException with the localized "not found" text
        // instead of returning null.
        if (messages.isEmpty()) {
            String msg = BundleManagerExFactory.getInstance().getPlatformValue("db.persist.err.not.found");
            throw new KeyNotFoundException(msg);
        }
        return messages.get(0);
    }

    @Override
    public List<Message> collectMessagesByIds(String ids) throws PersistenceException, KeyNotFoundException {
        return collectMessagesByIds(ids, null);
    }

    @Override
    public List<Message> collectMessagesByIds(String ids, Connection con) throws PersistenceException,
        KeyNotFoundException {
        // Constructor order is msg_ids, user_id, thread_id, forum_id. Only the id string is set
        // here, and CollectMessageQuery drops its non-numeric entries before inlining it into the
        // SQL.
        CollectMessageQuery query = new CollectMessageQuery(ids, null, null, null);

        return super.loadList(query, con);

    }

    @Override
    public List<Message> collectMessagesByUserIdAndForumId(Id user_id, Id forum_id) throws PersistenceException,
        KeyNotFoundException {
        return collectMessagesByUserIdAndForumId(user_id, forum_id, null);
    }

    @Override
    public List<Message> collectMessagesByUserIdAndForumId(Id user_id, Id forum_id, Connection con)
        throws PersistenceException, KeyNotFoundException {
        // With user and forum set, the query returns this user's published messages in the forum,
        // each with its thread root's subject as topic.
        CollectMessageQuery query = new CollectMessageQuery(null, user_id, null, forum_id);

        return super.loadList(query, con);

    }

    @Override
    public List<Message> collectMessagesByUserIdAndThreadId(Id user_id, Id thread_id) throws PersistenceException,
        KeyNotFoundException {
        return collectMessagesByUserIdAndThreadId(user_id, thread_id, null);
    }

    @Override
    public List<Message> collectMessagesByUserIdAndThreadId(Id user_id, Id thread_id, Connection con)
        throws PersistenceException, KeyNotFoundException {
        // With user and thread set, the query returns this user's published messages whose
        // ancestor is the thread root.
        CollectMessageQuery query = new CollectMessageQuery(null, user_id, thread_id, null);

        return super.loadList(query, con);

    }

    @Override
    public List<Message> collectMessagesByThreadId(Id thread_id) throws PersistenceException, KeyNotFoundException {
        return collectMessagesByThreadId(thread_id, null);
    }

    @Override
    public List<Message> collectMessagesByThreadId(Id thread_id, Connection con) throws PersistenceException,
        KeyNotFoundException {

        // With only the thread set, the query adds a recursive CTE that gathers the thread root
        // and every reply beneath it.
        CollectMessageQuery query = new CollectMessageQuery(null, null, thread_id, null);

        return super.loadList(query, con);

    }

    @Override
    public List<Message> collectMessagesBySearch(Id user_id, String key_word, String start_date, String end_date,
        String scope_level, Id scope_pk1) throws PersistenceException, KeyNotFoundException {
        return collectMessagesBySearch(user_id, key_word, start_date, end_date, scope_level, scope_pk1, null);
    }

    @Override
    public List<Message> collectMessagesBySearch(Id user_id, String key_word, String start_date, String end_date,
        String scope_level, Id scope_pk1, Connection con) throws PersistenceException, KeyNotFoundException {

        // The search constructor lowercases key_word at once, so key_word must be non-null.
        // scope_level picks the scope clause, and the dates are parsed as "yyyy-MM-dd HH:mm:ss".
        CollectMessageQuery query = new CollectMessageQuery(user_id, key_word, start_date, end_date, scope_level,
            scope_pk1);

        return super.loadList(query, con);

    }

    @Override
    public List<?> loadThreadWithStatus(Id forumId, Id userId) throws PersistenceException {
        return loadThreadWithStatus(forumId, userId, null);
    }

    @Override
    public List<?> loadThreadWithStatus(Id forumId, Id userId, Connection con) throws PersistenceException {
        // Returns the forum's top-level messages with per-user TotalCount, ReadCount and
        // Total_Views filled into their status.
        LoadTopThreadAndStatusQuery query = new LoadTopThreadAndStatusQuery(forumId, userId);
        return super.loadList(query, con);
    }

    @Override
    public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly,
                                                         boolean unreadRepliesToMeOnly, boolean heavyAttachment,
                                                         boolean includeTopic, boolean loadTags) throws PersistenceException {
        return loadMessagesByForumIdWithStatus(forumId, userId, unreadOnly, unreadRepliesToMeOnly,
                heavyAttachment, includeTopic, loadTags, (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly, boolean heavyAttachment,
                                                         boolean includeTopic, boolean loadTags) throws PersistenceException {
        return loadMessagesByForumIdWithStatus(forumId, userId, unreadOnly, heavyAttachment, includeTopic, loadTags,
                (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly,
                                                         boolean heavyAttachment, boolean includeTopic, boolean loadTags,
                                                         Connection con) throws PersistenceException {
        // The variant without unreadRepliesToMeOnly sends false for it.
        return loadMessagesByForumIdWithStatus(forumId, userId, unreadOnly, false /* unreadRepliesToMeOnly */,
                heavyAttachment, includeTopic, loadTags, con);
    }

    @Override
    public List<Message> loadMessagesByForumIdWithStatus(Id forumId, Id userId, boolean unreadOnly,
                                                         boolean unreadRepliesToMeOnly, boolean heavyAttachment,
                                                         boolean includeTopic, boolean loadTags,
                                                         Connection con) throws PersistenceException {
        // Forum-level template shared with the author and tag loaders below, which reuse it with
        // other switches.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
            "discussionboard/message/loadMessagesWithStatus.byForumId");

        query.addMap(MessageDbMap.MAP);
        // Only the author's id and name columns are joined, so each row carries a partly filled
        // User that the row handler sets on the message.
        query.addMap(getFilteredUserMap());
        // The attachment map is added only when includeAttachment is also set true below, keeping
        // the mapped objects in step with the template's switch.
        if (heavyAttachment) {
            query.addMap(MessageAttachmentDbMap.MAP);
        }
        query.setValue("forummain_pk1", forumId);
        query.setValue("users_pk1", userId);
        query.setVariable("unreadOnly", unreadOnly);
        query.setVariable("unreadRepliesToMeOnly", unreadRepliesToMeOnly);
        query.setVariable("includeAttachment", heavyAttachment);
        query.setVariable("includeTopic", includeTopic);
        // Both switches are false, so the template's author and tag filters stay off for a plain
        // forum listing.
        query.setVariable("authorOnly", false);
        query.setVariable("tagOnly", false);
        // The handler reads the topic column only when includeTopic is true, and it never reads
        // the parent position fields here.
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));
        BbList<Message> msgs = loadList(query, con);
        // Tags are loaded in one batch for all returned messages.
        if (loadTags) {
            return loadTagsIntoMessages(msgs, false);
        } else {
            return msgs;
        }
    }

    @Override
    public List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly, boolean heavyAttachment,
                                                          boolean includeTopic, boolean loadTags) throws PersistenceException {
        return loadMessagesByThreadIdWithStatus(topMsgId, userId, unreadOnly, heavyAttachment, includeTopic, loadTags,
                (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly,
                                                          boolean repliesToMeOnly, boolean heavyAttachment,
                                                          boolean includeTopic, boolean loadTags) throws PersistenceException {
        return loadMessagesByThreadIdWithStatus(topMsgId, userId, unreadOnly, repliesToMeOnly, heavyAttachment,
                includeTopic, loadTags, (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly,
                                                          boolean repliesToMeOnly, boolean heavyAttachment, boolean includeTopic,
                                                          boolean loadTags, Connection con) throws PersistenceException {
        // Thread-level template; topMsgId is bound as msgmain_pk1.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message_db_specific/loadMessagesWithStatus.byThreadId");
        query.addMap(MessageDbMap.MAP);
        query.addMap(getFilteredUserMap());
        if (heavyAttachment) {
            query.addMap(MessageAttachmentDbMap.MAP);
        }
        query.setValue("msgmain_pk1", topMsgId);
        query.setValue("users_pk1", userId);
        query.setVariable("unreadOnly", unreadOnly);
        query.setVariable("repliesToMeOnly", repliesToMeOnly);
        query.setVariable("includeAttachment", heavyAttachment);
        // Parent position and ancestor distance are not requested, which matches the handler's
        // first argument being false.
        query.setVariable("includeParentInfo", false);
        query.setVariable("authorOnly", false);
        // Topic is not read from a column here; when includeTopic is set, it is filled in
        // afterwards from the thread root's subject.
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false));
        BbList<Message> msgs = loadList(query, con);
        // loadTopicInfoIntoMessages finds the root in the list, or loads it by topMsgId, and then
        // sets its subject as the topic on every message.
        if (includeTopic) {
            loadTopicInfoIntoMessages(msgs, topMsgId, con);
        }
        if (loadTags) {
            return loadTagsIntoMessages(msgs, false);
        } else {
            return msgs;
        }
    }

    @Override
    public List<Message> loadMessagesByThreadIdWithStatus(Id topMsgId, Id userId, boolean unreadOnly,
                                                          boolean heavyAttachment, boolean includeTopic, boolean loadTags,
                                                          Connection con) throws PersistenceException {
        return loadMessagesByThreadIdWithStatus(topMsgId, userId,
                unreadOnly, false /*repliesToMeOnly*/, heavyAttachment, includeTopic, loadTags, con);
    }

    @Override
    public List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId, boolean heavyAttachment,
                                                           boolean includeTopic, boolean loadTags) throws PersistenceException {
        return loadMessagesByThreadIdsWithStatus(threadIds, forumId, userId, heavyAttachment, includeTopic, loadTags,
                (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByThreadIdsWithStatus(List<Id> threadIds, Id forumId, Id userId,
                                                           boolean heavyAttachment, boolean includeTopic, boolean loadTags,
                                                           Connection con) throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
            "discussionboard/message_db_specific/loadMessagesWithStatus.byThreadIds");

        // Builds the text "pk1 in (...)" and opens a new "or pk1 in (" group after every 1000 ids,
        // so 2500 ids give groups of 1000, 1000 and 500 joined by "or". The finished text goes to
        // the template as a variable and is not bound.
        StringBuilder threadIdInClause = new StringBuilder("pk1 in (");
        int i = 0;
        for (Id id : threadIds) {
            if (i != 0) {
                // The group break is tested before the id is appended, so ids 0 to 999 share the
                // first group and id 1000 starts the second.
                if ((i % 1000 == 0)) {
                    threadIdInClause.append(" ) or pk1 in ( ");
                } else {
                    threadIdInClause.append(", ");
                }
            }
            // Each id must be a PkId; its int pk1 is appended as a plain number.
            int pk1 = ((PkId)id).getPk1();
            threadIdInClause.append(pk1);
            i++;
        }
        threadIdInClause.append(")");

        query.addMap(MessageDbMap.MAP);
        query.addMap(getFilteredUserMap());
        if (heavyAttachment) {
            query.addMap(MessageAttachmentDbMap.MAP);
        }
        // Both the user and the forum are bound; the thread ids arrive only through
        // threadIdInClause.
        query.setValue("users_pk1", userId);
        query.setValue("forummain_pk1", forumId);
        query.setVariable("includeAttachment", heavyAttachment);
        query.setVariable("includeTopic", includeTopic);
        query.setVariable("threadIdInClause", threadIdInClause);
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));
        BbList<Message> msgs = loadList(query, con);
        if (loadTags) {
            return loadTagsIntoMessages(msgs, false);
        } else {
            return msgs;
        }
    }

    @Override
    public List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId,
                                                                    boolean heavyAttachment, boolean includeTopic,
                                                                    boolean loadTags) throws PersistenceException {
        return loadMessagesByForumIdAndAuthorIdWithStatus(forumId, userId, authorId, heavyAttachment, includeTopic,
                loadTags, (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByForumIdAndAuthorIdWithStatus(Id forumId, Id userId, Id authorId,
                                                                    boolean heavyAttachment, boolean includeTopic,
                                                                    boolean loadTags, Connection con) throws PersistenceException {
        // Same forum template with authorOnly switched on and author_pk1 bound, so only that
        // author's messages are returned.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatus.byForumId");

        query.addMap(MessageDbMap.MAP);
        query.addMap(getFilteredUserMap());
        if (heavyAttachment) {
            query.addMap(MessageAttachmentDbMap.MAP);
        }
        query.setValue("forummain_pk1", forumId);
        query.setValue("users_pk1", userId);
        query.setValue("author_pk1", authorId);
        // Unread filtering is off for author listings.
        query.setVariable("unreadOnly", false);
        query.setVariable("includeAttachment", heavyAttachment);
        query.setVariable("includeTopic", includeTopic);
        query.setVariable("authorOnly", true);
        query.setVariable("tagOnly", false);
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));
        BbList<Message> msgs = loadList(query, con);
        if (loadTags) {
            return loadTagsIntoMessages(msgs, false);
        } else {
            return msgs;
        }
    }

    @Override
    public List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId, Id tagId, boolean heavyAttachment,
                                                                 boolean includeTopic, boolean loadTags) throws PersistenceException {
        return loadMessagesByForumIdAndTagIdWithStatus(forumId, userId, tagId, heavyAttachment, includeTopic, loadTags,
                (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByForumIdAndTagIdWithStatus(Id forumId, Id userId, Id tagId, boolean heavyAttachment,
                                                                 boolean includeTopic, boolean loadTags, Connection con)
        throws PersistenceException {
        // Same forum template with tagOnly switched on and tag_pk1 bound.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatus.byForumId");

        query.addMap(MessageDbMap.MAP);
        query.addMap(getFilteredUserMap());
        if (heavyAttachment) {
            query.addMap(MessageAttachmentDbMap.MAP);
        }
        query.setValue("forummain_pk1", forumId);
        query.setValue("users_pk1", userId);
        query.setValue("tag_pk1", tagId);
        query.setVariable("unreadOnly", false);
        query.setVariable("includeAttachment", heavyAttachment);
        query.setVariable("includeTopic", includeTopic);
        query.setVariable("authorOnly", false);
        query.setVariable("tagOnly", true);
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));
        BbList<Message> msgs = loadList(query, con);
        if (loadTags) {
            return loadTagsIntoMessages(msgs, false);
        } else {
            return msgs;
        }
    }

    @Override
    public List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id topMsgId, Id userId, Id authorId,
                                                                     boolean heavyAttachment, boolean includeTopic,
                                                                     boolean loadTags) throws PersistenceException {
        return loadMessagesByThreadIdAndAuthorIdWithStatus(topMsgId, userId, authorId, heavyAttachment, includeTopic,
                loadTags, (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByThreadIdAndAuthorIdWithStatus(Id topMsgId, Id userId, Id authorId,
                                                                     boolean heavyAttachment, boolean includeTopic,
                                                                     boolean loadTags, Connection con)
        throws PersistenceException {
        // Thread template with authorOnly on; when topic is requested, it is filled in from the
        // root afterwards.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
            "discussionboard/message_db_specific/loadMessagesWithStatus.byThreadId");
        query.addMap(MessageDbMap.MAP);
        query.addMap(getFilteredUserMap());
        if (heavyAttachment) {
            query.addMap(MessageAttachmentDbMap.MAP);
        }
        query.setValue("msgmain_pk1", topMsgId);
        query.setValue("users_pk1", userId);
        query.setValue("author_pk1", authorId);
        query.setVariable("unreadOnly", false);
        query.setVariable("includeAttachment", heavyAttachment);
        query.setVariable("includeParentInfo", false);
        query.setVariable("authorOnly", true);
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false));
        BbList<Message> msgs = loadList(query, con);
        if (includeTopic) {
            loadTopicInfoIntoMessages(msgs, topMsgId, con);
        }
        if (loadTags) {
            return loadTagsIntoMessages(msgs, false);
        } else {
            return msgs;
        }
    }

    @Override
    public List<Message> loadMessagesByMsgIdsWithStatus(List<Id> msgIds, Id userId, boolean heavyAttachment,
                                                        boolean includeTopic, boolean loadTags) throws PersistenceException {
        return loadMessagesByMsgIdsWithStatus(msgIds, userId, heavyAttachment, includeTopic, loadTags, (Connection)null);
    }

    @Override
    public List<Message> loadMessagesByMsgIdsWithStatus(List<Id> msgIds, Id userId, boolean heavyAttachment,
                                                        boolean includeTopic, boolean loadTags, Connection con)
        throws PersistenceException {
        // Splits msgIds into groups no larger than the database's IN-expression limit, runs the
        // template once per group and concatenates the results in group order. With a limit of
        // 1000, for instance, 2300 ids would give three queries of 1000, 1000 and 300 ids.
        BbList<Message> result = new BbList<Message>();
        DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
        int batchSize = dml.getDefaultInExpressionParameterLimit();
        List<List<Id>> sublists = CollectionUtils.splitListIntoGroups(msgIds, batchSize);
        for (List<Id> sublist : sublists) {
            // Each batch gets a fresh query object, since each one carries its own msg_ids text.
            ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatus.byMsgIds");

            query.addMap(MessageDbMap.MAP);
            query.addMap(getFilteredUserMap());
            if (heavyAttachment) {
                query.addMap(MessageAttachmentDbMap.MAP);
            }
            query.setValue("users_pk1", userId);
            query.setVariable("includeAttachment", heavyAttachment);
            query.setVariable("includeTopic", includeTopic);
            query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));
            // The batch ids are inlined as text joined by ", ".
            query.setVariable("msg_ids", buildIdsList(sublist));
            result.addAll(loadList(query, con));
        }
        // Tags are loaded once, across all batches.
        if (loadTags) {
            return loadTagsIntoMessages(result, false);
        } else {
            return result;
        }
    }

    @Override
    public List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeType, Id scopeId, String keyword,
                                                        String startDate, String endDate, boolean heavyAttachment, boolean includeTopic, boolean loadTags)
        throws PersistenceException {
        return loadMessagesBySearchWithStatus(userId, scopeType, scopeId, keyword, startDate, endDate, heavyAttachment,
                includeTopic, loadTags, (Connection)null);
    }

    @Override
    public List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeType, Id scopeId, String keyword,
                                                        String startDate, String endDate, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con)
        throws PersistenceException {
        // The string dates are converted here, and the Calendar overload does the work.
        Calendar startDateCal = DbUtil.stringToCalendar(startDate);
        Calendar endDateCal = DbUtil.stringToCalendar(endDate);
        return loadMessagesBySearchWithStatus(userId, scopeType, scopeId, keyword, startDateCal, endDateCal, heavyAttachment,
                includeTopic, loadTags, con);
    }

    @Override
    public List<Message> loadMessagesBySearchWithStatus(Id userId, String scopeType, Id scopeId, String keyword,
                                                        Calendar startDate, Calendar endDate, boolean heavyAttachment, boolean includeTopic, boolean loadTags, Connection con)
        throws PersistenceException {
        // When the request has a valid course, calculated grades for availability rules are
        // refreshed for this user before the search runs. With no course in context, this step is
        // skipped.
        Context ctx = ContextManagerFactory.getInstance().getContext();
        if (null != ctx && Id.isValid(ctx.getCourseId())) {
            AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserId(userId, ctx.getCourseId());
        }

        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
            "discussionboard/message/loadMessagesWithStatus.bySearch");

        query.addMap(MessageDbMap.MAP);
        query.addMap(getFilteredUserMap());
        // The attachment map is added whatever heavyAttachment says; only the includeAttachment
        // switch follows the flag.
        query.addMap(MessageAttachmentDbMap.MAP);
        query.setValue("users_pk1", userId);
        query.setValue("scope_pk1", scopeId);
        query.setVariable("scope_type", scopeType);
        query.setVariable("includeAttachment", heavyAttachment);
        query.setVariable("includeTopic", includeTopic);
        // An empty or null keyword turns the text filter off entirely.
        if (StringUtil.isEmpty(keyword)) {
            query.setVariable("hasKeyword", false);
            query.setVariable("escapeKeyword", false);
        } else {
            try {
                // The multibyte switch is set only when it is true and is otherwise left unset.
                if (StringUtil.hasMultibyteCharacters(keyword)) {
                    query.setVariable("hasMultibyteChars", true);
                }
            }catch(UnsupportedEncodingException e){
                throw new PersistenceException(e);
            }
            // The keyword is lowercased before any escaping and wrapping.
            keyword = keyword.toLowerCase();
            // A keyword containing '!', '%' or '_' is escaped through the database dialect, and
            // escapeKeyword tells the template so. For example, "50%_off" is escaped before
            // wrapping, while "exam" passes through unchanged and becomes "%exam%".
            if (keyword.matches(".*[!%_].*")) {
                DbType dbType = _bbDatabase.getType();
                DbTypeDML dml = dbType.getDML();
                keyword = dml.escapeLikeWildcards(keyword);
                query.setVariable("escapeKeyword", true);
            } else {
                query.setVariable("escapeKeyword", false);
            }
            // Wrapped in '%' on both sides so the term can match anywhere in the text.
            keyword = '%' + keyword + '%';
            query.setValue("keyword", new StringWrapper(keyword, true));
            query.setVariable("hasKeyword", true);
        }
        // Each date is optional; a null date leaves its bound switched off.
        if (startDate == null) {
            query.setVariable("hasStartDate", false);
        } else {
            query.setValue("startDate", startDate);
            query.setVariable("hasStartDate", true);
        }
        if (endDate == null) {
            query.setVariable("hasEndDate", false);
        } else {
            query.setValue("endDate", endDate);
            query.setVariable("hasEndDate", true);
        }
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, includeTopic));
        BbList<Message> msgs = loadList(query, con);
        if (loadTags) {
            return loadTagsIntoMessages(msgs, false);
        } else {
            return msgs;
        }
    }

    @Override
    public List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId, boolean loadAttachments,
                                                                    boolean loadTags, boolean flagRollup) throws PersistenceException {
        return loadTopThreadsWithStatusAndCountsByForumId(forumId, userId, loadAttachments, loadTags, flagRollup,
                (Connection)null);
    }

    @Override
    public List<Message> loadTopThreadsWithStatusAndCountsByForumId(Id forumId, Id userId, boolean loadAttachments,
                                                                    boolean loadTags, boolean flagRollup, Connection con) throws PersistenceException {
        // Runs two queries: the first loads top-level messages with per-user status, and the
        // second loads reply counts per thread. The loop below merges them by message id.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.messagePart");

        // The filtered map lists the fields a thread list needs and leaves out Body, which
        // loadMessageThreadWithStatus adds back only when loadBody is true.
        FilteredDbObjectMap messageMap =
                new FilteredDbObjectMap(MessageDbMap.MAP, new String[] {"id", "createdDate", "modifiedDate", "PostDate", "EditDate",
                        "UserId", "ForumId",
                        "ParentId", "IsFromCartridge", "PostAsAnonymous", "IsThreadLocked", "HitCount", "PostedName",
                        "Subject", "BodyLength", "Linkrefid", "Lifecycle"});
        query.addMap(messageMap);
        query.addMap(getFilteredUserMap());
        query.setValue("forummain_pk1", forumId);
        query.setValue("users_pk1", userId);
        // onlyTopLevelMessages true limits the rows to thread roots.
        query.setVariable("onlyTopLevelMessages", true);
        query.setVariable("onlyImmediateChildren", false);
        query.setVariable("includeAttachment", loadAttachments);
        // No parent fields, topic or average rating are read; the attachment flag column is read
        // only when attachments were requested.
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, loadAttachments));
        BbList<Message> msgs = loadList(query, con);

        // Filled by the count handler as a side effect; the list that loadList returns for the
        // count query is not used.
        Map<Id, MessageStatus> countsMap = new HashMap<Id, MessageStatus>();
        ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.countPart");
        countQuery.addMap(MessageStatusDbMap.MAP);
        countQuery.setValue("forummain_pk1", forumId);
        countQuery.setValue("users_pk1", userId);
        countQuery.setVariable("onlyTopLevelMessages", true);
        countQuery.setVariable("onlyImmediateChildren", false);
        countQuery.setRowHandler((query1, rst) -> {
            // pk1 is read as an Integer here, while LoadMessagesWithStatusAndCountsRowHandler
            // reads it as a long.
            Id messageId = Id.generateId(Message.DATA_TYPE, DbUtil.getInteger(rst, "pk1"));
            MessageStatus messageStatus = new MessageStatus();
            messageStatus.setTotalCount(DbUtil.getInteger(rst, "totalChildCount", 0));
            messageStatus.setReadCount(DbUtil.getInteger(rst, "readChildCount", 0));
            // A thread counts as flagged in this map when any of its replies is flagged, that is,
            // when flaggedChildCount is above 0.
            messageStatus.setIsFlagged(DbUtil.getInteger(rst, "flaggedChildCount", 0) > 0);
            messageStatus.setUnreadRepliesToMeCount(DbUtil.getInteger(rst, "unreadRepliesToMeChildCount", 0));
            countsMap.put(messageId, messageStatus);
            return messageStatus;
        });
        loadList(countQuery, con);

        // Merges the counts into each message's existing status; a message with no count row gets
        // 0 for total, read and unread-replies-to-me counts.
        for (Message msg : msgs) {
            MessageStatus ms = countsMap.get(msg.getId());
            MessageStatus messageMs = msg.getMessageStatus();
            if (null != ms) {
                messageMs.setTotalCount(ms.getTotalCount());
                messageMs.setReadCount(ms.getReadCount());
                messageMs.setUnreadRepliesToMeCount(ms.getUnreadRepliesToMeCount());
                // With flagRollup, a thread shows as flagged when it or any reply is flagged, so
                // its own false plus a flagged reply gives true. Without flagRollup, the thread
                // keeps only its own flag.
                if (flagRollup) {
                    messageMs.setIsFlagged(messageMs.getIsFlagged() || ms.getIsFlagged());
                } else {
                    messageMs.setIsFlagged(messageMs.getIsFlagged());
                }
            } else {
                messageMs.setTotalCount(0);
                messageMs.setReadCount(0);
                messageMs.setUnreadRepliesToMeCount(0);
            }
        }

        if (loadTags) {
            // Passing true requests the tag-cloud variant of the DAO.
            return loadTagsIntoMessages(msgs, true);
        } else {
            return msgs;
        }
    }

    @Override
    public List<Message> loadMessagesWithStatusAndCountsByForumId(Id forumId, Id userId)
        throws PersistenceException {
        return loadMessagesWithStatusAndCountsByForumId(forumId, userId, (Connection)null);
    }

    /**
     * Loads every message of the forum, not just the roots, and then writes reply counts into them
     * by id.
     */
    @Override
    public List<Message> loadMessagesWithStatusAndCountsByForumId(Id forumId, Id userId, Connection con)
        throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.messagePart");

        FilteredDbObjectMap messageMap =
                new FilteredDbObjectMap(MessageDbMap.MAP, new String[] {"id", "createdDate", "modifiedDate", "PostDate", "EditDate",
                        "UserId", "ForumId",
                        "ParentId", "IsFromCartridge", "PostAsAnonymous", "IsThreadLocked", "HitCount", "PostedName",
                        "Subject", "BodyLength", "Linkrefid", "Lifecycle"});
        query.addMap(messageMap);
        query.addMap(getFilteredUserMap());
        query.setValue("forummain_pk1", forumId);
        query.setValue("users_pk1", userId);
        query.setVariable("onlyTopLevelMessages", false);
        query.setVariable("onlyImmediateChildren", false);
        // The attachment flag is requested and read for every message here.
        query.setVariable("includeAttachment", true);
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, true));
        List<Message> msgs = loadList(query, con);

        ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.countPart");
        countQuery.addMap(MessageStatusDbMap.MAP);
        countQuery.setValue("forummain_pk1", forumId);
        countQuery.setValue("users_pk1", userId);
        countQuery.setVariable("onlyTopLevelMessages", false);
        countQuery.setVariable("onlyImmediateChildren", false);
        // This handler updates the messages already held in the map, so the counts appear on msgs
        // without a separate merge loop.
        countQuery.setRowHandler(new LoadMessagesWithStatusAndCountsRowHandler(getMessageMap(msgs)));
        loadList(countQuery, con);

        return msgs;
    }

    @Override
    public List<Message> loadImmediateChildrenWithStatusAndCountsByMessageId(Id messageId, Id forumId, Id userId)
        throws PersistenceException {
        return loadImmediateChildrenWithStatusAndCountsByMessageId(messageId, forumId, userId, (Connection)null);
    }

    @Override
    public List<Message> loadImmediateChildrenWithStatusAndCounts(Id messageId, Id forumId, Id userId) throws PersistenceException {
        // Uses the full message map and no attachment data; both queries run with a null
        // connection.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.messagePart");
        query.addMap(MessageDbMap.MAP);
        query.addMap(getFilteredUserMap());
        query.setValue("forummain_pk1", forumId);
        query.setValue("users_pk1", userId);
        query.setValue("msgmain_pk1", messageId);
        query.setVariable("onlyTopLevelMessages", false);
        query.setVariable("onlyImmediateChildren", true);
        query.setVariable("includeAttachment", false);
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, false));
        List<Message> msgs = loadList(query, null);

        ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.countPart");
        countQuery.addMap(MessageStatusDbMap.MAP);
        countQuery.setValue("forummain_pk1", forumId);
        countQuery.setValue("users_pk1", userId);
        countQuery.setValue("msgmain_pk1", messageId);
        countQuery.setVariable("onlyTopLevelMessages", false);
        // In this variant the count query runs with onlyImmediateChildren false, while the message
        // query runs with it true.
        countQuery.setVariable("onlyImmediateChildren", false);
        countQuery.setRowHandler(new LoadMessagesWithStatusAndCountsRowHandler(getMessageMap(msgs)));
        loadList(countQuery, null);

        return msgs;
    }

    @Override
    public List<Message> loadImmediateChildrenWithStatusAndCountsByMessageId(Id messageId, Id forumId, Id userId,
                                                                             Connection con) throws PersistenceException {
        // Loads the direct replies of messageId through the message template, then runs the count
        // template with the same keys and merges its rows into those replies by id.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.messagePart");
        FilteredDbObjectMap messageMap =
                new FilteredDbObjectMap(MessageDbMap.MAP, new String[] {"id", "createdDate", "modifiedDate", "PostDate", "EditDate",
                        "UserId", "ForumId",
                        "ParentId", "IsFromCartridge", "PostAsAnonymous", "IsThreadLocked", "HitCount", "PostedName",
                        "Subject", "BodyLength", "Linkrefid", "Lifecycle"});
        query.addMap(messageMap);
        query.addMap(getFilteredUserMap());
        query.setValue("forummain_pk1", forumId);
        query.setValue("users_pk1", userId);
        query.setValue("msgmain_pk1", messageId);
        query.setVariable("onlyTopLevelMessages", false);
        query.setVariable("onlyImmediateChildren", true);
        query.setVariable("includeAttachment", true);
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, true));
        List<Message> msgs = loadList(query, con);

        ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.countPart");
        countQuery.addMap(MessageStatusDbMap.MAP);
        countQuery.setValue("forummain_pk1", forumId);
        countQuery.setValue("users_pk1", userId);
        countQuery.setValue("msgmain_pk1", messageId);
        countQuery.setVariable("onlyTopLevelMessages", false);
        countQuery.setVariable("onlyImmediateChildren", true);
        countQuery.setRowHandler(new LoadMessagesWithStatusAndCountsRowHandler(getMessageMap(msgs)));
        loadList(countQuery, con);

        return msgs;
    }

    /**
     * Indexes messages by id for the count handlers; if two messages share an id, the later one
     * wins.
     */
    private Map<Id, Message> getMessageMap(List<Message> messages) {
        final Map<Id, Message> messageMap = new HashMap<Id, Message>();

        messages.forEach(msg -> {
            Message message = messageMap.put(msg.getId(), msg);
        });

        return messageMap;
    }

    @Override
    public List<Message> loadMessageThreadWithStatusAndTags(Id msgId, Id userId, boolean heavyAttachment,
                                                            boolean loadBody, boolean includeTopic) throws PersistenceException {
        return loadMessageThreadWithStatusAndTags(msgId, userId, heavyAttachment, loadBody, includeTopic, (Connection)null);
    }

    public List<Message> loadMessageThreadWithStatusAndTags(Id msgId, Id userId, boolean heavyAttachment,
                                                            boolean loadBody, boolean includeTopic, Connection con)
        throws PersistenceException {
        // Same thread load, with tags added at the end.
        return loadMessageThreadWithStatus(msgId, userId, heavyAttachment, loadBody, includeTopic, true, con);
    }

    @Override
    public List<Message> loadMessageThreadWithStatus(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody,
                                                     boolean includeTopic) throws PersistenceException {
        return loadMessageThreadWithStatus(msgId, userId, heavyAttachment, loadBody, includeTopic, (Connection)null);
    }

    @Override
    public List<Message> loadMessageThreadWithStatus(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody,
                                                     boolean includeTopic, Connection con) throws PersistenceException {
        // Thread load without tags.
        return loadMessageThreadWithStatus(msgId, userId, heavyAttachment, loadBody, includeTopic, false, con);
    }

    private List<Message> loadMessageThreadWithStatus(Id msgId, Id userId, boolean heavyAttachment, boolean loadBody,
                                                      boolean includeTopic, boolean includeTags, Connection con)
        throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message_db_specific/loadMessagesWithStatus.byThreadId");
        // With loadBody the full map is used; otherwise the filtered map leaves out the message
        // body.
        if (loadBody) {
            query.addMap(MessageDbMap.MAP);
        } else {
            FilteredDbObjectMap messageMap =
                    new FilteredDbObjectMap(MessageDbMap.MAP, new String[] {"id", "createdDate", "modifiedDate", "PostDate", "EditDate",
                            "UserId", "ForumId",
                            "ParentId", "IsFromCartridge", "PostAsAnonymous", "IsThreadLocked", "HitCount", "PostedName",
                            "Subject", "BodyLength", "Linkrefid", "Lifecycle"});
            query.addMap(messageMap);
        }
        query.addMap(getFilteredUserMap());
        if (heavyAttachment) {
            query.addMap(MessageAttachmentDbMap.MAP);
        }
        query.setValue("msgmain_pk1", msgId);
        query.setValue("users_pk1", userId);
        query.setVariable("unreadOnly", false);
        query.setVariable("includeAttachment", heavyAttachment);
        // Parent position and ancestor distance are requested, and the handler below is built to
        // read them.
        query.setVariable("includeParentInfo", true);
        query.setVariable("authorOnly", false);
        // true makes the handler read parentPosition and ancestorDistance; false makes it skip the
        // topic column.
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(true, false));
        BbList<Message> msgs = loadList(query, con);
        if (includeTopic) {
            loadTopicInfoIntoMessages(msgs, msgId, con);
        }
        // Tags come last, so they are applied to the final list.
        if (!includeTags) {
            return msgs;
        }
        return loadTagsIntoMessages(msgs, false);
    }

    /**
     * Merges per-message reply counts into messages loaded earlier. Each row's pk1 is looked up in
     * the supplied map. A found message keeps its existing status object, which receives the
     * counts, so status fields set by the first query survive. A row whose id is not in the map
     * yields a detached status that no message holds.
     */
    public static class LoadMessagesWithStatusAndCountsRowHandler implements RowHandler {
        private final Map<Id, Message> _messageMap;

        public LoadMessagesWithStatusAndCountsRowHandler(Map<Id, Message> messageMap) {
            _messageMap = messageMap;
        }

        @Override
        public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
            Id messageId = Id.generateId(Message.DATA_TYPE, DbUtil.getLong(rst, "pk1"));
            Message message = _messageMap.get(messageId);
            MessageStatus messageStatus = new MessageStatus();
            if (message != null) {
                if (message.getMessageStatus() != null) {
                    messageStatus = message.getMessageStatus();
                }
                // totalChildCount feeds both numberOfChildren and totalCount, and readChildCount
                // feeds both readCount and numberOfReadChildren, so either pair of getters returns
                // the same values.
                messageStatus.setNumberOfChildren(DbUtil.getInteger(rst, "totalChildCount", 0));
                messageStatus.setTotalCount(DbUtil.getInteger(rst, "totalChildCount", 0));
                messageStatus.setReadCount(DbUtil.getInteger(rst, "readChildCount", 0));
                messageStatus.setNumberOfReadChildren(DbUtil.getInteger(rst, "readChildCount", 0));
                message.setMessageStatus(messageStatus);
            }
            return messageStatus;
        }
    }

    /**
     * Turns one template row into a Message with a MessageStatus. The flags choose which optional
     * columns are read, and they must match the switches given to the template.
     */
    private static class LoadMessagesWithStatusRowHandler implements RowHandler {
        private final boolean _includeParentStatusFields;
        private final boolean _includeThreadTopicStatusField;
        private final boolean _includeAverageRating;
        private final boolean _includeAttachmentFlag;

        /**
         * The two-argument form reads both the average rating and the attachment flag.
         */
        public LoadMessagesWithStatusRowHandler(boolean includeParentStatusFields, boolean includeThreadTopicStatusField) {
            this(includeParentStatusFields, includeThreadTopicStatusField, true /*_includeAverageRating*/, true);
        }

        public LoadMessagesWithStatusRowHandler(boolean includeParentStatusFields, boolean includeThreadTopicStatusField,
                                                boolean includeAverageRating, boolean includeAttachmentFlag) {
            _includeParentStatusFields = includeParentStatusFields;
            _includeThreadTopicStatusField = includeThreadTopicStatusField;
            _includeAverageRating = includeAverageRating;
            _includeAttachmentFlag = includeAttachmentFlag;
        }

        @Override
        public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
            // When several maps were added to the query, the unmarshaller returns a List of
            // objects for the row; with one map it returns the Message itself.
            DbUnmarshaller um = ((ExternalSelectQuery)query).getUnmarshaller();
            Object row = um.unmarshall();
            Message msg = null;
            if (row instanceof List) {
                List<Object> list = (List<Object>)row;
                // The loop sets the User and MessageAttachment on msg, so the Message entry must
                // come before them in the list.
                for (Object obj : list) {
                    if (obj instanceof Message) {
                        msg = (Message)obj;
                    } else if (obj instanceof User) {
                        User user = (User)obj;
                        msg.setUser(user);
                    } else if (obj instanceof MessageAttachment) {
                        msg.setAttachment((MessageAttachment)obj);
                    }
                }
            } else {
                msg = (Message)row;
            }
            MessageStatus ms = new MessageStatus();
            if (_includeAverageRating) {
                ms.setAverageRatingBD(DbUtil.getBigDecimal(rst, "averageRating", BigDecimal.ZERO));
            }
            if (_includeAttachmentFlag) {
                ms.setHasAttachment(DbUtil.getBoolean(rst, "hasAttachment"));
            }
            // Flag, subscription and read state default to false when null; every template that
            // uses this handler must return these columns.
            ms.setIsFlagged(DbUtil.getBoolean(rst, "hasFlag", false));
            ms.setHasSubscription(DbUtil.getBoolean(rst, "hasSubscription", false));
            ms.setIsRead(DbUtil.getBoolean(rst, "isRead", false));
            // wasNull refers to isRead; when that column was null, the flag falls back to whether
            // the status's read count is positive.
            if (rst.wasNull()) {
                ms.setIsRead(ms.getReadCount() > 0);
            }
            if (_includeParentStatusFields) {
                // getInt returns 0 for SQL NULL, so wasNull separates a real position 0 from no
                // value, and no value is stored as null.
                int parentPosition = rst.getInt("parentPosition");
                if (rst.wasNull()) {
                    ms.setParentPosition(null);
                } else {
                    ms.setParentPosition(parentPosition);
                }
                int ancestorDistance = rst.getInt("ancestorDistance");
                if (rst.wasNull()) {
                    ms.setAncestorDistance(null);
                } else {
                    ms.setAncestorDistance(ancestorDistance);
                }
            }
            if (_includeThreadTopicStatusField) {
                ms.setTopic(DbUtil.getString(rst, "threadTopic"));
            }

            // These are read through fetchInteger because not every template returns these
            // columns; a missing column gives 0.
            ms.setNumberOfChildren(fetchInteger(rst, "numberOfChildren", 0));
            ms.setTotalCount(fetchInteger(rst, "totalChildCount", 0));
            ms.setReadCount(fetchInteger(rst, "readChildCount", 0));
            msg.setMessageStatus(ms);
            return msg;
        }
    }

    // Falls back to the default when the column is missing from the result set
    private static Integer fetchInteger(ResultSet rst, String columnName, Integer defaultValue) {
        // defaultValue is unboxed, so it must be non-null; every caller here passes 0.
        Integer value = null;
        try {
            value = DbUtil.getInteger(rst, columnName, defaultValue.intValue());
        } catch (Exception exception) {
            value = defaultValue;
        }
        return value;
    }

    @Override
    public MessageCounts loadMessageCountsByConferenceId(Id conferenceId, Id userId) throws PersistenceException {
        return loadMessageCountsByConferenceId(conferenceId, userId, (Connection)null);
    }

    @Override
    public MessageCounts loadMessageCountsByConferenceId(Id conferenceId, Id userId, Connection con)
        throws PersistenceException {
        // Loads one MessageCounts row through that class's annotation mapping.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
            "discussionboard/message/loadMessageCounts.byConferenceId",
            AnnotationMappingFactory.getMap(MessageCounts.class));

        query.setValue("confmain_pk1", conferenceId);
        query.setValue("users_pk1", userId);
        // The template receives the labels "readCount" and "totalCount" as variables.
        query.setVariable("readCount", "readCount");
        query.setVariable("totalCount", "totalCount");
        return new QueryLoader<MessageCounts>().loadObject(this, query, con);
    }

    @Override
    public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId) throws PersistenceException {
        return loadMessageCountsByForumId(forumId, userId, (Connection)null);
    }

    @Override
    public MessageCounts loadMessageCountsByForumId(Id forumId, Id userId, Connection con)
        throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
            "discussionboard/message/loadMessageCounts.byForumId",
            AnnotationMappingFactory.getMap(MessageCounts.class));

        query.setValue("forummain_pk1", forumId);
        query.setValue("users_pk1", userId);
        query.setVariable("readCount", "readCount");
        query.setVariable("totalCount", "totalCount");
        return new QueryLoader<MessageCounts>().loadObject(this, query, con);
    }

    @Override
    public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(Id forumId, Id groupId)
            throws PersistenceException {
        return loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(forumId, groupId, (Connection) null);
    }

    @Override
    public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumIdAndGroup(Id forumId, Id groupId,
            Connection con) throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadFirstAndOtherReplyMessageCounts.byForumIdAndGroupId",
                AnnotationMappingFactory.getMap(FirstAndOtherLevelReplyCounts.class));

        // Counts first-level and deeper replies for the forum, limited to the group bound as
        // group_pk1.
        query.setValue("forummain_pk1", forumId);
        query.setValue("group_pk1", groupId);
        query.setVariable("firstLevelReplyCount", "firstLevelReplyCount");
        query.setVariable("otherLevelReplyCount", "otherLevelReplyCount");
        return new QueryLoader<FirstAndOtherLevelReplyCounts>().loadObject(this, query, con);
    }

    @Override
    public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(Id forumId, Id userId)
            throws PersistenceException {
        return loadFirstAndOtherLevelReplyMessageCountsByForumId(forumId, userId, (Connection) null);
    }

    @Override
    public FirstAndOtherLevelReplyCounts loadFirstAndOtherLevelReplyMessageCountsByForumId(Id forumId, Id userId,
            Connection con) throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadFirstAndOtherReplyMessageCounts.byForumId",
                AnnotationMappingFactory.getMap(FirstAndOtherLevelReplyCounts.class));

        query.setValue("forummain_pk1", forumId);
        boolean filterUser = false;
        // A null userId counts across all users. Any non-null id, valid or not, is bound and turns
        // filterUser on.
        if (userId != null) {
            query.setValue("users_pk1", userId);
            filterUser = true;
        }
        query.setVariable("filterUser", filterUser);
        query.setVariable("firstLevelReplyCount", "firstLevelReplyCount");
        query.setVariable("otherLevelReplyCount", "otherLevelReplyCount");
        return new QueryLoader<FirstAndOtherLevelReplyCounts>().loadObject(this, query, con);
    }

    @Override
    public MessageCounts loadMessageCountsByMsgIds(String msgIds, Id userId) throws PersistenceException {
        return loadMessageCountsByMsgIds(msgIds, userId, null);
    }

    @Override
    public MessageCounts loadMessageCountsByMsgIds(String msgIds, Id userId, Connection con) throws PersistenceException {
        // The comma-separated text is parsed into ids first; see convertToIdsList for the accepted
        // format.
        return loadMessageCountsByMsgIds(convertToIdsList(msgIds), userId, null);
    }

    @Override
    public MessageCounts loadMessageCountsByMsgIds(List<Id> msgIds, Id userId) throws PersistenceException {
        return loadMessageCountsByMsgIds(msgIds, userId, (Connection)null);
    }

    @Override
    public MessageCounts loadMessageCountsByMsgIds(List<Id> msgIds, Id userId, Connection con)
        throws PersistenceException {
        // Runs one count query per batch, sized by the IN limit, and sums the results: batches
        // returning 3 read of 10 and 1 read of 4 give 4 read of 14.
        int readCount = 0;
        int totalCount = 0;
        DbTypeDML dml = BbDatabase.getDefaultInstance().getType().getDML();
        int batchSize = dml.getDefaultInExpressionParameterLimit();
        List<List<Id>> sublists = CollectionUtils.splitListIntoGroups(msgIds, batchSize);
        for (List<Id> sublist : sublists) {
            ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessageCounts.byMsgIds",
                AnnotationMappingFactory.getMap(MessageCounts.class));

            query.setValue("users_pk1", userId);
            query.setVariable("msg_ids", buildIdsList(sublist));
            query.setVariable("readCount", "readCount");
            query.setVariable("totalCount", "totalCount");
            MessageCounts sublistCounts =
                new QueryLoader<MessageCounts>().loadObject(this, query, con);
            readCount += sublistCounts.getReadCount();
            totalCount += sublistCounts.getTotalCount();
        }
        MessageCounts result = new MessageCounts();
        result.setReadCount(readCount);
        result.setTotalCount(totalCount);
        return result;
    }

    @Override
    public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId) throws PersistenceException {
        return loadMessageCountsByThreadId(threadId, userId, (Connection)null);
    }

    @Override
    public MessageCounts loadMessageCountsByThreadId(Id threadId, Id userId, Connection con)
        throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message_db_specific/loadMessageCounts.byThreadId",
                AnnotationMappingFactory.getMap(MessageCounts.class));

        query.setValue("msgmain_pk1", threadId);
        query.setValue("users_pk1", userId);
        query.setVariable("readCount", "readCount");
        query.setVariable("totalCount", "totalCount");
        return new QueryLoader<MessageCounts>().loadObject(this, query, con);
    }

    @Override
    public List<MessageGroupByUserIdWhereColumnEquals> loadMessageGroupByUserIdWhereColumnEquals(
        String groupByColumn, Id groupByValue, String q, ISODate dueDate, List<Id> userList,
        RoleBucket roleBucket, Id courseId) throws KeyNotFoundException, PersistenceException {
        // groupByColumn and the pk1 strings are inlined as template text and are not bound.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessageCounts.groupByUserIdWhereColumnEquals",
                AnnotationMappingFactory.getMap(MessageGroupByUserIdWhereColumnEquals.class));

        query.setVariable("groupByColumn", groupByColumn);
        query.setVariable("groupByValue", IdWrapper.getPk1AsSqlString(groupByValue));

        boolean needSearch = false;
        if (!StringUtil.isEmpty(q)) {
            needSearch = true;
            // The search term is lowercased and wrapped in '%', so "Smith" becomes "%smith%".
            query.setValue("q", new StringWrapper("%" + q.toLowerCase() + "%", true));
        }
        query.setVariable("needSearch", needSearch);

        // When dueDate is null, neither dueDateBefore nor dueDate is set.
        if (dueDate != null) {
            query.setVariable("dueDateBefore", true);
            query.setValue("dueDate", dueDate.getCalendar());
        }

        // User filtering turns on when a role bucket is given or userList has entries; both values
        // are passed to the template either way.
        boolean filterUser = roleBucket != null || !CollectionUtils.isEmpty(userList);
        query.setVariable("userList", userList);
        query.setVariable("roleBucket", roleBucket);
        query.setVariable("filterUser", filterUser);

        query.setVariable("course_id", IdWrapper.getPk1AsSqlString(courseId));

        // Runs with a null connection whatever the caller holds.
        return new QueryLoader<MessageGroupByUserIdWhereColumnEquals>().loadList(this, query, (Connection)null);
    }

    @Override
    public List<MessageGroupByUserIdWhereColumnEquals> loadMessageGroupByUserIdWhereColumnEquals(
        String groupByColumn,
        Id groupByValue, String q, ISODate dueDate, List<Id> userList, Id courseId) throws KeyNotFoundException,
        PersistenceException {
        // This overload passes no role bucket.
        return loadMessageGroupByUserIdWhereColumnEquals(groupByColumn, groupByValue, q, dueDate, userList, null,
            courseId);
    }

    /* Helpers: */

    /**
     * Take the list of message and produce a list of "top-level" messages.
     */
    private BbList<Message> sortIntoThreads(List<Message> list, List<MessageAttachment> attachments) {
        // Two passes are needed because a reply can come before its parent in the list: the first
        // indexes every message by id and collects roots, and the second attaches replies. For [R,
        // A(parent R), B(parent A), X(parent Z, absent)] the result is [R], with A under R and B
        // under A, while X is logged and dropped.
        java.util.Map<Id, Message> messageMap = new HashMap<Id, Message>();
        BbList<Message> topLevelThreadList = new BbList<Message>();
        if ((list != null) && (list.size() > 0)) {
            for (java.util.Iterator i = list.iterator(); i.hasNext();) {
                Message message = (Message)i.next();
                Id parentId = message.getParentId();
                // A null or unset parent id marks a root.
                if (null == parentId || !parentId.isSet()) {
                    topLevelThreadList.add(message);
                }
                messageMap.put(message.getId(), message);
            }

            // add messages to their parents
            for (java.util.Iterator i = list.iterator(); i.hasNext();) {
                Message message = (Message)i.next();
                Id parentId = message.getParentId();
                if ((null != parentId) && parentId.isSet()) {
                    Message parentMsg = messageMap.get(parentId);
                    if (parentMsg != null) {
                        // Appended in list order, so response order follows input order.
                        parentMsg.appendResponse(message);
                    } else {
                        String msg =
                            "Possible incorrect forum thread loader. "
                                + "List of forum messages is corrupt/incomplete. Message "
                                + message.getId().toExternalString() + " has parent " + parentId.toExternalString()
                                + ",but is not in passed list.";
                        // The orphan is only logged; it is neither attached nor returned as a
                        // root.
                        LogServiceFactory.getInstance().logError(msg);
                    }
                }
            }

            // Each attachment goes to the message whose id equals its parent message id; a second
            // attachment for the same message replaces the first.
            if (attachments != null && attachments.size() > 0) {
                for (MessageAttachment attach : attachments) {
                    Message parentMsg = messageMap.get(attach.getParentMsgId());
                    if (parentMsg != null) {
                        parentMsg.setAttachment(attach);
                    } else {
                        String msg =
                                "Possible incorrect forum thread loader. "
                                        + "List of forum messages is corrupt/incomplete. Message attachment "
                                        + attach.getId().toExternalString() + " has parent " + attach.getParentMsgId().toExternalString()
                                        + ",but is not in passed list.";
                        LogServiceFactory.getInstance().logError(msg);
                    }
                }
            }
        }
        // Empty or null input gives an empty list.
        return topLevelThreadList;
    }

    /**
     * Load tags into each message and returns the messages.
     */
    private BbList<Message> loadTagsIntoMessages(BbList<Message> messages, boolean isCloud) {
        // One DAO call covers all the messages; the list is changed in place and returned.
        if (messages.size() > 0) {
            MessageTagDAO msgTagDAO = new MessageTagDAO();
            List<Id> messageIds = new ArrayList<Id>();
            for (Message msg : messages) {
                messageIds.add(msg.getId());
            }
           Map<Id, List<Tag>> tags;
            if (isCloud) {
                // isCloud selects loadTagCloudForMessages; the only caller here that passes true
                // is loadTopThreadsWithStatusAndCountsByForumId.
                tags = msgTagDAO.loadTagCloudForMessages(messageIds);
            } else {
                tags = msgTagDAO.loadTagsByMessageIds(messageIds);
            }
            for (Message msg : messages) {
                // Map.get yields null for ids the DAO returned no entry for, so those messages get
                // null tags.
                msg.setTags(tags.get(msg.getId()));
            }
        }
        return messages;
    }

    /**
     * The root is the first message whose parent id is not valid. When the list holds no such
     * message, the root is loaded by threadId with a light load, and its subject becomes every
     * message's topic.
     */
    private void loadTopicInfoIntoMessages(List<Message> messages, Id threadId, Connection con) throws PersistenceException {
        Message topMsg = null;
        for (Message msg : messages) {
            if (!Id.isValid(msg.getParentId())) {
                topMsg = msg;
                break;
            }
        }
        if (topMsg == null) {
            topMsg = loadById(threadId, con);
        }
        for (Message msg : messages) {
            // Every message, the root included, receives the root's subject.
            msg.getMessageStatus().setTopic(topMsg.getSubject());
        }
    }

    /* Stored procedure queries: */
    private static class LoadPreviousAndNextThreadIdsInForumQuery extends StoredProcedureQuery
    {
        /**
         * The ids start unset and are overwritten by the constructor and by processResults.
         */
        Id _forumId = Id.UNSET_ID;
        Id _msgId = Id.UNSET_ID;
        Id _userId = Id.UNSET_ID;

        Id _previous_id = Id.UNSET_ID;
        Id _next_id = Id.UNSET_ID;

        /**
         * Null or unset ids are rejected up front, before any database call.
         */
        public LoadPreviousAndNextThreadIdsInForumQuery(Id forumId, Id threadId, Id userId)
        {
            super("get_prev_nxt_threads_in_forum");

            if (null == forumId || !forumId.isSet())
            {
                throw new IllegalArgumentException("forum_id can not be null or empty");
            }

            if (null == threadId || !threadId.isSet())
            {
                throw new IllegalArgumentException("threadId can not be null or empty");
            }

            if (null == userId || !userId.isSet())
            {
                throw new IllegalArgumentException("user_id can not be null or empty");
            }

            _forumId = forumId;
            _msgId = threadId;
            _userId = userId;
            _init();
        }

        public Id getPreviousId()
        {
            return _previous_id;
        }

        public Id getNextId()
        {
            return _next_id;
        }

        /**
         * Input parameters are registered in the same order as the setLong calls in marshallParams
         * (1 forum, 2 thread, 3 user), and the outputs follow them.
         */
        private void _init()
        {
            addInputParameter("forum_pk1");
            addInputParameter("thread_pk1");
            addInputParameter("users_pk1");

            addOutputParameter("previous_pk1");
            addOutputParameter("next_pk1");
        }

        @Override
        protected void marshallParams(CallableStatement stmt) throws SQLException
        {
            // Keys are passed as longs through PkId.getKey, so each id must be a PkId.
            stmt.setLong(1, ((PkId)_forumId).getKey());
            stmt.setLong(2, ((PkId)_msgId).getKey());
            stmt.setLong(3, ((PkId)_userId).getKey());
            // Output slots are looked up by name, which ties their positions to the registration
            // in _init.
            stmt.registerOutParameter(getColumnPosition("previous_pk1"), Types.BIGINT);
            stmt.registerOutParameter(getColumnPosition("next_pk1"), Types.BIGINT);
        }

        @Override
        public void processResults(CallableStatement stmt) throws SQLException
        {
            // Both ids are read from the output parameters as Message ids.
            _previous_id = Bb5Util.unmarshallId(stmt, getColumnPosition("previous_pk1"), Message.DATA_TYPE,
                getContainer());
            _next_id = Bb5Util.unmarshallId(stmt, getColumnPosition("next_pk1"), Message.DATA_TYPE, getContainer());
        }

        @Override
        public boolean getUseResultSet()
        {
            // Results arrive only through the output parameters, which
            // processResults(CallableStatement) reads.
            return false;
        }
    }

    /* Stored procedure queries: */
    @Deprecated
    private static class LoadMessagesAndStatusQuery extends CursorResultStoredProcedureQuery {
        /**
         * Collects every row that processResults unmarshalls from the cursor.
         */
        private final List<Message> _messList = new ArrayList<Message>();

        Id _msgId = Id.UNSET_ID;
        Id _user_id = Id.UNSET_ID;
        /**
         * Only these message fields and these status columns are mapped; the status columns come
         * from the same row and are nested under the Status property.
         */
        final String[] _messageFields = new String[] { "id", "Subject", "EditDate", "PostedName",
            "PostAsAnonymous", "ParentId", "Lifecycle", "UserId" };
        final String[] _statusFields = new String[] { "Ancestor_Distance", "Parent_Position",
            "Read_Ind", "Important_Ind", "Attachment_Ind", };

        FilteredDbObjectMap _messageMap;
        FilteredDbObjectMap _statusMap;

        public LoadMessagesAndStatusQuery(Id msg_id, Id user_id) {
            // The procedure get_parent_msg_by_pid returns its rows through the cursor parameter
            // msg_cursor.
            super("get_parent_msg_by_pid", "msg_cursor");
            _msgId = msg_id;
            _user_id = user_id;
            _init();
        }

        private void _init() {
            addInputParameter("p1");
            addInputParameter("users_pk1");
            _messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, _messageFields);
            _statusMap = new FilteredDbObjectMap(MessageStatusDbMap.MAP, _statusFields);
            _statusMap.setMarshallPrimaryKeys(false);
        }

        private DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_messageMap);
            um.addNestedMapping("Status", _statusMap, "");
            return um;
        }

        @Override
        protected void marshallInputParams(CallableStatement stmt) throws SQLException {

            // The message pk1 is passed as an int.
            stmt.setInt(1, ((PkId)_msgId).getPk1());
            // A null user, or the UNSET_ID constant itself, is sent as SQL NULL.
            if (_user_id != Id.UNSET_ID && _user_id != null)
                stmt.setInt(2, ((PkId)_user_id).getPk1());
            else
                stmt.setNull(2, Types.NULL);
        }

        /** {@inheritDoc} */
        @Override
        public void processResults(ResultSet rst) throws SQLException, PersistenceException {
            DbUnmarshaller um = createUnmarshaller();
            um.init(getContainer(), rst);

            // Reads the current row before advancing, so the cursor must already be on the first
            // row when this method is called.
            do {
                _messList.add((Message)um.unmarshall());
            } while (rst.next());
        }// processResults()

        public List<Message> getResult() {
            return _messList;
        }

    }

    /**
     * Counts PUBLISHED messages in the given forums that were edited after a point in time, with
     * one "?" per forum in the IN list.
     */
    private static class LoadModifiedSinceCountQuery extends SelectQuery {
        List<Forum> _forums;
        Calendar _calendar;

        public LoadModifiedSinceCountQuery(List<Forum> forums, Calendar calendar) {
            super();
            _forums = forums;
            _calendar = calendar;
        }// LoadModifiedSinceCountQuery()

        /** {@inheritDoc} */
        @Override
        protected void processRow(ResultSet rst) throws SQLException {
            addResult(rst.getInt(1));
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("select count(pk1) ").append(" from msg_main m");
            sql.append(" where forummain_pk1 in ( ");
            int index = 1;
            List<Id> forumIds = new ArrayList<Id>(_forums.size());
            for (Forum forum : _forums) {
                // Null forums and forums without a set id are skipped and get no placeholder.
                if ((forum != null) && (forum.getId() != null) && forum.getId().isSet()) {
                    sql.append("?,");
                    forumIds.add(forum.getId());
                }
            }

            // With no usable forum, a literal 0 fills the list so the SQL stays well formed;
            // otherwise the trailing comma is removed. Two forums give "in ( ?,? )".
            if (forumIds.isEmpty()) {
                sql.append(0);
            } else {
                sql.deleteCharAt(sql.length() - 1);
            }

            sql.append(" ) and ");

            sql.append("m.lifecycle = 'PUBLISHED' and ");
            // The comparison is strictly later, so a message edited exactly at the given time is
            // not counted.
            sql.append("m.last_edit_date > ? ");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // Forum ids take positions 1 to n and the time takes n+1; with two forums, the time is
            // bound at position 3.
            for (Id id : forumIds) {
                Bb5Util.setId(stmt, index++, id);
            }
            DbUtil.setCalendar(stmt, index++, _calendar);
            return stmt;
        }// prepareStatement()
    }// class LoadModifiedSinceCountQuery

    /**
     * Lists the same messages that LoadModifiedSinceCountQuery counts, mapping only Subject, id
     * and EditDate under the alias "mm".
     */
    private static class LoadModifiedSinceQuery extends UnmarshallSelectQuery {
        private final static String ALIAS = "mm";
        private final static String[] FIELDS = { "Subject", "id", "EditDate" };
        private final List<Forum> _forums;
        private final DbObjectMap _map;
        private final Calendar _calendar;

        LoadModifiedSinceQuery(List<Forum> forums, Calendar calendar) {
            super();

            _map = new FilteredDbObjectMap(MessageDbMap.MAP, FIELDS);

            _forums = forums;
            _calendar = calendar;
        }

        /** {@inheritDoc} */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(_map, ALIAS);
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();
            // The filtered map renders only the columns of its three fields.
            sql.append("select ").append(_map.getSelectColumnListSql(ALIAS));
            sql.append(" from msg_main ").append(ALIAS);
            sql.append(" where forummain_pk1 in ( ");
            int index = 1;
            List<Id> forumIds = new ArrayList<Id>(_forums.size());
            for (Forum forum : _forums) {
                if ((forum != null) && (forum.getId() != null) && forum.getId().isSet()) {
                    sql.append("?,");
                    forumIds.add(forum.getId());
                }
            }

            // Placeholders are handled as in the count query: a literal 0 when no forum qualifies,
            // otherwise the trailing comma is trimmed.
            if (forumIds.isEmpty()) {
                sql.append(0);
            } else {
                sql.deleteCharAt(sql.length() - 1);
            }

            sql.append(" ) and ");

            sql.append(ALIAS).append(".lifecycle = 'PUBLISHED' and ");
            sql.append(ALIAS).append(".last_edit_date > ? ");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            for (Id id : forumIds) {
                Bb5Util.setId(stmt, index++, id);
            }
            DbUtil.setCalendar(stmt, index++, _calendar);
            return stmt;
        }// prepareStatement()
    }// class LoadModifiedSinceQuery

    /**
     * Search and collection query whose WHERE clause depends on which fields are set: msg_ids,
     * user with forum, user with thread, thread alone, or keyword and scope. Each row pairs a
     * message with its thread root's subject and its average rating.
     */
    @Deprecated
    private static class CollectMessageQuery extends UnmarshallSelectQuery {
        Id _thread_id = Id.UNSET_ID;
        Id _user_id = Id.UNSET_ID;
        Id _forum_id = Id.UNSET_ID;
        Id _scope_pk1 = Id.UNSET_ID;
        String _msg_ids = null;
        String _key_word = null;
        String _start_date = null;
        String _end_date = null;
        String _scope_level = null;

        FilteredDbObjectMap _messageMap;
        FilteredDbObjectMap _statusMap;

        /**
         * Parses start and end dates written as "yyyy-MM-dd HH:mm:ss"; a parse failure ends up as
         * a KeyNotFoundException.
         */
        SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        final String[] _messageFields = new String[] { "id", "Subject", "PostDate", "PostedName", "Body", "Lifecycle", "ForumId" };

        final String[] _statusFields = new String[] { "topic", "Average_Rating" };

        /**
         * Used by the id and user, thread or forum collectors. key_word and scope_level stay null
         * here, so the search branch is never taken.
         */
        public CollectMessageQuery(String msg_ids, Id user_id, Id thread_id, Id forum_id) {
            super();
            _msg_ids = msg_ids;
            _user_id = user_id;
            _forum_id = forum_id;
            _thread_id = thread_id;
            _messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, _messageFields);
            _statusMap = new FilteredDbObjectMap(MessageStatusDbMap.MAP, _statusFields);
            _statusMap.setMarshallPrimaryKeys(false);

        }

        public CollectMessageQuery(Id user_id, String key_word, String start_date, String end_date, String scope_level,
            Id scope_pk1) {
            super();
            _user_id = user_id;
            // key_word must be non-null, since it is lowercased at once.
            _key_word = key_word.toLowerCase();
            _start_date = start_date;
            _end_date = end_date;
            // the levels compare in lower case below; callers may name them in upper case ("FORUM")
            _scope_level = scope_level == null ? null : scope_level.toLowerCase();
            _scope_pk1 = scope_pk1;
            _messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, _messageFields);
            _statusMap = new FilteredDbObjectMap(MessageStatusDbMap.MAP, _statusFields);
            _statusMap.setMarshallPrimaryKeys(false);
        }

        /** {@inheritDoc} */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_messageMap, "m");
            um.addNestedMapping("Status", _statusMap, "");
            return um;

        }

        /**
         * Produces the SQL text and the parameters in two walks of the same method. With a null
         * statement it only builds the SQL and prepares it; given that statement, it walks the
         * same branches again and binds each value. Every "?" added on the first walk needs a
         * matching bind on the second, in the same order, or the positions shift.
         */
        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
            try {
                PreparedStatement stmt = prepareStatement(con, null);
                return prepareStatement(con, stmt);
            } catch (ParseException pe) {
                throw new KeyNotFoundException(pe);
            }
        }

        // Keeps only the numeric entries of a comma separated id list so it can be inlined into the SQL
        private static String toNumericIdList(String ids) {
            StringBuilder result = new StringBuilder();
            for (String id : ids.split(",")) {
                String trimmed = id.trim();
                if (trimmed.matches("-?\\d+")) {
                    if (result.length() > 0) {
                        result.append(",");
                    }
                    result.append(trimmed);
                }
            }
            return result.toString();
        }

        /**
         * bind_var counts placeholders in SQL order and advances only when a statement is present.
         */
        private PreparedStatement prepareStatement(Connection con, PreparedStatement stmt) throws ParseException, SQLException {
            StringBuilder sql = new StringBuilder();
            StringBuilder sub_sql = new StringBuilder();
            int bind_var = 0;
            DbType dbType = _bbDatabase.getType();
            DbTypeDML dbDML = dbType.getDML();

            // The recursive CTE is added only for a thread without a user. It gathers the thread
            // root and every reply beneath it, and the root's pk1 is the first bound parameter.
            if ((_thread_id != null) && _thread_id.isSet() && ((_user_id == null) || !_user_id.isSet())) {
                sql.append(dbDML.getRecursiveCTEWithStatement());
                sql.append(" thread_msgs(pk1, msgmain_pk1) as ( ");
                sql.append(" select pk1, msgmain_pk1 from msg_main where pk1 = ?");
                sql.append(" union all");
                sql.append(" select m.pk1, m.msgmain_pk1 from msg_main m inner join thread_msgs t on t.pk1 = m.msgmain_pk1");
                sql.append(" )");
                if (null != stmt) {
                    bind_var++;
                    Bb5Util.setId(stmt, bind_var, _thread_id);

                }
            }

            // Each message row is joined to row "a", its thread root, whose subject is returned as
            // topic; Average_Rating comes from the msg_rating database function.
            sql.append("SELECT ").append(_messageMap.getSelectColumnListSql("m"));
            sql.append(", ");
            sql.append(getFunction(_bbDatabase, "msg_rating", "m.pk1"));
            sql.append(" AS ").append("Average_Rating");
            sql.append(", a.subject as topic");
            sql.append(" from  msg_main m, msg_main a where ");
            // Taken whenever a keyword or a scope level is present. Each condition it adds ends
            // with "and", so the ancestor join below closes the WHERE clause.
            if (((_key_word != null) && !_key_word.equals("")) || (_scope_level != null)) {

                if ((_key_word != null) && !_key_word.equals("")) {
                    // The same lowered pattern is bound three times, once each for message text,
                    // posted name and subject: "exam" binds "%exam%" to all three.
                    sql.append(" (LOWER(m.MSG_TEXT) LIKE ");
                    sql.append("?");
                    sql.append(" OR LOWER(m.POSTED_NAME) LIKE ");
                    sql.append("?");
                    sql.append(" OR LOWER(m.SUBJECT) LIKE ");
                    sql.append("?");
                    sql.append(" ) and ");
                    String keyword_lower = _key_word.toLowerCase();
                    if (null != stmt) {
                        bind_var++;
                        DbUtil.setString(stmt, bind_var, "%" + keyword_lower + "%");
                        bind_var++;
                        DbUtil.setString(stmt, bind_var, "%" + keyword_lower + "%");
                        bind_var++;
                        DbUtil.setString(stmt, bind_var, "%" + keyword_lower + "%");

                    }

                }

                // Both dates are inclusive, and they are parsed only on the binding walk.
                if ((_start_date != null) && !"".equals(_start_date)) {
                    sql.append(" m.posted_date >= ? and ");
                    if (null != stmt) {
                        Calendar startDate = Calendar.getInstance();
                        startDate.setTime(_dateFormat.parse(_start_date));
                        bind_var++;
                        DbUtil.setCalendar(stmt, bind_var, startDate);
                    }

                }
                if ((_end_date != null) && !"".equals(_end_date)) {
                    sql.append(" m.posted_date <= ? and ");
                    if (null != stmt) {
                        Calendar endDate = Calendar.getInstance();
                        endDate.setTime(_dateFormat.parse(_end_date));
                        bind_var++;
                        DbUtil.setCalendar(stmt, bind_var, endDate);
                    }

                }

            } else {

                if (_msg_ids != null) {

                    // Reached only outside a search. The ids are inlined after toNumericIdList
                    // keeps the numeric entries, so "12, abc, -3" becomes "12,-3".
                    sub_sql.append(" and m.pk1 in ( ").append(toNumericIdList(_msg_ids)).append(" ) ");
                }
            }
            // Joins every message to its root through msg_ancestor_pk1, completing the "and" left
            // by any clause before it.
            sql.append(" a.pk1 = ");
            sql.append(getFunction(_bbDatabase, "msg_ancestor_pk1", "m.pk1"));
            if (sub_sql.length() > 0) {
                sql.append(sub_sql);
            }

            StringBuilder scope_sql = new StringBuilder();

            if (((_key_word != null) && !_key_word.equals("")) || (_scope_level != null)) {

                // In the search branch scope_level is compared directly, so a keyword search needs
                // a scope level. Each of the four levels adds one "?", which is bound to
                // _scope_pk1 below.
                if (_scope_level.equals("thread")) {
                    scope_sql.append(" ");
                    scope_sql.append(getFunction(_bbDatabase, "msg_ancestor_pk1", "m.pk1"));
                    scope_sql.append(" = ? ");
                } else if (_scope_level.equals("forum")) {
                    scope_sql.append(" m.forummain_pk1 = ? ");

                } else if (_scope_level.equals("conference")) {
                    scope_sql.append(" m.forummain_pk1 in (select pk1 from forum_main where confmain_pk1 = ?)");

                } else if (_scope_level.equals("course")) {
                    scope_sql
                        .append(" m.forummain_pk1 in (select fm.pk1 from forum_main fm inner join conference_main cm on fm.confmain_pk1 = cm.pk1 where cm.crsmain_pk1 = ?)");

                }
                // Bound once for whichever scope clause was added.
                if (null != stmt) {
                    bind_var++;
                    Bb5Util.setId(stmt, bind_var, _scope_pk1);
                }

            } else if ((_msg_ids == null) && (_user_id != null) && _user_id.isSet() && (_forum_id != null)
                && _forum_id.isSet()) {
                // Applies only to user plus forum without an id list: that user's published
                // messages in the forum.
                scope_sql.append(" m.users_pk1 = ? and m.lifecycle = 'PUBLISHED' and m.forummain_pk1 = ?");
                if (null != stmt) {
                    bind_var++;
                    Bb5Util.setId(stmt, bind_var, _user_id);
                    bind_var++;
                    Bb5Util.setId(stmt, bind_var, _forum_id);
                }
            } else if ((_user_id != null) && _user_id.isSet() && (_thread_id != null) && _thread_id.isSet()) {
                // That user's published messages whose thread root is the given thread.
                scope_sql.append(" m.users_pk1 = ? and m.lifecycle = 'PUBLISHED' and  ");
                scope_sql.append(getFunction(_bbDatabase, "msg_ancestor_pk1", "m.pk1"));
                scope_sql.append(" = ? ");
                if (null != stmt) {
                    bind_var++;
                    Bb5Util.setId(stmt, bind_var, _user_id);
                    bind_var++;
                    Bb5Util.setId(stmt, bind_var, _thread_id);
                }

            } else if ((_thread_id != null) && _thread_id.isSet()) {

                // Thread without user: relies on the thread_msgs CTE that was added at the top
                // under the same condition.
                scope_sql.append(" m.pk1 in ( select pk1 from thread_msgs )");

            }

            if (scope_sql.length() > 0) {
                sql.append(" and " + scope_sql);
            }

            // Sorted descending by the m__pk1 column label.
            sql.append(" order by m__pk1 desc");

            // The first walk returns a newly prepared statement; the second returns the one it was
            // given.
            if (null == stmt) {
                return con.prepareStatement(sql.toString());
            }
            return stmt;
        }

    }

    /**
     * Loads one message with a LEFT JOIN to its attachment, so a message without an attachment
     * still comes back, with empty attachment columns.
     */
    private static class HeavyLoadByIdQuery extends UnmarshallSelectQuery {
        Id _id = null;

        public HeavyLoadByIdQuery(Id id) {
            super();
            _id = id;
        }

        /** {@inheritDoc} */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(MessageDbMap.MAP, "m");
            um.addNestedMapping("Attachment", MessageAttachmentDbMap.MAP, "a");
            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql("m")).append(",");
            sql.append("       ").append(MessageAttachmentDbMap.MAP.getSelectColumnListSql("a"));
            sql.append(" FROM ").append(MessageDbMap.MAP.getTableName()).append(" m");
            sql.append("      LEFT JOIN ").append(MessageAttachmentDbMap.MAP.getTableName());
            sql.append(" a ON m.pk1 = a.msgmain_pk1");
            sql.append(" WHERE m.pk1 = ?");
            // An unset id fails here, before the statement is prepared.
            _id.assertIsSet();
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _id);

            return stmt;
        }

    }

    /**
     * Same join as HeavyLoadByIdQuery, but for all top-level messages of a forum, ordered by
     * dtcreated.
     */
    private static class HeavyNotDeepLoadByForumIdQuery extends UnmarshallSelectQuery {
        Id _forumId = null;

        public HeavyNotDeepLoadByForumIdQuery(Id forumId) {
            super();
            _forumId = forumId;
        }

        /** {@inheritDoc} */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(MessageDbMap.MAP, "m");
            um.addNestedMapping("Attachment", MessageAttachmentDbMap.MAP, "a");
            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql("m")).append(",");
            sql.append("       ").append(MessageAttachmentDbMap.MAP.getSelectColumnListSql("a"));
            sql.append(" FROM ").append(MessageDbMap.MAP.getTableName()).append(" m");
            sql.append("      LEFT JOIN ").append(MessageAttachmentDbMap.MAP.getTableName());
            sql.append(" a ON m.pk1 = a.msgmain_pk1");
            sql.append(" WHERE m.forummain_pk1 = ?");
            sql.append("       AND m.msgmain_pk1 IS NULL");
            sql.append(" ORDER BY m.dtcreated");
            _forumId.assertIsSet();
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _forumId);

            return stmt;
        }

    }

    /* Queries: */
    private static class LoadResponsesByIdQuery extends UnmarshallSelectQuery {
        /**
         * Direct replies of one message, oldest first.
         */
        Id _msgId = null;

        public LoadResponsesByIdQuery(Id msgId) {
            super();
            _msgId = msgId;
        }

        /** {@inheritDoc} */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(MessageDbMap.MAP);
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql());
            sql.append(" FROM ").append(MessageDbMap.MAP.getTableName());
            sql.append(" WHERE msgmain_pk1 = ?");
            sql.append(" ORDER BY dtcreated");
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _msgId);
            return stmt;
        }
    }

    /* Queries */
    private static class LoadTopThreadByIdQuery extends UnmarshallSelectQuery {
        /**
         * Finds the root of a message's thread with a scalar subquery.
         */
        Id _msgId = null;

        public LoadTopThreadByIdQuery(Id msgId) {
            super();
            _msgId = msgId;
        }

        /** {@inheritDoc} */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(MessageDbMap.MAP);
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql());
            sql.append(" FROM ").append(MessageDbMap.MAP.getTableName());
            sql.append(" WHERE pk1 = (SELECT ");
            DbTypeFunctions functions = _bbDatabase.getType().getFunctions();
            // Renders isNull(child.thread_pk1, msg_ancestor_pk1(?)) through the dialect: the
            // stored thread_pk1 is used when present, and the ancestor function is used otherwise.
            // For message 42 with thread_pk1 7, root 7 is loaded.
            sql.append(functions.isNull().render("child.thread_pk1", getFunction(_bbDatabase, "msg_ancestor_pk1", "?")));
            sql.append(THREAD_PK1_CLAUSE);
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // Both placeholders get the same message id: the first is the function argument and
            // the second the child.pk1 filter.
            Bb5Util.setId(stmt, 1, _msgId);
            Bb5Util.setId(stmt, 2, _msgId);
            return stmt;
        }

    }

    /**
     * Loads the forum's top-level messages that the user may see, with per-thread reply counts.
     */
    @Deprecated
    private static class LoadTopThreadAndStatusQuery extends UnmarshallSelectQuery {

        Id _forum_id = Id.UNSET_ID;
        Id _user_id = Id.UNSET_ID;

        FilteredDbObjectMap _statusMap;
        FilteredDbObjectMap _messageMap;

        final String[] _statusFields = new String[] { "TotalCount", "ReadCount", "Total_Views", };

        final String[] _messageFields = new String[] { "id", "ForumId", "UserId", "Lifecycle", "Subject", "IsThreadLocked",
            "PostedName", "EditDate", "PostAsAnonymous" };

        public LoadTopThreadAndStatusQuery(Id forum_id, Id user_id) {
            super();
            _forum_id = forum_id;
            _user_id = user_id;
            _statusMap = new FilteredDbObjectMap(MessageStatusDbMap.MAP, _statusFields);
            _statusMap.setMarshallPrimaryKeys(false);
            _messageMap = new FilteredDbObjectMap(MessageDbMap.MAP, _messageFields);

        }

        /** {@inheritDoc} */
        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_messageMap, "m");
            um.addNestedMapping("Status", _statusMap, "");
            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();
            DbType dbType = _bbDatabase.getType();
            DbTypeDML dbDML = dbType.getDML();
            // The CTE tags every message in the forum's threads with its root id, thread_pk1;
            // roots have a thread_pk1 equal to their own pk1.
            sql.append(dbDML.getRecursiveCTEWithStatement());
            sql.append(" thread_msgs(pk1, thread_pk1, lifecycle, users_pk1) as ( ");
            sql.append(" select pk1, pk1 as thread_pk1, lifecycle, users_pk1 from msg_main where forummain_pk1 = ? and msgmain_pk1 is null");
            sql.append(" union all");
            sql.append(" select m.pk1, t.thread_pk1, m.lifecycle, m.users_pk1 from msg_main m inner join thread_msgs t on t.pk1 = m.msgmain_pk1");
            sql.append(" )");
            sql.append("SELECT cq1.TotalCount, cq2.ReadCount, cq3.Total_Views, ");
            sql.append(_messageMap.getSelectColumnListSql("m"));
            sql.append(" from  msg_main m ");
            sql.append(" left join ( ");
            // TotalCount counts replies (rows other than the root) that are PUBLISHED, HIDDEN or
            // UNAVAILABLE, or that are this user's drafts.
            sql.append("  select t.thread_pk1, count( t.pk1 ) as TotalCount from thread_msgs t ");
            sql.append("  where t.thread_pk1 != t.pk1 ");
            sql.append("  and (( t.lifecycle = 'DRAFT' and t.users_pk1 = ? ) or t.lifecycle in ('PUBLISHED', 'HIDDEN', 'UNAVAILABLE'))");
            sql.append("  group by t.thread_pk1 ) cq1 on ( cq1.thread_pk1 = m.pk1 ) ");
            sql.append(" left join ( ");
            // ReadCount counts those same visible replies for which this user has a positive
            // msg_read_count in user_msg_state.
            sql.append("  select t.thread_pk1, count( u.pk1 ) as ReadCount from thread_msgs t ");
            sql.append("  left join user_msg_state u on ( u.msgmain_pk1 = t.pk1 ) ");

            sql.append("  where t.thread_pk1 != t.pk1 and (( t.lifecycle = 'DRAFT' and t.users_pk1 = ? ) or t.lifecycle in ('PUBLISHED', 'HIDDEN', 'UNAVAILABLE')) ");
            sql.append("   and u.users_pk1 = ? and u.msg_read_count is not null and u.msg_read_count > 0 ");
            sql.append("  group by t.thread_pk1 ) cq2 on ( cq2.thread_pk1 = m.pk1  )");

            // Total_Views is this user's own msg_read_count on the root, not a total across users.
            sql.append("LEFT JOIN (select m4.pk1, u.msg_read_count as Total_Views from msg_main m4 left join user_msg_state ");
            sql.append("u on u.msgmain_pk1 = m4.pk1 where  m4.forummain_pk1= ?  AND u.users_pk1 = ? AND m4.msgmain_pk1 IS NULL ");
            sql.append("and (m4.lifecycle in ('PUBLISHED','HIDDEN','UNAVAILABLE') OR (m4.lifecycle = 'DRAFT' AND m4.users_pk1 = ? )) and u.msg_read_count is not null) cq3 on m.pk1=cq3.pk1 ");

            sql.append("where m.forummain_pk1= ?  ");
            // Roots are visible when PUBLISHED, HIDDEN or UNAVAILABLE, or when they are DRAFT or
            // REJECTED and written by this user; they are returned oldest first.
            sql.append("AND m.msgmain_pk1 IS NULL and ( m.lifecycle in ('PUBLISHED','HIDDEN','UNAVAILABLE') OR (m.lifecycle in ('DRAFT', 'REJECTED') AND m.users_pk1 = ? ))  ORDER BY m.dtcreated");

            PreparedStatement stmt = con.prepareStatement(sql.toString());

            // Nine placeholders in SQL order: forum (CTE); user (TotalCount drafts); user and user
            // (ReadCount drafts and reader); forum, user and user (Total_Views filter, reader and
            // drafts); forum and user (main filter). Adding a "?" anywhere means renumbering
            // these.
            int bindCount = 1;
            Bb5Util.setId(stmt, bindCount++, _forum_id);
            Bb5Util.setId(stmt, bindCount++, _user_id);
            Bb5Util.setId(stmt, bindCount++, _user_id);
            Bb5Util.setId(stmt, bindCount++, _user_id);
            Bb5Util.setId(stmt, bindCount++, _forum_id);
            Bb5Util.setId(stmt, bindCount++, _user_id);
            Bb5Util.setId(stmt, bindCount++, _user_id);
            Bb5Util.setId(stmt, bindCount++, _forum_id);
            Bb5Util.setId(stmt, bindCount++, _user_id);

            return stmt;

        }

    }

    /**
     * Form without a connection.
     */
    private void runQuery(final Query query) throws PersistenceException {
        runQuery(query, null);
    }

    private void runQuery(final Query query, final Connection con) throws PersistenceException {

        try {
            // The query runs inside doPrivileged, so it runs with this code's own permissions
            // rather than its callers'.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() throws PersistenceException {
                    _pm.runDbQuery(query, con);
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            // The privileged block's checked exception is unwrapped and rethrown as a
            // PersistenceException.
            throw new PersistenceException(e.getCause());
        }
    }

    /**
     * Maps only the user's id and name fields, for the author attached to each loaded message; a
     * new map is built on each call.
     */
    public static FilteredDbObjectMap getFilteredUserMap() {
        String[] fields = new String[] { "id", "Title", "FamilyName", "MiddleName", "GivenName", "OtherName", "Suffix" };
        return new FilteredDbObjectMap(UserDbMap.MAP, fields);
    }

    /**
     * Joins the pk1 strings with ", " for inlining as template text; an empty list gives "".
     */
    private String buildIdsList(List<Id> msgIds) {
        StringBuilder msgIdString = new StringBuilder();
        int i = 0;
        for (Id id : msgIds) {
            if (i > 0) {
                msgIdString.append(", ");
            }
            msgIdString.append(IdWrapper.getPk1AsSqlString(id));
            i++;
        }
        return msgIdString.toString();

    }

    private List<Id> convertToIdsList(String msgIds) throws PersistenceException {
        List<Id> result = new ArrayList<Id>();
        // Splits on commas with optional surrounding whitespace, so "4, 8 ,15" gives three ids. A
        // non-numeric entry throws NumberFormatException from Long.valueOf.
        String[] ids = msgIds.split("\\s*,\\s*");
        for (String id : ids) {
            // The ids are created with the NULL data type.
            result.add(PkId.generateId(DataType.NULL_DATA_TYPE, Long.valueOf(id).longValue()));
        }
        return result;
    }

    @Override
    public Message loadByForumIdAndLinkRefId(Id forumId, String linkRefId) throws PersistenceException {
        // Matches forum and Linkrefid together and returns one message through loadObject.
        SimpleSelectQuery query = new SimpleSelectQuery(MessageDbMap.MAP);
        query.addWhere("ForumId", forumId);
        query.addWhere("Linkrefid", linkRefId);
        return super.loadObject(query, (Connection)null);
    }

    @Override
    public List<Message> loadByForumIdAndGradeColumnDeletedStatus(Id forumId, boolean deleted)
        throws PersistenceException {
        // Joins each message to its gradable item through Linkrefid, then to its forum and
        // conference. The second GradableItem join reuses alias "g" and ties the item's courseId
        // to the conference's course.
        SimpleJoinQuery query = new SimpleJoinQuery(MessageDbMap.MAP, MESSAGE_ALIAS);
        query.setSingleObject(true);
        query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class), GRADEBOOK_MAIN_ALIAS, "linkId",
            "Linkrefid", false);
        query.addJoin(JoinType.Inner, ForumDbMap.MAP, FORUM_ALIAS, "id", "ForumId", false);
        query.addJoin(JoinType.Inner, ConferenceDbMap.MAP, CONFERENCE_ALIAS, "id", "f", "ConferenceId", false);
        query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class), GRADEBOOK_MAIN_ALIAS,
            "courseId", "c", "CourseId", false);
        Criteria c = query.getCriteria();
        c.add(c.createBuilder(MESSAGE_ALIAS).equal("ForumId", forumId));
        // Only conferences that have a course and no group are included.
        c.add(c.createBuilder("c").isNotNull("CourseId"));
        c.add(c.createBuilder("c").isNull("GroupId"));
        c.add(c.createBuilder().equal("deleted", deleted));
        return super.loadList(query, (Connection)null);
    }

    @Override
    public List<Message> loadByMessageIdsAndGradeColumnDeletedStatus(Id courseId, Id[] messageIds, boolean deleted)
        throws PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(MessageDbMap.MAP, MESSAGE_ALIAS);
        query.setSingleObject(true);
        query.addJoin(JoinType.Inner, AnnotationMappingFactory.getMap(GradableItem.class), GRADEBOOK_MAIN_ALIAS, "linkId",
            "Linkrefid", false);
        Criteria c = query.getCriteria();
        // Filters by message ids, deleted flag and course id.
        c.add(c.createBuilder().in("id", (Object[])messageIds));
        c.add(c.createBuilder().equal("deleted", deleted));
        c.add(c.createBuilder().equal("courseId", courseId));
        return super.loadList(query, (Connection)null);
    }

    @Override
    public DataList<Message> loadMessageTreeByForumId(final Id forumId, final Connection con)
            throws PersistenceException {
        // A real connection is required, since every per-thread query is created on it and their
        // lazy lists are returned in the combined result.
        assert (con != null);

        LoadTopThreadsQuery topThreadQuery = new LoadTopThreadsQuery(forumId);
        // The top-level list is read in full first, and each root then gets its own tree query.
        _pm.runDbQuery(topThreadQuery, con);
        DataList<Message> topLevelThreads = topThreadQuery.getResults();
        Iterator<Message> iter = topLevelThreads.iterator();

        List<ResultSetDataList<Message>> lists = new ArrayList<ResultSetDataList<Message>>();

        while (iter.hasNext()) {
            Message topLevelThread = iter.next();
            LoadMessageTreeByThreadQuery threadQuery = new LoadMessageTreeByThreadQuery(topLevelThread.getId(), con);
            _pm.initQuery(threadQuery);
            lists.add((ResultSetDataList<Message>) threadQuery.getResults());
        }

        // The roots' query is closed after the loop above has consumed its rows.
        topThreadQuery.close();
        // Combines the per-thread lists in root order, so messages come back thread by thread.
        return new MultipleResultSetDataList<Message>(lists);
    }

    /**
     * Loads a whole thread with a recursive CTE and orders it by a built path string.
     */
    private static class LoadMessageTreeByThreadQuery extends LazyDataListSelectQuery<Message> {
        private Id _threadId = Id.UNSET_ID;

        public LoadMessageTreeByThreadQuery(Id threadId, Connection con) {
            super(new DbBbObjectMapUnmarshaller(MessageDbMap.MAP, "ts"),
                "Attachment", MessageAttachmentDbMap.MAP, "ma", con);
            _threadId = threadId;
        }

        /** {@inheritDoc} */
        @Override
        protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {

            StringBuilder sql = new StringBuilder();

            DbTypeFunctions functions = getBbDatabase().getType().getFunctions();
            SQLFunction concatFunction = functions.getFunction("concat");
            SQLFunction castFunction = functions.getFunction("cast");

            DbType dbType = _bbDatabase.getType();
            DbTypeDML dbDML = dbType.getDML();
            sql.append(dbDML.getRecursiveCTEWithStatement());
            sql.append(" thread_msgs( ");
            sql.append(MessageDbMap.MAP.getSelectColumnListSql());
            sql.append(", path )");
            sql.append(" AS");
            sql.append(" ( ");
            sql.append("  SELECT ");
            sql.append(MessageDbMap.MAP.getSelectColumnListSql());
            sql.append("  , ");
            // Each row carries a path of pk1 values joined by '>': root 10, its reply 25 and that
            // reply's reply 31 have paths "10", "10>25" and "10>25>31". Sorting by path puts each
            // reply right after its parent, but the sort is textual, so "10>100" comes before
            // "10>25".
            sql.append(castFunction.render("pk1", "string"));
            sql.append(" as path");
            sql.append("  FROM ");
            sql.append(MessageDbMap.MAP.getTableName());
            sql.append("  WHERE pk1 = ? ");
            sql.append("  AND msgmain_pk1 IS NULL");
            sql.append("  UNION ALL");
            sql.append("  SELECT ");
            sql.append(MessageDbMap.MAP.getSelectColumnListSql("m"));
            sql.append("  , ");
            String pathString = concatFunction.render("path", "'>'", castFunction.render("m.pk1", "string"));
            pathString = castFunction.render(pathString, "string");
            sql.append(pathString);
            sql.append("  FROM ");
            sql.append(MessageDbMap.MAP.getTableName("m"));
            sql.append("  INNER JOIN thread_msgs t ON t.pk1 = m.msgmain_pk1 ");
            sql.append(" ) ");
            sql.append(" SELECT ");
            sql.append(MessageDbMap.MAP.getSelectColumnListSql("ts"));
            sql.append(" , ");
            sql.append(MessageAttachmentDbMap.MAP.getSelectColumnListSql("ma"));
            sql.append(" FROM thread_msgs ts ");
            sql.append(" LEFT JOIN ");
            sql.append(MessageAttachmentDbMap.MAP.getTableName("ma"));
            sql.append(" ON ts.pk1 = ma.msgmain_pk1 ");
            sql.append(" ORDER BY path ");

            // Forward-only and read-only, with a fetch size of 128 rows and a 1200-second timeout.
            PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(128);
            stmt.setQueryTimeout(1200);
            Bb5Util.setId(stmt, 1, _threadId);
            return stmt;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataList<Message> loadTopThreadsByForumId(Id forumId, Connection con)
        throws PersistenceException {
        assert (con != null);

        LoadTopThreadsQuery query = new LoadTopThreadsQuery(forumId);
        _pm.runDbQuery(query, con);
        return query.getResults();
    }

    /**
     * Top-level messages of a forum with their attachments, oldest first.
     */
    private static class LoadTopThreadsQuery extends DataListSelectQuery<Message> {
        Id _forumId = null;

        public LoadTopThreadsQuery(Id forumId) {
            super(new DbBbObjectMapUnmarshaller(MessageDbMap.MAP, "m"),
                "Attachment", MessageAttachmentDbMap.MAP, "a");
            _forumId = forumId;
        }

        /** {@inheritDoc} */
        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ").append(MessageDbMap.MAP.getSelectColumnListSql("m"));
            sql.append(",       ").append(MessageAttachmentDbMap.MAP.getSelectColumnListSql("a"));
            sql.append(" FROM ").append(MessageDbMap.MAP.getTableName()).append(" m");
            sql.append("      LEFT JOIN ").append(MessageAttachmentDbMap.MAP.getTableName());
            sql.append(" a ON m.pk1 = a.msgmain_pk1");
            sql.append(" WHERE m.forummain_pk1 = ?");
            sql.append("       AND m.msgmain_pk1 IS NULL");
            sql.append(" ORDER BY m.dtcreated");
            // Forward-only and read-only, with 128-row fetches and a 600-second timeout.
            PreparedStatement stmt = con.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(128);
            stmt.setQueryTimeout(600);
            Bb5Util.setId(stmt, 1, _forumId);

            return stmt;
        }

    }

    /**
     * Top-level messages of one user in one forum, optionally limited to a set of lifecycles.
     */
    private static class LoadTopByForumIdAndUsrIdAndLifeCycleQuery extends UnmarshallSelectQuery {

        private final static DbObjectMap MAP = MessageDbMap.MAP;

        private final List<MessageLifecycle> _mls;
        private final Id _forumId;
        private final Id _userId;

        LoadTopByForumIdAndUsrIdAndLifeCycleQuery(Id forumId, Id userId, List<MessageLifecycle> mls) {
            super();

            _mls = mls;
            _forumId = forumId;
            _userId = userId;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(MAP);
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(MAP.getSelectColumnListSql()).append(" from msg_main ");
            sql.append(" where forummain_pk1 = ? ");
            sql.append(" and users_pk1 = ? ");
            sql.append(" and msgmain_pk1 is null ");
            // A null or empty list leaves the lifecycle unfiltered.
            if (null != _mls && _mls.size() > 0) {
                if (_mls.size() == 1) {
                    sql.append( " and lifecycle = ? " );
                } else {
                    // Appends one " , ?" per extra lifecycle, so three lifecycles give "in (? , ?
                    // , ?)".
                    sql.append( " and lifecycle in (? " );
                    int i = 1;
                    Iterator<MessageLifecycle> itr = _mls.iterator();
                    while (itr.hasNext() && i < _mls.size()) {
                        i++;
                        sql.append( " , ?");
                    }
                    sql.append(") ");
                }
            }

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _forumId);
            Bb5Util.setId(stmt, 2, _userId);

            // Lifecycle values follow forum (1) and user (2), starting at position 3, and are
            // bound by field name.
            int mlPosition = 3;
            if (null != _mls) {
                for (MessageLifecycle ml : _mls) {
                    DbUtil.setString(stmt, mlPosition, ml.getFieldName());
                    mlPosition++;
                }
            }

            return stmt;

        }

    }

    @Override
    public List<Message> loadTopByForumIdAndUsrIdAndLifeCycle(Id forumId, Id userId, List<MessageLifecycle> mls) throws KeyNotFoundException, PersistenceException {
        return loadTopByForumIdAndUsrIdAndLifeCycle(forumId, userId, mls, null);
    }

    @Override
    public List<Message> loadTopByForumIdAndUsrIdAndLifeCycle(Id forumId, Id userId, List<MessageLifecycle> mls, Connection con) throws KeyNotFoundException, PersistenceException {
        LoadTopByForumIdAndUsrIdAndLifeCycleQuery query = new  LoadTopByForumIdAndUsrIdAndLifeCycleQuery(forumId, userId, mls);
        return super.loadList(query, con);
    }

    @Override
    public int loadTopCountByForumIdAndUsrIdAndLifeCycle(Id forumId, Id userId, MessageLifecycle ml){
        JdbcQueryHelper query = null;
        try{
            // Counts top-level messages only, for a single lifecycle.
            String sql = "select count(1) from msg_main where forummain_pk1 = ? and users_pk1 = ? and lifecycle = ? and msgmain_pk1 is null";
            query = new JdbcQueryHelper(sql);
            query.setId(1, forumId);
            query.setId(2, userId);
            query.setString(3, ml.getFieldName());
            query.executeQuery();
            // count(1) always yields one row, so next() is called without checking its result.
            query.next();
            return query.getInt(1);
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int loadThreadCountsByForumId(Id forumId, Connection con)
        throws PersistenceException {
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadThreadCounts.byForumId");
        query.setValue("forummain_pk1", forumId);
        // CountResultHandler produces the Integer that is read below.
        query.setResultHandler(new CountResultHandler());
        query.run();

        return ((Integer) query.getResult()).intValue();
    }

    @Override
    public int loadThreadCountsByForumId(final Id forumId) throws PersistenceException {
        return loadThreadCountsByForumId(forumId, null);
    }

    @Override
    public boolean hasDeAnonymizableThreads(Id courseId) throws PersistenceException {
        ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance()
                .loadSelect("discussionboard/message_db_specific/hasDeAnonymizedThreads");
        countQuery.setValue("courseId", courseId);
        countQuery.setResultHandler( new CountResultHandler() );
        countQuery.run();
        Integer count = (Integer) countQuery.getResult();
        return count != null;
    }

    /**
     * Renders "name(arg, arg)" for a database function, schema-qualified when the dialect requires
     * it: "msg_rating" with "m.pk1" gives "msg_rating(m.pk1)", or the schema name, a dot and the
     * same call when qualification is on.
     */
    private static String getFunction(BbDatabase bbDatabase, String functionName, Object... params) {
        DbTypeFunctions functions = bbDatabase.getType().getFunctions();
        String renderedFunctionName = functions.requiresSchemaNameForUserFunctions() ? String.format("%s.%s",
            functions.getSchemaNameForUserFunctions(), functionName) : functionName;
        return String.format("%s(%s)", renderedFunctionName, Joiner.on(", ").join(params));
    }

    @Override
    public long loadCountByMessageId(Id messageId) throws PersistenceException {
        ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/load.totalCount.by.messageId");
        countQuery.setValue("msgmain_pk1", messageId);
        // Gives 0 when the query returns no value.
        return ExternalQueryPatterns.getFirstLong(countQuery, 0L);
    }

    @Override
    public List<Message> loadChildren(Id forumId, Id msgId, Id userId) throws KeyNotFoundException, PersistenceException {
        // The default set is published and deleted children.
        Set<MessageLifecycle> lifecycles = ImmutableSet.<MessageLifecycle>builder()
                .add(MessageLifecycle.PUBLISHED)
                .add(MessageLifecycle.DELETED)
                .build();
        return loadChildren(forumId, msgId, userId, lifecycles);
    }

    @Override
    public List<Message> loadChildren(Id forumId, Id msgId, Id userId, Set<MessageLifecycle> lifecycles)
            throws KeyNotFoundException, PersistenceException {
        // An empty set returns at once, so the template never receives an empty lifecycle list.
        if (lifecycles.isEmpty()) {
            return Collections.emptyList();
        }
        // fields from enum are safe to be directly inserted into sql statement and no need to escape
        String varLifecycles = lifecycles.stream().map(BbEnum::toFieldName).map(DbUtil::getLiteral).collect(Collectors.joining(","));

        // Loads the children of msgId in the forum, filtered by the inlined lifecycle literals,
        // with users_pk1 bound for their status.
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect("discussionboard/message/loadMessages.byForumIdMessageIdAndUserId");

        query.addMap(MessageDbMap.MAP);
        query.addMap(getFilteredUserMap());

        query.setValue("forummain_pk1", forumId);
        query.setValue("msgmain_pk1", msgId);
        query.setValue("users_pk1", userId);

        query.setVariable("lifecycles", varLifecycles);

        // No parent fields, topic, average rating or attachment flag are read.
        query.setRowHandler(new LoadMessagesWithStatusRowHandler(false, false, false, false));
        return super.loadList(query, (Connection)null);
    }

    @Override
    public List<Id> loadSubThreeLevelMessageIdsFromMessageId(Id messageId) throws PersistenceException {
        List<Id> messageIdList = new ArrayList<Id>();
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadMessages.subThreeLevelByMessageId");
        query.setValue("msgmain_pk1", messageId);
        // Collects column 1 of every row into the captured list; the handler's own return value is
        // not used.
        query.setResultHandler((sq, rst) -> {
            while (rst.next()) {
                messageIdList.add(Id.generateId(Message.DATA_TYPE, rst.getString(1)));
           }
            return Collections.<Message>emptyList();
        });
        query.run();

        return messageIdList;
    }

    @Override
    public Id getCourseId(Id messageId) {
        assert (messageId != null);
        // Follows message to forum to conference to reach the course.
        JdbcQueryHelper getCourseIdQuery = new JdbcQueryHelper(
                "select cm.crsmain_pk1 from conference_main cm "
                + "join forum_main f on f.confmain_pk1 = cm.pk1 join msg_main m on m.forummain_pk1 = f.pk1 where m.pk1 =?");

        getCourseIdQuery.setId(1, messageId);
        try {
            getCourseIdQuery.executeQuery();

            // No matching row gives null.
            if (!getCourseIdQuery.next()) {
                return null;
            }

            return getCourseIdQuery.getId(1, Course.DATA_TYPE);
        } finally {
            getCourseIdQuery.close();
        }
    }

    @Override
    public int loadCountByForumId(Id forumId, boolean excludeThreads) throws PersistenceException {
        String sql = "select count(1) from msg_main where " +
                "forummain_pk1 = ? and lifecycle not in ('DELETED')";
        // excludeThreads counts replies only and leaves out top-level messages.
        if (excludeThreads) {
            sql = sql + " and msgmain_pk1 is not null";
        }

        JdbcQueryHelper getCountQuery = new JdbcQueryHelper(sql);

        getCountQuery.setId(1, forumId);

        try {
            getCountQuery.executeQuery();
            getCountQuery.next();
            return getCountQuery.getInt(1);
        } finally {
            getCountQuery.close();
        }
    }

    @Override
    public int loadCountByContentIds(List<Id> contentIds, boolean excludeThreads) throws PersistenceException {
        if (CollectionUtils.isEmpty(contentIds)) {
            return 0;
        }

        // Counts messages in forums linked from the given content items.
        SimpleCountQuery q = new SimpleCountQuery(MessageDbMap.MAP, "m");

        Criteria c = q.getCriteria();
        // The subquery selects LinkSourceId from links whose CourseContentId is in contentIds, and
        // those values are matched against ForumId.
        DbObjectMapSubquery sub = new DbObjectMapSubquery(q, LinkDbMap.MAP, "l", "LinkSourceId");
        sub.setSingleObject(true);
        sub.getCriteria().add(sub.getCriteria().in("CourseContentId", contentIds.toArray()));

        c.add(c.in("ForumId", sub))
         .add(c.notEqual("Lifecycle", MessageLifecycle.DELETED));
        if (excludeThreads)
            c.add(c.isNotNull("ParentId"));

        q.run();

        return q.getCount();
    }

    @Override
    public int loadDraftMessageCount(MessageGroupCriteria groupByColumn, Id groupByValue, ISODate dateBefore, Id userId)
            throws KeyNotFoundException, PersistenceException {

        // The id's data type must fit the chosen column; otherwise no query runs.
        if (!groupByColumn.validateGroupByColumnValueOnMsgMain(groupByValue)) {
            throw new PersistenceException("groupByValue datatype does not match groupByColumn.");
        }

        StringBuilder sql = new StringBuilder(
                "select count( m.pk1 ) from msg_main m "
                + "inner join forum_main f on f.pk1 = m.forummain_pk1 "
                + "inner join conference_main c on c.pk1 = f.confmain_pk1 "
                + "inner join course_users cu on cu.crsmain_pk1 = c.crsmain_pk1 and cu.users_pk1 = m.users_pk1");
        if (dateBefore != null) {
            // Includes drafts edited on or before the date, and drafts by course users who are
            // available and have a due date exception.
            sql.append(" where (m.last_edit_date <= ? or (cu.available_ind = 'Y' and cu.due_date_exception is not null)) and");
        } else {
            sql.append(" where");
        }
        // The column name is inlined from the enum. Anonymous posts and posts named
        // 'anonymous.label' are excluded.
        sql.append(" m." + groupByColumn.getGroupByColumnOnMsgMain()
                + " = ? and m.post_as_annon_ind = 'N' and m.lifecycle = 'DRAFT' and (m.posted_name <> 'anonymous.label' or m.posted_name is null)");
        if (userId != null) {
            sql.append(" and m.users_pk1 = ?");
        }

        JdbcQueryHelper getCountQuery = new JdbcQueryHelper(sql.toString());

        // Placeholder positions depend on dateBefore: with a date and a user they are 1 date, 2
        // value and 3 user; without a date they are 1 value and 2 user.
        if (dateBefore != null) {
            getCountQuery.setCalendar(1, dateBefore.getCalendar());
            getCountQuery.setId(2, groupByValue);
            if (userId != null) {
                getCountQuery.setId(3, userId);
            }
        } else {
            getCountQuery.setId(1, groupByValue);
            if (userId != null) {
                getCountQuery.setId(2, userId);
            }
        }

        try {
            getCountQuery.executeQuery();
            getCountQuery.next();
            return getCountQuery.getInt(1);
        } finally {
            getCountQuery.close();
        }
    }

    @Override
    public List<MessageIndicator> loadIndicatorsByCourseId(Id courseId, Id userId, boolean isDesigner) throws PersistenceException {
        final List<MessageIndicator> results = new ArrayList<MessageIndicator>();
        ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
                "discussionboard/message/loadIndicators.byCourseId", AnnotationMappingFactory.getMap(MessageIndicator.class));
        query.setValue("crsmain_pk1", courseId);
        query.setValue("users_pk1", userId);
        // isDesigner is sent as "Y" or "N".
        query.setValue("is_designer", new StringWrapper(DbUtil.booleanToYN(isDesigner), false));
        query.setResultHandler((selectQuery, rst) -> {
            while (rst.next()) {
                MessageIndicator mi = new MessageIndicator();
                mi.setCourseContentId(Id.generateId(Content.DATA_TYPE, rst.getString(1)));
                // A group id is set only when column 2 is non-empty.
                if (StringUtil.notEmpty(rst.getString(2))) {
                    mi.setGroupId(Id.generateId(Group.DATA_TYPE, rst.getString(2)));
                }
                results.add(mi);
            }
            // The handler's return value is not used; the rows go into results.
            return Collections.<MessageIndicator>emptyList();
        });
        query.run();

        return results;
    }

    @Override
    public void fillChildrenStats(Message message, Id userId) throws PersistenceException {
        // A null message or an invalid id is logged, and nothing is loaded.
        if (message == null || !Id.isValid(message.getId())) {
            LogServiceFactory.getInstance().logWarning("Invalid message.");
            return;
        }

        ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance()
                .loadSelect("discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.countPart");
        countQuery.addMap(MessageStatusDbMap.MAP);
        countQuery.setValue("forummain_pk1", message.getForumId());
        countQuery.setValue("users_pk1", userId);
        countQuery.setValue("msgmain_pk1", message.getId());
        countQuery.setVariable("onlyTopLevelMessages", false);
        countQuery.setVariable("onlyImmediateChildren", false);
        // onlyMyself limits the count rows to this message, and the handler writes the counts into
        // its existing status.
        countQuery.setVariable("onlyMyself", true);
        countQuery.setRowHandler(new LoadMessagesWithStatusAndCountsRowHandler(getMessageMap(Arrays.asList(message))));
        loadList(countQuery, (Connection)null);

        return;
    }

    @Override
    public Map<Id, Map<String, Integer>> loadMessageChildrenStats(Id forumId, List<Id> messageIds, Id userId) {
        // Returns an empty map for an invalid forum, an invalid user or no ids.
        if (!Id.isValid(forumId) || !Id.isValid(userId) || CollectionUtils.isEmpty(messageIds)) {
            return Collections.emptyMap();
        }

        // Invalid ids are logged and dropped; if none remain, the result is empty.
        messageIds = messageIds.stream().filter(msgId -> {
            if (Id.isValid(msgId)) {
               return true;
            }

            LogServiceFactory.getInstance().logWarning("Invalid message.");
            return false;
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(messageIds)) {
            return Collections.emptyMap();
        }

        final Map<Id, Map<String, Integer>> msgId2ChildrenStats = Maps.newHashMap();
        int batchSize = BbDatabase.getDefaultInstance().getType().getDML().getDefaultInExpressionParameterLimit();
        // Guava partitions the ids by the IN limit, and each batch's rows go into the shared map.
        Lists.partition(messageIds, batchSize).forEach(ids -> {
            ExternalSelectQuery countQuery = ExternalQueryFactory.getInstance()
                    .loadSelect("discussionboard/message/loadMessagesWithStatusAndCounts.byForumId.countPart");
            countQuery.addMap(MessageStatusDbMap.MAP);
            countQuery.setValue("forummain_pk1", forumId);
            countQuery.setValue("users_pk1", userId);
            countQuery.setVariable("onlyTopLevelMessages", false);
            countQuery.setVariable("onlyImmediateChildren", false);
            countQuery.setVariable("onlyMyself", false);
            countQuery.setVariable("inList", true);
            // The ids are inlined as comma-joined pk1 text.
            countQuery.setVariable("msgIdList", ids.stream().map(IdWrapper::getPk1AsSqlString).collect(Collectors.joining(",")));
            countQuery.setResultHandler((query, rst) -> {
                while (rst.next()) {
                    Id messageId = Id.generateId(Message.DATA_TYPE, DbUtil.getLong(rst, "pk1"));

                    Map<String, Integer> statsMap = Maps.newHashMap();
                    // Each message gets "totalChildCount" and "readChildCount", both 0 when null.
                    statsMap.put("totalChildCount", DbUtil.getInteger(rst, "totalChildCount", 0));
                    statsMap.put("readChildCount", DbUtil.getInteger(rst, "readChildCount", 0));

                    msgId2ChildrenStats.put(messageId, statsMap);
                }
                return Collections.<Message>emptyList();
            });
            try {
                countQuery.run();
            } catch (PersistenceException e) {
                // forEach's lambda cannot throw checked exceptions, so a failure leaves this
                // method as an unchecked PersistenceRuntimeException.
                throw new PersistenceRuntimeException(e);
            }
        });

        return msgId2ChildrenStats;
    }
}
