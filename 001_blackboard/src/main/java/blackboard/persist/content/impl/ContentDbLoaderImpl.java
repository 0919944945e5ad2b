/*
 * Loads course content items from the database, one at a time, as flat lists or as trees, and
 * decides which of them a given user may see. Each public loader builds one of the nested query
 * objects and hands it to the base loader, which runs it and unmarshals the rows into Content
 * objects. Each nested query writes its own SQL over course_contents and the x_course_contents
 * ancestor/descendant table. Availability is decided inside the database by a content_is_available
 * call that is built in one place and bound to the effective user, which for an observer is the
 * observed user. Several queries that test availability first ask the calculated-grade helper to
 * refresh grades. The tree builders rely on each query listing parents before their children.
 */
package blackboard.persist.content.impl;

import blackboard.base.BbList;
import blackboard.data.content.Aggregate;
import blackboard.data.content.Content;
import blackboard.data.content.ContentFile;
import blackboard.data.content.ContentStatus;
import blackboard.data.course.CourseMembership;
import blackboard.data.navigation.CourseToc;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.DbTypeFunctions;
import blackboard.db.DbUtil;
import blackboard.db.SQLFunctionHelper;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.Queries;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.ContentDbLoaderEx;
import blackboard.persist.content.ContentFileDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleCalculatedGradeHelper;
import blackboard.persist.course.CourseMembershipDbLoader;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.persist.impl.external.TypedExternalSelectQuery;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.navigation.CourseTocDbLoader;
import blackboard.persist.navigation.impl.CourseTocDbMap;
import blackboard.persist.user.impl.ObserverUtil;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.BindIndex;
import blackboard.platform.query.ListCriterion;
import blackboard.util.CollectionUtils;
import blackboard.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The base loader runs each SelectQuery and unmarshals rows into Content. The short overloads
 * below delegate to fuller ones, passing a null connection, false flags or the effective user as
 * defaults.
 */
public class ContentDbLoaderImpl extends NewBaseDbLoader<Content> implements ContentDbLoader, ContentDbLoaderEx {
    /**
     * Cached ContentFile loader, fetched on first use by getFileLoader; it stays null until a
     * heavy load needs files.
     */
    private ContentFileDbLoader _fileLoader = null;

    @Override
    public List<Content> loadListByQuery(SelectQuery query) throws KeyNotFoundException, PersistenceException {
        return super.loadList(query, null);
    }

    @Override
    public Content loadById(Id id) throws KeyNotFoundException, PersistenceException {
        return loadById(id, null);
    }

    @Override
    public Content loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadById(id, con, false, false);
    }

    @Override
    public Content loadById(Id id, Connection con, boolean bDeep, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        // Shallow, light loads skip the availability check, so this finds the content whether or
        // not the user can see it; an id with no row throws KeyNotFoundException.
        return loadByIdAndAvailability(id, con, bDeep, bHeavy, false);
    }

    @Override
    public boolean userCanSeeByContentIdAndAvailability(Id contentId) {
        return userCanSeeByContentIdAndAvailability(contentId, null);
    }

    @Override
    public boolean userCanSeeByContentIdAndAvailability(Id contentId, Id userId) {
        return userCanSeeByContentIdAndAvailability(contentId, userId, false);
    }

    @Override
    public boolean userCanSeeByContentIdAndAvailability(Id contentId, Id userId, boolean includePartiallyVisible) {
        // The status comes from the database for the given user, or for the effective current user
        // when userId is invalid; with includePartiallyVisible the PARTIALLY_VISIBLE state also
        // counts as seeable.
        final Content.ContentVisibility status = getContentAccessStatus(contentId, userId);
        if (includePartiallyVisible) {
            return (Content.ContentVisibility.VISIBLE.equals(status) || Content.ContentVisibility.PARTIALLY_VISIBLE.equals(status));
        }
        return Content.ContentVisibility.VISIBLE.equals(status);
    }

    @Override
    public Content.ContentVisibility userContentAccessStatus(Content call, Id userId, boolean includeParentContent) throws KeyNotFoundException, PersistenceException {
        Content content = call;
        Content.ContentVisibility status = getContentAccessStatus(content.getId(), userId);
        // A hidden item stays hidden whatever its ancestors are, so the ancestor walk is skipped.
        if (Content.ContentVisibility.HIDDEN.equals(status)) {
            return Content.ContentVisibility.HIDDEN;
        }

        Content.ContentVisibility result = status;
        if (!includeParentContent) {
            return result;
        }

        // Walks up one parent at a time, loading each parent to find the next; any ancestor that
        // is not fully VISIBLE, partially visible included, turns the result to HIDDEN. Example: a
        // PARTIALLY_VISIBLE item under two VISIBLE folders returns PARTIALLY_VISIBLE, while the
        // same item under a PARTIALLY_VISIBLE folder returns HIDDEN. A parent with no row makes
        // loadById throw KeyNotFoundException.
        for (; Id.isValid(content.getParentId()); content = loadById(content.getParentId())) {
            status = getContentAccessStatus(content.getParentId(), userId);
            if (!Content.ContentVisibility.VISIBLE.equals(status)) {
                result = Content.ContentVisibility.HIDDEN;
                break;
            }
        }

        return result;
    }

    @Override
    public Content.ContentVisibility userContentAccessStatus(Id contentId, Id userId, boolean includeParentContent) throws KeyNotFoundException, PersistenceException {
        // Loads the content first so its parent chain can be followed; an unknown id throws
        // KeyNotFoundException before any status check.
        return userContentAccessStatus(loadById(contentId), userId, includeParentContent);
    }

    @Override
    public Content loadByIdAndAvailability(Id id) throws KeyNotFoundException, PersistenceException {
        // Checks availability for the effective current user; content the user cannot fully see
        // comes back as null rather than as an exception.
        return loadByIdAndAvailability(id, null, false, false, true);
    }

    @Override
    public Content loadByIdAndAvailability(Id id, boolean includePartial) throws KeyNotFoundException, PersistenceException {
        // Same check, but with includePartial set, partially visible content is also returned
        // instead of null.
        return loadByIdAndAvailability(id, null, false, false, true, includePartial);
    }

    @Override
    public Content loadByIdAndAvailability(Id id, Connection con,
                                           boolean bDeep, boolean bHeavy,
                                           boolean iCareAboutActualAvailability) throws KeyNotFoundException, PersistenceException {
        return loadByIdAndAvailability(id, con, bDeep, bHeavy, iCareAboutActualAvailability, false);
    }

    @Override
    public List<Content> loadByIdsAndAvailability(final Map<Id, List<Id>> contentIdsGroupingByCourseId,
                                                  boolean includePartial,
                                                  Connection con) throws PersistenceException {
        // Null or empty input returns an immutable empty list without touching the database or the
        // request context.
        if (contentIdsGroupingByCourseId == null || contentIdsGroupingByCourseId.isEmpty()) {
            return Collections.emptyList();
        }
        // One user, the observed one for an observer, is used for every content id in the batch.
        Id userId = getEffectiveCurrentUser();

        // Flattens the ids into one list for a single IN query, while remembering each id's course
        // so the query's constructor can group grade refreshes by course without looking each
        // course up. An id listed under two courses keeps whichever course the stream visits last.
        Map<Id, Id> contentToCourse = new HashMap<>();
        final List<Id> joinedContentIds = contentIdsGroupingByCourseId.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream().map(contentId -> {
                    contentToCourse.put(contentId, entry.getKey());
                    return contentId;
                })).collect(Collectors.toList());

        // The mapper answers from the map built above; its UNSET_ID default is a course the
        // constructor never schedules a refresh for.
        LoadByIdAndAvailableQuery query = new LoadByIdAndAvailableQuery(joinedContentIds, userId, includePartial, Optional.of(contentId -> contentToCourse.getOrDefault(contentId, Id.UNSET_ID)));
        // Rows come back only for contents that pass the availability test; unavailable ids are
        // simply absent, so the result can be shorter than the input.
        return loadList(query, con);
    }

    @Override
    public Content loadByIdAndAvailability(Id id, Connection con,
                                           boolean bDeep, boolean bHeavy,
                                           boolean iCareAboutActualAvailability,
                                           boolean includePartial) throws KeyNotFoundException, PersistenceException {
        Content obj = null;
        // The shallow path loads a single row; the deep path in the else branch ignores
        // iCareAboutActualAvailability and includePartial and returns the whole subtree.
        if (!bDeep) {
            if (iCareAboutActualAvailability) {
                final Id userId = getEffectiveCurrentUser();
                // A one-element list with no course mapper, so the query's constructor looks the
                // course up through the grade helper.
                LoadByIdAndAvailableQuery query = new LoadByIdAndAvailableQuery(Arrays.asList(id), userId, includePartial, Optional.empty());
                // loadObject throws KeyNotFoundException if nothing is found;
                // content that is not available yields null instead
                try {
                    obj = super.loadObject(query, con);
                } catch (KeyNotFoundException knfe) {
                    return null;
                }
            } else {
                // If nothing found throws KeyNotFoundException
                SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.MAP);
                // Filters on the primary key only, so no availability rules apply on this path.
                query.addWhere("id", id);
                obj = super.loadObject(query, con);
            }
            // Files are attached only after a row was found, because on the availability path an
            // unavailable item has already returned null above; every file loaded for this content
            // id is added to the object.
            if (bHeavy) {
                ContentFileDbLoader loader = getFileLoader();
                List<ContentFile> list = loader.loadByContentId(id, con);
                for (int i = 0; i < list.size(); i++) {
                    obj.addContentFile(list.get(i));
                }
            }
        } else {
            // The descendant list is root first, then ordered by distance and position, which is
            // the order buildTree needs; bHeavy makes loadListById attach files to every node
            // before the tree is assembled.
            List<Content> list = loadListById(id, con, bHeavy);
            obj = buildTree(list);
        }
        return obj;
    }

    @Override
    public Content loadByIdWithNoARRule(Id contentId) throws PersistenceException {
        LoadByIdWithNoARRuleQuery query = new LoadByIdWithNoARRuleQuery(contentId);

        // Stays null when the content is missing or when the query's rule condition fails, instead
        // of throwing KeyNotFoundException.
        Content obj = null;
        try {
            obj = super.loadObject(query, null);
        } catch (KeyNotFoundException ignored) {
        }
        return obj;
    }


    /**
     * Reads the user from the request context; when that user is an observer, the user id of the
     * observed user's membership in the context course is used instead, so availability is judged
     * for the observed user.
     */
    private Id getEffectiveCurrentUser() {
        ContextManager ctxMgr = ContextManagerFactory.getInstance();
        Context context = ctxMgr.getContext();

        Id userId = context.getUserId();
        User user = context.getUser();

        if (ObserverUtil.isObserver(user)) {
            CourseMembership crsMembership = ObserverUtil.loadObservedUserMembershipInContext();
            userId = crsMembership.getUserId();
        }
        return userId;
    }

    /**
     * Load by id using {@code ContentDbMap.MAP_NO_PP}.
     */
    public Content loadByIdNoPp(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        // MAP_NO_PP is used in place of the full MAP; as with the other id lookups, a missing row
        // throws KeyNotFoundException.
        SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.MAP_NO_PP);
        query.addWhere("id", id);
        return super.loadObject(query, con);
    }

    @Override
    public BbList<Content> loadListById(Id id)
            throws KeyNotFoundException, PersistenceException {
        return loadListById(id, null);
    }

    @Override
    public BbList<Content> loadListById(Id id, Connection con)
            throws KeyNotFoundException, PersistenceException {
        return loadListById(id, con, false);
    }

    @Override
    public BbList<Content> loadListById(Id id, Connection con, boolean bHeavy)
            throws KeyNotFoundException, PersistenceException {
        // The query returns the content itself first and then its descendants ordered by distance
        // and position, as a flat list with no children linked.
        LoadDescendantQuery query = new LoadDescendantQuery(id);
        BbList<Content> list = super.loadList(query, con);
        List<ContentFile> files = null;
        if (bHeavy) {
            ContentFileDbLoader loader = getFileLoader();
            // Files are fetched by the root id and matched to the nodes by content id in
            // attachFiles; files whose content id is not in the list are dropped.
            files = loader.loadByContentId(id, con, true, true);

            // attach files to their parents
            attachFiles(list, files);
        }
        return list;
    }

    @Override
    public Content loadByTocId(Id tocId) throws KeyNotFoundException, PersistenceException {
        return loadByTocId(tocId, null);
    }

    @Override
    public Content loadByTocId(Id tocId, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadByTocId(tocId, con, false);
    }

    @Override
    public Content loadByTocId(Id tocId, Connection con, boolean bDeep) throws KeyNotFoundException, PersistenceException {
        // Only the TOC-linked content row is fetched unless bDeep is set; buildTree returns null
        // when the TOC id matches no content row.
        LoadByTocIdQuery query = new LoadByTocIdQuery(tocId, bDeep);
        List<Content> list = super.loadList(query, con);
        return buildTree(list);
    }

    @Override
    public BbList<Content> loadContentPath(Id id) throws KeyNotFoundException, PersistenceException {
        return loadContentPath(id, null);
    }

    @Override
    public BbList<Content> loadContentPath(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        // the SQL returns the root first
        LoadAncestorQuery query = new LoadAncestorQuery(id, true);
        return super.loadList(query, con);
    }

    @Override
    public List<Content> loadPathAndStatus(Id contentId, Id userId, Connection con) throws PersistenceException {
        // Each returned Content, root first, carries a nested ContentStatus that holds the user's
        // review date and whether the item passes its rules; the query's constructor refreshes
        // calculated grades before it runs.
        LoadAncestorAndStatusQuery query = new LoadAncestorAndStatusQuery(contentId, userId);
        return super.loadList(query, con);
    }

    /**
     * Load all immediate children without files
     */
    @Override
    public BbList<Content> loadChildren(Id id) throws KeyNotFoundException, PersistenceException {
        return loadChildren(id, null);
    }

    @Override
    public BbList<Content> loadChildren(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadChildren(id, false, con);
    }

    @Override
    public BbList<Content> loadChildren(Id id, boolean heavy, Connection con) throws PersistenceException {
        // Children are read in database order and sorted here by position; no availability check
        // is made.
        SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.MAP);
        query.getCriteria().add(query.getCriteria().equal("ParentId", id));
        query.run(con);
        List<Content> list = (new QueryLoader<Content>()).getResults(query);
        // Positions of -1 or lower count as Integer.MAX_VALUE, so unpositioned items go last, and
        // List.sort is stable, so ties keep database order. Example: positions 2, -1, 0 sort as 0,
        // 2, -1. The subtraction cannot overflow because both values are non-negative.
        list.sort((c1, c2) -> {
            int p1 = c1.getPosition() <= -1 ? Integer.MAX_VALUE : c1.getPosition();
            int p2 = c2.getPosition() <= -1 ? Integer.MAX_VALUE : c2.getPosition();
            return p1 - p2;
        });
        if (heavy) {
            // Files are fetched for the whole folder and matched to each child by content id.
            List<ContentFile> files = getFileLoader().loadByContentFolderId(id, con);
            attachFiles(list, files);
        }
        return new BbList<Content>(list);
    }

    @Override
    public List<Content> loadReviewableByCourseId(Id id) throws PersistenceException {
        return loadReviewableByCourseId(id, null);
    }

    @Override
    public List<Content> loadReviewableByCourseId(Id id, Connection con) throws PersistenceException {
        // BASE_MAP rows for the course's reviewable items only, sorted by title.
        SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.BASE_MAP);
        query.addWhere("CourseId", id);
        query.addWhere("IsReviewable", Boolean.TRUE);
        query.addOrderBy("Title");
        return super.loadList(query, con);
    }

    @Override
    public List<Content> loadByCourseIdAndTitle(Id courseId, String title) throws PersistenceException {
        return loadByCourseIdAndTitle(courseId, title, null);
    }

    @Override
    public List<Content> loadByCourseIdAndTitle(Id courseId, String title, Connection con) throws PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.BASE_MAP);
        query.addWhere("CourseId", courseId);
        query.addWhere("Title", title);
        return super.loadList(query, con);
    }

    @Override
    public List<Content> loadByCourseIdAndContentHandlerAndLinkedRef(Id courseId, String linkRef, String contentHandler, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(ContentDbMap.BASE_MAP);
        query.addWhere("CourseId", courseId);
        // Each null filter is left out, so passing both as null returns every content of the
        // course.
        if (linkRef != null) {
            query.addWhere("LinkRef", linkRef);
        }
        if (contentHandler != null) {
            query.addWhere("ContentHandler", contentHandler);
        }
        List<Content> list = super.loadList(query, con);

        return list;

    }

    @Override
    public List<Content> loadAvailableContentsByCourseId(Id courseId, Id userId, boolean heavy, boolean includingPartialAvailableContents) throws KeyNotFoundException, PersistenceException {
        List<Content> allAvailableContents = new LinkedList<>();

        // Only TOC entries that point straight at content are walked. For each one, the available
        // children of that root are added, but not the root itself, so the result is the child
        // lists joined in TOC order, each in its own position order.
        for (CourseToc ctoc : CourseTocDbLoader.Default.getInstance().loadByCourseId(courseId)) {
            if (ctoc.getTargetType() == CourseToc.Target.CONTENT) {
                allAvailableContents.addAll(this.loadAvailableChildren(ctoc.getContentId(), userId, heavy, includingPartialAvailableContents, null));
            }
        }
        return allAvailableContents;
    }

    @Override
    public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy) throws KeyNotFoundException, PersistenceException {
        return loadAvailableChildren(id, userId, heavy, (Connection) null);
    }

    @Override
    public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadAvailableChildren(id, userId, heavy, false, con);
    }

    @Override
    public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy, boolean loadPartiallyVisibleContents, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadAvailableChildren(id, userId, heavy, loadPartiallyVisibleContents, false, con);
    }


    @Override
    public List<Content> loadAvailableChildren(Id id, Id userId, boolean heavy, boolean loadPartiallyVisibleContents, boolean loadUnassociatedGroupContent, Connection con) throws KeyNotFoundException, PersistenceException {
        //Transform UserId to CourseUserId if necessary, CourseUserId could be null
        Content content = loadById(id);
        Id courseUserId = null;
        try {
            // A user with no membership in that course gets a null course user id. That drops the
            // group-content filter and switches the grade refresh to the call keyed by user id.
            courseUserId = CourseMembershipDbLoader.Default.getInstance().loadByCourseAndUserId(content.getCourseId(), userId).getId();
        } catch (KeyNotFoundException Ke) {
            courseUserId = null;
        }
        SelectQuery query = new LoadAvailableChildrenQuery(id, userId, courseUserId, loadPartiallyVisibleContents, loadUnassociatedGroupContent);
        // Only children that pass the availability test come back, ordered by position; heavy mode
        // then attaches the files fetched under the parent id.
        List<Content> list = super.loadList(query, con);
        if (heavy) {
            ContentFileDbLoader loader = getFileLoader();
            List<ContentFile> files = loader.loadByContentId(id, con, true, true);
            attachFiles(list, files);
        }
        return list;
    }


    @Override
    public List<Content> loadMapView(Id userId, Id courseId, Connection con) throws PersistenceException {
        // A null user means no per-user status is loaded; the course-wide map view is returned
        // instead.
        if (userId == null) {
            return loadMapView(courseId, con);
        }

        String _statusFields[] = {"PassesRule", "ReviewedDate"};
        String _contentFields[] = {"id", "Title", "Position", "ParentId", "IsReviewable", "IsSequential", "Folder", "ContentHandler", "CourseId"};

        // The filtered maps limit unmarshalling to the fields the map view shows, with PassesRule
        // and ReviewedDate read into the nested ContentStatus.
        DbObjectMap _contentMap = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _contentFields);
        DbObjectMap _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);

        // ensure the cache has been refreshed
        try {
            AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserId(userId, courseId);
        } catch (PersistenceException e) {
            // if this fails we don't want to throw an exception and abort the load
            LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e);
        }

        // The SQL comes from the named external query definition and is bound by name to the user
        // and course ids.
        TypedExternalSelectQuery<Content> query = Queries.createSelect("content/content_db_specific/content.load_map_view");
        query.setValue("user_id", userId);
        query.setValue("course_id", courseId);

        // the nested ContentStatus mapping is added only for the first row
        query.setRowHandler(new RowHandler() {

            // One handler instance serves this single query run, so the flag keeps its value
            // across all of its rows.
            boolean _hasUnmarshaller = false;

            @Override
            public Object processRow(SelectQuery query, ResultSet rst) throws SQLException, PersistenceException {
                ExternalSelectQuery externalQuery = (ExternalSelectQuery) query;

                DbBbObjectMapUnmarshaller um = (DbBbObjectMapUnmarshaller) externalQuery.buildDbBbObjectMapUnmarshaller(_contentMap);
                if (!_hasUnmarshaller) {
                    um.addNestedMapping("ContentStatus", _statusMap, "");
                    _hasUnmarshaller = true;
                }
                return um.unmarshall();
            }
        });
        query.run(con);

        List<Content> rawList = (new QueryLoader<Content>()).getResults(query);
        // buildTrees needs parents listed before their children; contents whose parent id is unset
        // become the roots returned.
        return buildTrees(rawList);
    }


    @Override
    public List<Content> loadMapView(Id courseId, Connection con) throws PersistenceException {
        SelectQuery query = new LoadMapViewQuery(courseId);
        List<Content> rawList = super.loadList(query, con);
        return buildTrees(rawList);
    }

    @Override
    public Map<User, Boolean> usersCanSeeByContentIdAndAvailability(Id contentId, List<User> users) throws PersistenceException {
        Map<User, Boolean> result = new HashMap<>();

        // Grades are refreshed for each user before the availability query runs; a refresh failure
        // is not caught here and propagates as PersistenceException.
        for (User user : users) {
            AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserAndContentId(user.getId(), contentId);
        }

        LoadUsersCanSeeContentQuery query = new LoadUsersCanSeeContentQuery(contentId);
        // The raw list holds the user Ids of course members for whom the content is available with
        // result 'Y'; partially visible does not count.
        List usersCanSee = super.loadList(query, null);

        for (User user : users) {
            // Each user maps to whether its id is in that list, which relies on Id equality; users
            // not enrolled in the content's course map to false, and duplicate users collapse to
            // one key.
            result.put(user, usersCanSee.contains(user.getId()));
        }

        return result;
    }

    /**
     * Load a subtree based on the name of the toc item
     * that link to the root of the subtree
     *
     * @param strTitle  The label of the content in the toc
     * @param courseId The id of the parent course
     */
    public Content loadByTocTitleAndCourseId(String strTitle, Id courseId, Connection con, boolean bDeep) throws KeyNotFoundException, PersistenceException {
        // Deep mode also returns the descendants; the first row, at distance 0, becomes the root.
        LoadByTocTitleAndCourseIdQuery query = new LoadByTocTitleAndCourseIdQuery(strTitle, courseId, bDeep);
        List<Content> list = super.loadList(query, con);
        return buildTree(list);
    }

    public List<Content> loadModifiedSince(Id userId, Calendar dateCheck, Connection con) throws PersistenceException {
        // This overload selects the heavy field set and limits rows to the courses the user is
        // enrolled in.
        LoadModifiedSinceQuery query = new LoadModifiedSinceQuery(userId, dateCheck);
        return super.loadList(query, con);
    }

    public List<Content> loadModifiedSince(Id userId, Calendar dateCheck, Connection con, List<Id> coursePks, boolean isHeavy) throws PersistenceException {
        // With a non-empty course list, the user's enrollments are not consulted; either way only
        // items modified after dateCheck and available to the user come back.
        LoadModifiedSinceQuery query = new LoadModifiedSinceQuery(userId, dateCheck, coursePks, isHeavy);
        return super.loadList(query, con);
    }

    private ContentFileDbLoader getFileLoader() throws PersistenceException {
        // Loaded once by name and reused by every heavy load on this instance.
        if (_fileLoader == null) {
            _fileLoader = (ContentFileDbLoader) getLoader("ContentFileDbLoader");
        }
        return _fileLoader;
    }

    /**
     * Attaches each ContentFile to its Content node in the list.
     *
     * @param list  List of Content nodes
     * @param files List of ContentFile nodes
     */
    private void attachFiles(List<Content> list, List<ContentFile> files) {
        // Nothing to attach when either side is null or empty.
        if (list == null || list.size() == 0 || files == null || files.size() == 0) {
            return;
        }

        // build a map for faster lookup
        int i = 0;
        Content content = null;
        // Indexed by content id so each file finds its owner in one lookup; if the list repeats an
        // id, the later Content wins.
        Map<Id, Content> contentMap = new HashMap<Id, Content>();
        for (i = 0; i < list.size(); i++) {
            content = list.get(i);
            contentMap.put(content.getId(), content);
        }

        ContentFile file = null;
        for (i = 0; i < files.size(); i++) {
            file = files.get(i);
            // Files with no matching Content in the list are skipped without error.
            content = contentMap.get(file.getContentId());
            if (content != null) {
                content.addContentFile(file);
            }
        }
    }

    /**
     * Builds a tree from the flattened list of content nodes.
     *
     * @param list A flattened list of Content nodes
     * @return The root node of the tree.
     */
    private Content buildTree(List<Content> list) {
        // Null or empty input yields null, which loadByTocId and the deep branch of
        // loadByIdAndAvailability hand straight back to their callers.
        if (list == null || list.size() == 0) {
            return null;
        }

        Content content = null;
        Aggregate parent = null;
        Map<Id, Content> parentMap = new HashMap<Id, Content>();

        // Get root node
        // The SQL needs root node to be the first item of the returned list.
        Content root = list.get(0);
        parentMap.put(root.getId(), root);

        // Build the tree structure
        // by looking up the map <id, content>
        for (int i = 1; i < list.size(); i++) {
            content = list.get(i);
            // Parents must come before their children in the list; a node whose parent has not
            // been seen yet is not attached, though it is still registered as a possible parent.
            // Each parent found must be an Aggregate, or the cast throws ClassCastException.
            parent = (Aggregate) parentMap.get(content.getParentId());
            if (parent != null) {
                parent.addContent(content);
            }
            parentMap.put(content.getId(), content);
        }

        return root;
    }

    /**
     * Builds trees from the flattened list of content nodes.
     *
     * @param list A flattened list of Content nodes
     * @return The root nodes of the trees.
     */
    private List<Content> buildTrees(List<Content> list) {
        List<Content> rootList = new ArrayList<Content>();
        if (list == null || list.size() == 0) {
            return rootList;
        }

        Content current;
        Aggregate parent = null;
        Map<Id, Content> parentMap = new HashMap<Id, Content>();

        for (int i = 0; i < list.size(); i++) {
            current = list.get(i);

            // Roots are detected by reference equality with Id.UNSET_ID, so only nodes whose
            // parent id is that constant object count as roots.
            if (current.getParentId() == Id.UNSET_ID) {
                rootList.add(current);
            }

            // instanceof also rules out a parent not yet seen, since null is never an instance. A
            // node whose parent id is set but not yet seen becomes neither a root nor a child and
            // is left out of the result.
            if (parentMap.get(current.getParentId()) instanceof Aggregate) {
                parent = (Aggregate) parentMap.get(current.getParentId());
                if (parent != null) {
                    parent.addContent(current);
                }
            }

            // Every node, leaf or folder, is registered so that later rows can attach to it.
            parentMap.put(current.getId(), current);
        }

        return rootList;
    }

    /**
     * Load all Content/Folder objects under the id as a flatten list.
     * The root element is the first element of the list,
     * followed by its direct children, and then grand-children, etc.
     */
    private static class LoadDescendantQuery extends UnmarshallSelectQuery {
        Id _id = Id.UNSET_ID;

        public LoadDescendantQuery(Id id) {
            _id = id;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws KeyNotFoundException, SQLException {
            StringBuilder sql = new StringBuilder();
            // The distance and position columns are named in the first branch because a UNION
            // takes its column names from there, which lets ORDER BY distance, position_1 cover
            // rows from both branches.
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", xcc.distance, cc.position position_1");
            sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
            sql.append("      " + ContentDbMap.MAP.getTableName() + " cc2,");
            sql.append("      x_course_contents xcc ");
            sql.append(" WHERE cc2.pk1 = ?");
            sql.append("       AND xcc.ancestor_pk1 = cc2.pk1");
            sql.append("       AND xcc.descendant_pk1 = cc.pk1");
            sql.append(" ");
            sql.append("UNION ALL");
            sql.append(" ");
            // The second branch adds the start node itself at distance 0, so it sorts first; its
            // children follow at distance 1 and grandchildren at 2, each level by position.
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0, cc.position");
            sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc");
            sql.append(" WHERE cc.pk1 = ?");
            sql.append(" ORDER BY distance, position_1");
            _id.assertIsSet();
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // Both placeholders take the same id: the ancestor in the first branch and the node
            // itself in the second.
            Bb5Util.setId(stmt, 1, _id);
            Bb5Util.setId(stmt, 2, _id);

            return stmt;
        }
    }

    /**
     * Load content path to a Content object. The content path is a list of nodes,
     * starting from the root, and then the children of the root, etc until the given node.
     */
    private static class LoadAncestorQuery extends UnmarshallSelectQuery {
        Id _id = Id.UNSET_ID;
        boolean _bRootFirstOrder = true;

        public LoadAncestorQuery(Id id, boolean bRootFirstOrder) {
            _id = id;
            _bRootFirstOrder = bRootFirstOrder;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(ContentDbMap.BASE_MAP, "cc");
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws KeyNotFoundException, SQLException {
            StringBuilder sql = new StringBuilder();
            // The first branch returns every ancestor of the node from x_course_contents with its
            // distance; the second adds the node itself at distance 0.
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", xcc.distance dist");
            sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
            sql.append("      x_course_contents xcc");
            sql.append(" WHERE xcc.descendant_pk1 = ? ");
            sql.append("       AND xcc.ancestor_pk1 = cc.pk1");
            sql.append(" ");
            sql.append("UNION ALL");
            sql.append(" ");
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0 dist");
            sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc");
            sql.append(" WHERE cc.pk1 = ?");
            sql.append(" ORDER BY dist");
            // DESC puts the farthest ancestor first. Example: if x_course_contents holds root R at
            // distance 2 and folder F at 1 from item X, root-first order gives R, F, X, and ASC
            // gives X, F, R.
            if (_bRootFirstOrder) {
                sql.append(" DESC");
            } else {
                sql.append(" ASC");
            }
            _id.assertIsSet();
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _id);
            Bb5Util.setId(stmt, 2, _id);

            return stmt;
        }
    }

    private static class LoadModifiedSinceQuery extends UnmarshallSelectQuery {
        DbObjectMap _map;
        Id _userId;
        Calendar _sinceDate;
        List<Id> _coursePks;

        /**
         * The heavy set adds Position, createdDate and ParentId to the light set; _map picks which
         * set is selected and unmarshalled.
         */
        String _fieldsHeavy[] = {"CourseId", "id", "Title", "Position", "createdDate", "modifiedDate", "ContentHandler", "Folder", "ParentId"};
        String _fieldsLight[] = {"CourseId", "id", "Title", "modifiedDate", "ContentHandler", "Folder"};


        private LoadModifiedSinceQuery(Id userId, Calendar sinceDate) {
            _userId = userId;
            _sinceDate = sinceDate;
            _map = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _fieldsHeavy);
        }

        /**
         * A null or empty course list falls back to the user's enrollments, just as the
         * two-argument constructor does.
         */
        private LoadModifiedSinceQuery(Id userId, Calendar sinceDate, List<Id> coursePks, boolean isHeavy) {
            _userId = userId;
            _sinceDate = sinceDate;
            if (isHeavy) {
                _map = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _fieldsHeavy);
            } else {
                _map = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _fieldsLight);
            }
            _coursePks = coursePks;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(_map, "cc");
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder sql = new StringBuilder();

            sql.append("select ").append(_map.getSelectColumnListSql("cc"));
            sql.append(" from ").append(_map.getTableName()).append(" cc ");

            // Restrict either to the given course pks or to the courses of the user
            if (_coursePks != null && !_coursePks.isEmpty()) {
                // One placeholder per course id. Example: three ids give in ( ?,?,? ).
                sql.append(" where cc.crsmain_pk1 in ( ");

                int numPks = _coursePks.size();
                for (int i = 0; i < numPks; i++) {
                    sql.append("?");
                    if (i < numPks - 1) {
                        sql.append(",");
                    }
                }
                sql.append("  ) \n");
            } else {
                // This is the case when we're using the user pk parameter.
                sql.append(" ,course_users cu where ");
                sql.append("cu.users_pk1 = ? ");
                sql.append("and cu.crsmain_pk1 = cc.crsmain_pk1 ");
            }
            // Both branches above end inside a WHERE clause, so this condition and the
            // availability test are joined with and.
            sql.append("and cc.dtmodified > ? ");

            //now lets restrict them to those available to the user
            sql.append(" and ");
            // The availability function's own placeholder is bound to the user id last, after the
            // date.
            sql.append(getContentAvailableFunction(_bbDatabase)).append(" = 'Y'");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // Bind order mirrors the SQL text: the user id for course_users only when no course
            // list was given, then each course id, then the date, then the user id for the
            // availability function. Example: with two course ids, the courses take 1 and 2, the
            // date 3 and the user 4.
            int bindCount = 1;
            if (_coursePks == null || _coursePks.isEmpty()) {
                Bb5Util.setId(stmt, bindCount, _userId);
                bindCount++;
            }
            if (_coursePks != null) {
                for (Id crsPk : _coursePks) {
                    Bb5Util.setId(stmt, bindCount, crsPk);
                    bindCount++;
                }
            }
            DbUtil.setCalendar(stmt, bindCount, _sinceDate);
            bindCount++;
            Bb5Util.setId(stmt, bindCount, _userId);

            return stmt;
        }
    }

    private static class LoadAncestorAndStatusQuery extends UnmarshallSelectQuery {
        Id _id = Id.UNSET_ID;
        Id _userId = Id.UNSET_ID;

        FilteredDbObjectMap _contentMap;
        FilteredDbObjectMap _statusMap;

        String _contentFields[] = {"id", "ParentId", "Title", "IsAvailable", "Folder", "ContentHandler", "IsSequential"};
        String _statusFields[] = {"ReviewedDate", "PassesRule"};


        public LoadAncestorAndStatusQuery(Id id, Id userId) {
            _id = id;
            _userId = userId;
            _contentMap = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _contentFields);
            _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
            _statusMap.setMarshallPrimaryKeys(false);

            // The grade refresh runs in the constructor, before the statement is built; a failure
            // is logged and the load goes on.
            try {
                AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserAndContentId(_userId, _id);
            } catch (PersistenceException e) {
                // if this fails we don't want to throw an exception and abort the load
                LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e);
            }
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            // The nested ContentStatus map is read with an empty table alias, matching the
            // unprefixed PassesRule and review_date columns in the select.
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(_contentMap, "cc");
            um.addNestedMapping("ContentStatus", _statusMap, "");

            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws KeyNotFoundException, SQLException {
            StringBuilder sql = new StringBuilder();
            // The left join keeps each ancestor even when the user has never reviewed it, which
            // leaves its review date null.
            sql.append("SELECT " + _contentMap.getSelectColumnListSql("cc") + ", ")
                    .append(getContentAvailableFunction(_bbDatabase)).append(" PassesRule,")
                    .append(" ccr.review_date, xcc.distance dist\n")
                    .append(" FROM course_contents cc left join course_contents_reviewed ccr ")
                    .append(" on ccr.course_contents_pk1 = cc.pk1 and ccr.users_pk1 = ?")
                    .append(", x_course_contents xcc\n")
                    .append(" WHERE xcc.descendant_pk1 = ? ")
                    .append("       AND xcc.ancestor_pk1 = cc.pk1")
                    .append(" \n")
                    .append("UNION ALL \n")
                    .append("SELECT " + _contentMap.getSelectColumnListSql("cc") + ", ")
                    .append(getContentAvailableFunction(_bbDatabase)).append(" PassesRule,")
                    .append(" ccr.review_date, 0 dist \n")
                    .append(" FROM course_contents cc left join course_contents_reviewed ccr ")
                    .append(" on ccr.course_contents_pk1 = cc.pk1 and ccr.users_pk1 = ?")
                    .append(" WHERE cc.pk1 = ?")
                    .append(" ORDER BY dist")
                    .append(" DESC");

            _id.assertIsSet();
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // Six binds in text order: in each branch, the availability function's user, then the
            // review join's user, then the content id.
            Bb5Util.setId(stmt, 1, _userId);
            Bb5Util.setId(stmt, 2, _userId);
            Bb5Util.setId(stmt, 3, _id);
            Bb5Util.setId(stmt, 4, _userId);
            Bb5Util.setId(stmt, 5, _userId);
            Bb5Util.setId(stmt, 6, _id);

            return stmt;
        }
    }

    /**
     * Load a tree of content by the label of the TOC item that points to the
     * root of the tree
     */
    private static class LoadByTocTitleAndCourseIdQuery extends UnmarshallSelectQuery {
        Id _id = Id.UNSET_ID;
        boolean _deep = false;
        String _title;

        public LoadByTocTitleAndCourseIdQuery(String title, Id courseId, boolean deep) {
            _id = courseId;
            _deep = deep;
            _title = title;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
        }

        @Override
        protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException {
            StringBuilder sql = new StringBuilder();
            // The distance-0 branch returns the content that the course's TOC item with this label
            // links to; deep mode adds its descendants with their x_course_contents distance.
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0 distance, cc.position position_1");
            sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
            sql.append("      " + CourseTocDbMap.MAP.getTableName() + " ctoc");
            sql.append(" WHERE cc.pk1 = ctoc.course_contents_pk1 ");
            sql.append("       AND ctoc.label = ?");
            sql.append("       AND ctoc.crsmain_pk1 = ?");
            if (_deep) {
                sql.append(" ");
                sql.append("UNION ALL");
                sql.append(" ");
                sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", distance, cc.position");
                sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
                sql.append("      " + CourseTocDbMap.MAP.getTableName() + " ctoc,");
                sql.append("      x_course_contents xcc");
                sql.append(" WHERE xcc.ancestor_pk1 = ctoc.course_contents_pk1");
                sql.append("       AND xcc.descendant_pk1 = cc.pk1 ");
                sql.append("       AND ctoc.label = ?");
                sql.append("       AND ctoc.crsmain_pk1 = ?");
            }
            sql.append(" ORDER BY distance, position_1");
            _id.assertIsSet();

            PreparedStatement stmt = con.prepareStatement(sql.toString());

            // String column(label) use n char instead varchar
            DbUtil.setNString(_bbDatabase, stmt, 1, _title);
            Bb5Util.setId(stmt, 2, _id);
            if (_deep) {
                // Deep mode repeats label and course for the second branch, so the statement has 2
                // or 4 binds.
                DbUtil.setNString(_bbDatabase, stmt, 3, _title);
                Bb5Util.setId(stmt, 4, _id);
            }
            return stmt;
        }
    }

    /**
     * Load a tree of content by the toc item that points to the
     * root of the tree
     */
    private static class LoadByTocIdQuery extends UnmarshallSelectQuery {
        Id _id = Id.UNSET_ID;
        boolean _deep = false;

        public LoadByTocIdQuery(Id id, boolean deep) {
            _id = id;
            _deep = deep;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws KeyNotFoundException, SQLException {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", 0 distance, cc.position position_1");
            sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
            sql.append("      " + CourseTocDbMap.MAP.getTableName() + " ctoc");
            sql.append(" WHERE cc.pk1 = ctoc.course_contents_pk1");
            sql.append("       AND ctoc.pk1 = ?");
            if (_deep) {
                sql.append(" ");
                sql.append("UNION ALL");
                sql.append(" ");
                sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc") + ", distance, cc.position");
                sql.append(" FROM " + ContentDbMap.MAP.getTableName() + " cc,");
                sql.append("      " + CourseTocDbMap.MAP.getTableName() + " ctoc,");
                sql.append("      x_course_contents xcc");
                sql.append(" WHERE xcc.ancestor_pk1 = ctoc.course_contents_pk1");
                sql.append("       AND xcc.descendant_pk1 = cc.pk1");
                sql.append("       AND ctoc.pk1 = ?");
            }
            sql.append(" ORDER BY distance, position_1");
            _id.assertIsSet();

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            // Deep mode binds the TOC id a second time for the descendant branch.
            Bb5Util.setId(stmt, 1, _id);
            if (_deep) {
                Bb5Util.setId(stmt, 2, _id);
            }
            return stmt;
        }
    }

    /**
     * Load the immediate children of a content that are available to the user,
     * filtered at the database layer and ordered by position.
     */
    private static class LoadAvailableChildrenQuery extends UnmarshallSelectQuery {
        /**
         * Alias of the availability result, shared by the inner select, the outer filter and the
         * extra boolean mapping in the unmarshaller.
         */
        private static final String visibilityColumnAlias = "visibility";
        Id _parentId;
        Id _userId;
        Id _courseUserId;
        FilteredDbObjectMap _statusMap;
        /**
         * Tail appended after contents.visibility: fully visible only by default, widened to 'Y'
         * or 'P' in the constructor.
         */
        String _contentVisibilityFunctionClause = "='Y' \n";
        boolean _loadUnassociatedGroupContent;

        String _statusFields[] = {"ReviewedDate", "ContentId", "UserId"};

        public LoadAvailableChildrenQuery(Id parentId, Id userId, Id courseUserId, boolean loadPartiallyVisibleContents, boolean loadUnassociatedGroupContent) {
            _parentId = parentId;
            _userId = userId;
            _courseUserId = courseUserId;
            _loadUnassociatedGroupContent = loadUnassociatedGroupContent;
            _statusMap = new FilteredDbObjectMap(ContentStatusDbMap.MAP, _statusFields);
            _statusMap.setMarshallPrimaryKeys(false);
            if (loadPartiallyVisibleContents) {
                _contentVisibilityFunctionClause = " in ('Y', 'P') \n";
            }
            // The refresh is keyed by course membership when there is one, otherwise by user id;
            // errors are logged so that the load still runs.
            try {
                if (_courseUserId == null)
                    AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserAndContentId(_userId, _parentId);
                else
                    AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByContentId(_courseUserId, _parentId);
            } catch (PersistenceException e) {
                // if this fails we don't want to throw an exception and abort the load
                LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e);
            }
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            DbBbObjectMapUnmarshaller um = new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc") {
                // Reads the availability column by its bare alias, because it is a computed column
                // with no table prefix.
                BooleanMapping visibilityMapping = new BooleanMapping(
                        visibilityColumnAlias, visibilityColumnAlias, Mapping.Use.NONE, Mapping.Use.NONE, false) {
                    @Override
                    protected String getFullColumnName(String strTableAlias) {
                        return visibilityColumnAlias;
                    }
                };

                @Override
                public Object unmarshall() throws PersistenceException, SQLException {
                    // After the normal unmarshal, the nested status gets the user id and a
                    // PassesRule value read from the visibility column; a null column value leaves
                    // PassesRule null.
                    Content content = (Content) super.unmarshall();
                    ContentStatus status = content.getContentStatus();
                    status.setUserId(_userId);
                    status.getBbAttributes().setBoolean("PassesRule",
                            Optional.ofNullable(visibilityMapping.unmarshall(this._container, _rst, "cc"))
                                    .map(Boolean.class::cast)
                                    .orElse(null));
                    return content;
                }
            };
            // Review columns come from the ccr alias of the left join, so they are null when the
            // user has no review row.
            um.addNestedMapping("ContentStatus", _statusMap, "ccr");

            return um;
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws SQLException {
            StringBuilder sql = new StringBuilder();
            PreparedStatement stmt = null;

            // The availability call is wrapped in a derived table so the outer WHERE can filter on
            // its alias, which a WHERE in the same SELECT cannot reference.
            sql.append("SELECT * FROM ( ")
                    .append("SELECT ")
                    .append(ContentDbMap.MAP.getSelectColumnListSql("cc") + ", \n")
                    .append(getContentAvailableFunction(_bbDatabase) + " ")
                    .append(visibilityColumnAlias + ", \n")
                    .append(_statusMap.getSelectColumnListSql("ccr"))
                    .append(" FROM course_contents cc LEFT JOIN course_contents_reviewed ccr ON \n")
                    .append(" ccr.course_contents_pk1 = cc.pk1 and ccr.users_pk1 = ? \n")
                    .append(" WHERE \n")
                    .append(" cc.parent_pk1 = ? and \n")
                    .append(" cc.available_ind = 'Y' \n");
            // Group content is kept only if the user is in an available group assigned to it,
            // if it links to such content, or if the user has a grade on a group attempt for it
            if (!_loadUnassociatedGroupContent && _courseUserId != null) {
                // The filter is added only for a course member when unassociated group content is
                // not requested; otherwise group items pass like any other.
                sql.append("  and ( cc.is_group_content = 'N' or \n");

                sql.append(" (cc.pk1 in (select ga.course_contents_pk1 FROM course_content_group ga \n")
                        .append(" JOIN groups g ON g.pk1 = ga.groups_pk1 AND ga.assigned_ind='Y' AND g.available_ind='Y' \n")
                        .append(" JOIN group_users gu ON gu.groups_pk1 = g.pk1")
                        .append(" WHERE gu.course_users_pk1 = ? ) )  OR \n");

                sql.append(" (cc.pk1 IN (select l.course_contents_pk1 from link l where l.link_source_table = 'COURSE_CONTENTS' and \n")
                        .append(" l.link_source_pk1 in (select ga.course_contents_pk1 FROM course_content_group ga  \n")
                        .append(" JOIN groups g ON g.pk1 = ga.groups_pk1 AND ga.assigned_ind='Y' AND g.available_ind='Y' \n")
                        .append(" JOIN group_users gu ON gu.groups_pk1 = g.pk1 WHERE gu.course_users_pk1 = ? ) ) ) OR \n");

                sql.append(" (cc.pk1 IN (SELECT ga.course_contents_pk1 FROM course_content_group ga \n")
                        .append(" JOIN group_attempt gat ON ga.pk1 = gat.course_content_group_pk1  AND ga.assigned_ind='Y' AND gat.status IN ('6','7')\n")
                        .append(" JOIN attempt at ON gat.pk1 = at.group_attempt_pk1 \n")
                        .append(" JOIN gradebook_grade g ON g.pk1 = at.gradebook_grade_pk1 \n")
                        .append(" WHERE g.course_users_pk1 = ? ) ) ) \n");
            }

            // Sorted by the position column under the alias the inner select list gives it, since
            // the outer query sees only those names.
            sql.append(" ) contents WHERE contents.visibility")
                    .append(_contentVisibilityFunctionClause)
                    .append(" ORDER BY cc__position\n");
            stmt = con.prepareStatement(sql.toString());
            // Bind order: the availability function's user, the review join's user, the parent id,
            // then the course user id once for each of the three group subqueries.
            Bb5Util.setId(stmt, 1, _userId);
            Bb5Util.setId(stmt, 2, _userId);
            Bb5Util.setId(stmt, 3, _parentId);
            if (!_loadUnassociatedGroupContent && _courseUserId != null) {
                Bb5Util.setId(stmt, 4, _courseUserId);
                Bb5Util.setId(stmt, 5, _courseUserId);
                Bb5Util.setId(stmt, 6, _courseUserId);
            }

            return stmt;
        }
    }


    /**
     * Load content object according to the availability of the content
     * for the current user at the database layer
     */
    private static class LoadByIdAndAvailableQuery extends UnmarshallSelectQuery {
        Id _userId;
        List<Id> _contentIds;
        boolean _includePartial;

        public LoadByIdAndAvailableQuery(List<Id> contentIds, Id userId, boolean includePartial, Optional<Function<Id, Id>> mapperContentIdToCourseId) {
            _userId = userId;
            _contentIds = contentIds;
            _includePartial = includePartial;
            // Without a supplied mapper, each content's course is looked up through the grade
            // helper, with checked exceptions rethrown unchecked.
            Function<Id, Id> mapper = mapperContentIdToCourseId.orElse(ExceptionUtil.uncheckedMapper(contentId ->
                    AvailabilityRuleCalculatedGradeHelper.get().getCourseId(contentId)));
            // One call asks which of the distinct courses have calculated-grade criteria; courses
            // missing from the answer are treated as having none.
            Map<Id, Boolean> courseHasCalculatedGradeCriteria = AvailabilityRuleCalculatedGradeHelper.get().doesCourseContainCalculatedGradeCriteria(
                    _contentIds.stream().map(mapper::apply).distinct().collect(Collectors.toList()));

            // Refresh each course at most once.
            Map<Id, Runnable> refreshOperationByCourse = new HashMap<>();
            for (Id contentId : _contentIds) {
                Id courseId = mapper.apply(contentId);
                // An invalid course id, or a course without such criteria, schedules no refresh.
                // Example: three contents in course A, which has criteria, and one in course B,
                // which has none, cause a single refresh, for A.
                if (Id.isValid(courseId) && courseHasCalculatedGradeCriteria.getOrDefault(courseId, false)) {
                    refreshOperationByCourse.putIfAbsent(courseId, () -> {
                        try {
                            AvailabilityRuleCalculatedGradeHelper.get().refreshGradesIfNeededByUserId(userId, courseId, true);
                        } catch (PersistenceException e) {
                            // if this fails we don't want to throw an exception and abort the load
                            LogServiceFactory.getInstance().logError("Failed to refresh calculated grades", e);
                        }
                    });
                }
            }
            // Refreshes run only after every course is collected and still inside the constructor,
            // so they finish before prepareStatement builds the SQL.
            refreshOperationByCourse.values().forEach(Runnable::run);
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws SQLException, KeyNotFoundException {
            // Registering the map under cc lets the criteria below resolve the id property to the
            // cc column.
            getQuerySupport().getDbMappingQueryContext().registerMap("cc", ContentDbMap.MAP);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc"));
            sql.append(" FROM course_contents cc ");
            // Partial mode accepts 'Y' or 'P' from the availability function; otherwise only 'Y'
            // passes.
            sql.append(" WHERE ").append(getContentAvailableFunction(_bbDatabase)).append(
                    (_includePartial ? " in ('Y', 'P') " : " = 'Y'"));
            sql.append(" and ");
            ListCriterion inExpr = getCriteria().in("id", _contentIds.toArray());
            sql.append(inExpr.generateSql(getCriteria()));

            _userId.assertIsSet();
            for (Id contentId : _contentIds) {
                contentId.assertIsSet();
            }
            PreparedStatement stmt = con.prepareStatement(sql.toString());

            // Index used to build up statement and check number of params valid
            BindIndex index = new BindIndex();

            // The availability function's user placeholder comes first in the text, so it takes
            // index 1 and the IN list binds from index 2 on.
            Bb5Util.setId(stmt, index.getIndex(), _userId);
            index.increment();

            // Content id (primary key)
            inExpr.bind(stmt, index, getCriteria());

            return stmt;
        }
    }

    /**
     * Load Content by id if the availability rule tool is off or the content has no rules
     */
    private static class LoadByIdWithNoARRuleQuery extends UnmarshallSelectQuery {
        Id _contentId;

        public LoadByIdWithNoARRuleQuery(Id contentId) {
            _contentId = contentId;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            return new DbBbObjectMapUnmarshaller(ContentDbMap.MAP, "cc");
        }

        @Override
        protected Statement prepareStatement(Connection con)
                throws SQLException, KeyNotFoundException {

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT " + ContentDbMap.MAP.getSelectColumnListSql("cc"));
            sql.append(" FROM course_contents cc  ");
            sql.append(" INNER JOIN course_main c ON c.pk1 = cc.crsmain_pk1 ");
            // A row is returned only when the get_tool_setting call for the course gives 'N' or
            // content_has_rules gives 'N'; the last argument to get_tool_setting depends on the
            // course's service level.
            sql.append(" WHERE cc.pk1  = ? and (");
            SQLFunctionHelper functionHelper = new SQLFunctionHelper(_bbDatabase.getType());
            // either AR tool is turned off or the content has no rules
            sql.append(functionHelper.renderUser("get_tool_setting", "c.pk1, null, 'avl_rule', 'T', CASE WHEN c.service_level = 'C' THEN 'O' ELSE 'C' END"))
                    .append(" = 'N'");
            sql.append(" OR ").append(functionHelper.renderUser("content_has_rules", "cc.pk1")).append(" = 'N')");
            _contentId.assertIsSet();
            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _contentId);
            return stmt;
        }
    }

    /**
     * Load the contents reachable from the content links of the course TOC,
     * ordered by distance and position.
     */
    private static class LoadMapViewQuery extends UnmarshallSelectQuery {
        DbObjectMap _contentMap;
        String _contentFields[] = {"id", "Title", "Position", "ParentId", "IsReviewable", "IsSequential", "Folder", "ContentHandler", "CourseId"};
        Id _courseId;

        public LoadMapViewQuery(Id courseId) {
            _contentMap = new FilteredDbObjectMap(ContentDbMap.BASE_MAP, _contentFields);
            _courseId = courseId;
        }

        @Override
        protected DbUnmarshaller createUnmarshaller() {
            // Empty alias, because the map-view SQL selects plain column names.
            return new DbBbObjectMapUnmarshaller(_contentMap, "");
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException {
            StringBuilder query = new StringBuilder();

            // The first branch returns every descendant of the contents linked from the course's
            // CONTENT_LINK TOC entries; the second returns, at distance 0, each content that any
            // TOC entry of the course points to. UNION drops rows repeated across the branches.
            query.append("select cc.pk1, cc.title, cc.parent_pk1, cc.cnthndlr_handle, cc.folder_ind, cc.position \"position\", cc.sequential_ind, cc.reviewable_ind, xcc.distance, cc.crsmain_pk1 ")
                    .append(" from course_contents cc, x_course_contents xcc, course_toc ct ")
                    .append(" where ct.course_contents_pk1 = xcc.ancestor_pk1 ")
                    .append("   and xcc.descendant_pk1 = cc.pk1 and ct.pk1 in ")
                    .append("  ( select pk1 from course_toc where crsmain_pk1 = ? and target_type = 'CONTENT_LINK' ) ")
                    .append("union ")
                    .append("select cc.pk1, cc.title, cc.parent_pk1, cc.cnthndlr_handle, cc.folder_ind, cc.position \"position\", cc.sequential_ind, cc.reviewable_ind, 0 as distance, cc.crsmain_pk1 ")
                    .append(" from course_contents cc, course_toc ct ")
                    .append(" where cc.pk1 = ct.course_contents_pk1 and ct.crsmain_pk1 = ? ")
                    .append("order by distance, \"position\" ");
            PreparedStatement ps = con.prepareStatement(query.toString());
            // The course id binds both branches.
            Bb5Util.setId(ps, 1, _courseId);
            Bb5Util.setId(ps, 2, _courseId);

            return ps;
        }
    }

    /**
     * Uses a placeholder for the user, so callers must bind the user id at the position where this
     * call sits in their SQL text.
     */
    private static StringBuilder getContentAvailableFunction(BbDatabase bbDatabase) {
        return getContentAvailableFunction(bbDatabase, "?");
    }

    private static StringBuilder getContentAvailableFunction(BbDatabase bbDatabase, String userPkIdentifier) {
        StringBuilder sql = new StringBuilder();

        DbTypeFunctions functions = bbDatabase.getType().getFunctions();
        // Some database types need the schema name in front of a user-defined function.
        if (functions.requiresSchemaNameForUserFunctions()) {
            sql.append(functions.getSchemaNameForUserFunctions()).append(".");
        }

        // The function receives the content id, the user, the availability and partial-visibility
        // flags, the handler, the web host, the date window and the database's current time;
        // callers compare its result with 'Y' or 'P'.
        sql.append("content_is_available( cc.pk1, ")
                .append(userPkIdentifier)
                .append(", cc.available_ind, cc.partially_visible_ind, cc.cnthndlr_handle, cc.web_url_host, cc.start_date, cc.end_date, ")
                .append(functions.now())
                .append(" )");

        return sql;
    }

    /**
     * A plain SelectQuery whose results are User-typed Ids rather than Content objects.
     */
    private static class LoadUsersCanSeeContentQuery extends SelectQuery {
        private final Id _contentId;

        public LoadUsersCanSeeContentQuery(Id contentId) {
            _contentId = contentId;
        }

        @Override
        protected void processRow(ResultSet rst) throws SQLException, PersistenceException {
            // Only the first column is read, and each row becomes one User Id in the raw result
            // list.
            addResult(Id.generateId(User.DATA_TYPE, rst.getLong(1)));
        }

        @Override
        protected Statement prepareStatement(Connection con) throws SQLException,
                PersistenceException {
            StringBuilder sql = new StringBuilder();
            // Passing cu.users_pk1 instead of a placeholder makes the function run once per
            // enrolled user, which leaves a single bind: the content id.
            StringBuilder functionSB = getContentAvailableFunction(this._bbDatabase, "cu.users_pk1");
            sql.append("SELECT cu.users_pk1 ");
            sql.append("FROM course_contents cc, course_users cu ");
            sql.append("WHERE cc.pk1 = ? AND cu.crsmain_pk1 = cc.crsmain_pk1 AND ");
            sql.append(functionSB).append(" = 'Y'");

            PreparedStatement stmt = con.prepareStatement(sql.toString());
            Bb5Util.setId(stmt, 1, _contentId);
            return stmt;
        }
    }


    @Override
    public boolean doesAnyContentHaveGrades(Id rootContentId) {
        StringBuilder sql = new StringBuilder();

        // Counts grade rows on any content reached below the root through x_course_contents that
        // have an attempt, a manual grade or an exemption; one such row is enough for true.
        sql.append("SELECT count(1) ");
        sql.append(" FROM course_contents cc, course_contents cc2, x_course_contents xcc,")
                .append("gradebook_main gm, gradebook_grade gg ")
                .append("  ");
        sql.append(" WHERE cc2.pk1 = ?");
        sql.append("       AND xcc.ancestor_pk1 = cc2.pk1");
        sql.append("       AND xcc.descendant_pk1 = cc.pk1");
        sql.append(" AND gm.course_contents_pk1 =cc.pk1 AND gg.gradebook_main_pk1 = gm.pk1");
        sql.append(" AND ( gg.last_attempt_pk1 is not null or gg.exempt_attempt_ind = 'Y' or gg.manual_grade is not null or gg.exempt_ind = 'Y' )");

        int count = JdbcQueryHelper.get(sql.toString()).setId(1, rootContentId).getFirstInt(0);
        return count > 0;
    }

    @Override
    public List<Id> getIdsOfGroupContentsNotAssignedToUser(Id courseId, Id courseUserId) {
        // list the group content of the course for which the user is not a member
        // of any available group the content is assigned to
        String sql = "SELECT pk1 FROM course_contents WHERE is_group_content = 'Y' AND crsmain_pk1 = ? AND pk1 NOT IN (" +
                " SELECT cc.pk1 FROM course_contents cc, course_content_group ccg, groups g, group_users gu" +
                " WHERE is_group_content = 'Y' AND cc.pk1 = ccg.course_contents_pk1 AND ccg.assigned_ind = 'Y'" +
                " AND ccg.groups_pk1 = g.pk1 AND g.available_ind = 'Y' AND g.pk1 = gu.groups_pk1" +
                " AND gu.course_users_pk1 = ? " +
                ")";

        JdbcQueryHelper query = new JdbcQueryHelper(sql);
        // The second parameter is a course membership id, matched against
        // group_users.course_users_pk1, not a user id.
        query.setId(1, courseId);
        query.setId(2, courseUserId);
        return query.getAllIds(Content.DATA_TYPE);
    }


    @Override
    public Content.ContentVisibility getContentAccessStatus(Id contentId, Id userId) {
        // Any user id that Id.isValid rejects is replaced by the effective current user, which is
        // the observed user when an observer is logged in.
        if (!Id.isValid(userId)) {
            userId = getEffectiveCurrentUser();
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT  ");
        sql.append(getContentAvailableFunction(_bbDatabase));
        sql.append(" FROM course_contents cc, course_users cu ");
        sql.append(" WHERE ");
        sql.append(" cu.users_pk1= ? and cc.pk1  = ? and cu.crsmain_pk1 = cc.crsmain_pk1 ");
        // The user id is bound twice, once for the availability function and once for the
        // enrollment join. A user not enrolled in the content's course gets no row, and the
        // default 'N' is then passed to fromDb.
        String status = JdbcQueryHelper.get(sql.toString())
                .setId(1, userId).setId(2, userId).setId(3, contentId)
                .getFirstString("N");
        return Content.ContentVisibility.fromDb(status);
    }

    /**
     * Given a parentId of a content, will load all available descendant content below this parent.
     * Folders are included along with their subcontents.
     * The order of this list is undetermined.
     *
     * @return List of Content
     */
    @Override
    public List<Content> loadAllDescendants(Id parentId) throws PersistenceException {
        // A parentId that is not a valid PkId is rejected before any SQL runs.
        if (!Id.isValidPkId(parentId)) {
            throw new IllegalArgumentException("Invalid parent id: " + parentId);
        }

        return loadList(new UnmarshallSelectQuery() {
            static final String CONTENTS = "cs";
            static final String DESCENDANTS = "ds";

            // The filtered map keeps the handler and folder fields, and rows are unmarshalled
            // through it with no table alias.
            final DbObjectMap map = new FilteredDbObjectMap(ContentDbMap.MAP, new String[]{"ContentHandler", "Folder"});

            @Override
            protected DbUnmarshaller createUnmarshaller() {
                return new DbBbObjectMapUnmarshaller(map);
            }

            @Override
            protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
                // The opening of the recursive WITH comes from the database type's DML helper, so
                // its syntax follows the database in use.
                StringBuilder sql = new StringBuilder(_bbDatabase.getType().getDML().getRecursiveCTEWithStatement());
                sql.append(" ds(" + map.getSelectColumnListSql() + ") AS ");
                sql.append("( SELECT " + map.getSelectColumnListSql() + " FROM " + map.getTableName());
                // Anchor: direct children of the parent that are available. Recursive step:
                // available children of any row already found, so an unavailable folder hides its
                // whole subtree.
                sql.append(" WHERE " + map.getMapping("ParentId").getColumns()[0] + " = ? ");
                sql.append(" AND " + map.getMapping("IsAvailable").getColumns()[0] + " = ? ");
                sql.append(" UNION ALL ");
                sql.append(" SELECT " + map.getSelectColumnListSql(CONTENTS) + " FROM " + map.getTableName(CONTENTS));
                sql.append(" INNER JOIN " + DESCENDANTS + " ON ");
                sql.append(map.getMapping("ParentId").getColumns()[0] + " = " + DESCENDANTS + "." + map.getPrimaryKeyMapping().getColumns()[0]);
                sql.append(" WHERE " + map.getMapping("IsAvailable").getColumns()[0] + " = ? ) ");
                sql.append(" SELECT " + map.getSelectColumnListSql() + " FROM " + DESCENDANTS);

                PreparedStatement statement = con.prepareStatement(sql.toString());
                Bb5Util.setId(statement, 1, parentId);
                // The parent id is the first bind, and both IsAvailable placeholders take true.
                DbUtil.setBoolean(statement, 2, true);
                DbUtil.setBoolean(statement, 3, true);
                return statement;
            }
        }, null);
    }

    /**
     * Loads all descendant content below the given parents.
     *
     * @param parentIds : start content ids
     * @return List of Content
     * @throws PersistenceException
     */
    @Override
    public List<Content> loadAllDescendantsInBatch(Collection<Id> parentIds) throws PersistenceException {
        // A null or empty collection throws IllegalArgumentException rather than building an IN
        // list with no placeholders.
        if (CollectionUtils.isEmpty(parentIds)) {
            throw new IllegalArgumentException("empty parent ids");
        }
        return loadList(new UnmarshallSelectQuery() {
            static final String CONTENTS = "cs";
            static final String DESCENDANTS = "ds";

            final DbObjectMap map = new FilteredDbObjectMap(ContentDbMap.MAP, new String[]{"ContentHandler", "Folder"});

            @Override
            protected DbUnmarshaller createUnmarshaller() {
                return new DbBbObjectMapUnmarshaller(map);
            }

            @Override
            protected Statement prepareStatement(Connection con) throws SQLException, PersistenceException {
                StringBuilder sql = new StringBuilder(_bbDatabase.getType().getDML().getRecursiveCTEWithStatement());
                sql.append(" ").append(DESCENDANTS).append("(").append(map.getSelectColumnListSql()).append(") AS ");
                sql.append("( SELECT ").append(map.getSelectColumnListSql()).append(" FROM ").append(map.getTableName());
                // Unlike loadAllDescendants, no availability filter applies at either level. When
                // one parent lies under another, its subtree rows come back again, because UNION
                // ALL keeps duplicates.
                sql.append(" WHERE ").append(map.getMapping("ParentId").getColumns()[0]).append(" in  (");
                sql.append(generateInClause()).append(")");
                sql.append(" UNION ALL ");
                sql.append(" SELECT ").append(map.getSelectColumnListSql(CONTENTS)).append(" FROM ").append(map.getTableName(CONTENTS));
                sql.append(" INNER JOIN ").append(DESCENDANTS).append(" ON ");
                sql.append(map.getMapping("ParentId").getColumns()[0]).append(" = ").append(DESCENDANTS).append(".").append(map.getPrimaryKeyMapping().getColumns()[0]);
                sql.append("  ) ");
                sql.append(" SELECT ").append(map.getSelectColumnListSql()).append(" FROM ").append(DESCENDANTS);

                PreparedStatement statement = con.prepareStatement(sql.toString());
                int index = 0;
                for (Id id : parentIds) {
                    index++;
                    // Each id is cast to PkId to bind its numeric key, one per placeholder in
                    // collection order; any other Id type throws ClassCastException.
                    DbUtil.setLong(statement, index, ((PkId) id).getKey());
                }
                return statement;
            }

            private String generateInClause() {
                StringBuilder inClause = new StringBuilder();
                int courseCount = parentIds.size();
                // Example: three parent ids produce ?, ?, ?.
                if (0 < courseCount) {
                    inClause.append("?");
                    for (int i = 1; i < courseCount; i++) {
                        inClause.append(", ?");
                    }
                }
                return inClause.toString();
            }
        }, null);
    }

}
