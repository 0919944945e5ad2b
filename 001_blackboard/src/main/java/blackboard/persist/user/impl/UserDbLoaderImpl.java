package blackboard.persist.user.impl;

import blackboard.base.BbList;
import blackboard.data.BbObject;
import blackboard.data.RowStatus;
import blackboard.data.course.CourseMembership;
import blackboard.data.registry.Registry;
import blackboard.data.role.PortalRole;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.SearchOperator;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.course.impl.GroupDbMap;
import blackboard.persist.course.impl.GroupMembershipDbMap;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshallerWrapper;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.registry.UserRegistryEntryDbLoader;
import blackboard.persist.role.PortalRoleDbLoader;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserEmailView;
import blackboard.persist.user.UserSearch;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.util.StringUtil;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * DB Loader for persistent class User.
 */
public class UserDbLoaderImpl extends NewBaseDbLoader<User> implements UserDbLoaderEx {

    /** The user name of the guest user */
    public static final String GUEST_USERNAME = "guest";

    /** The user cache. */
    private final UserCache _userCache = UserCache.getInstance();

    /** The cached guest user. */
    private User _guestUser;

    /**
     * Unmarshals a full User from the aliased columns and wraps it in a UserEmailView.
     */
    private static final class UserEmailViewUnmarshaller extends DbUnmarshallerWrapper {
        public UserEmailViewUnmarshaller(String strTableAlias) {
            super(new DbBbObjectMapUnmarshaller(UserDbMap.MAP, strTableAlias));
        }

        @Override
        public UserEmailView unmarshall() throws SQLException, PersistenceException {
            User user = (User) super.unmarshall();
            return new UserEmailView(user);
        }
    };

    public UserDbLoaderImpl() {
    }

    @Override
    final public User loadById(Id id) throws KeyNotFoundException, PersistenceException {
        return loadById(id, null /* con */);
    }

    @Override
    final public User loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadById(id, con, false);
    }

    @Override
    final public User loadById(Id id, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        return loadById(id, con, bHeavy, UserDbMap.MAP);
    }

    @Override
    final public User loadById(Id id, Connection con, boolean bHeavy, DbObjectMap map) throws KeyNotFoundException, PersistenceException {
        User user;

        // Heavy loads bypass the cache both ways, because cached users carry no registry or portal
        // role. The cache is also skipped when the connection is not cacheable.
        boolean cacheable = _userCache.isCacheable(_bbDatabase, con) && !bHeavy;
        if (cacheable) {
            // Check to see if the user is in the cache
            user = _userCache.getById(id);
            if (isUserEnabled(user)) {
                return user; // The user is in the cache, don't hit the database
            }
        }

        // Make sure the user obeys the RowStatus.
        SimpleSelectQuery query = new SimpleSelectQuery(map);
        // Inactive rows (RowStatus other than 0) are excluded, so a disabled user raises the
        // loader's not-found result instead of being returned.
        query.addWhere("id", id);
        query.addWhere("RowStatus", 0);
        user = super.loadObject(query, con);

        if (bHeavy) {
            user = fillInTheRest(user, con);
        }

        // Put the User in the cache if it was loaded with the default map
        if (cacheable && map == UserDbMap.MAP) {
            _userCache.put(user);
        }

        return user;
    }

    @Override
    final public User loadByIdIgnoreRowStatus(Id id) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("id", id);
        return super.loadObject(query, null);
    }

    @Override
    final public BbList<User> loadByEmailAddressFamilyNameGivenName(String emailAddress, String familyName, String givenName) throws KeyNotFoundException,
            PersistenceException {
        return loadByEmailAddressFamilyNameGivenName(emailAddress, familyName, givenName, null);
    }

    @Override
    final public BbList<User> loadByEmailAddressFamilyNameGivenName(String emailAddress, String familyName, String givenName, Connection con)
            throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("Email", emailAddress);
        query.addWhere("FamilyName", familyName);
        query.addWhere("GivenName", givenName);
        query.addWhere("RowStatus", 0);
        return super.loadList(query, con);
    }

    @Override
    final public BbList<User> loadByStudentIdFamilyNameGivenName(String emailAddress, String familyName, String givenName, Connection con)
            throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("StudentId", emailAddress);
        query.addWhere("FamilyName", familyName);
        query.addWhere("GivenName", givenName);
        query.addWhere("RowStatus", 0);
        return super.loadList(query, con);
    }
    
    
    @Override
    final public BbList<User> loadByCardNumberFamilyNameGivenName(String cardNumber, String familyName, String givenName, Connection con)
            throws KeyNotFoundException, PersistenceException {
        // No query is run; this always returns an empty list.
        return new BbList<User>();
    }
    
    @Override
    public BbList<User> searchByUserName(String userName) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        Criteria criteria = query.getCriteria();
        CriterionBuilder critBuilder = criteria.createBuilder();
        // The name is wrapped in wildcards for a substring match. No RowStatus condition is added,
        // so disabled users also match.
        criteria.add(critBuilder.like("UserName", '%' + userName + '%', false));
        return super.loadList(query, null);
    }

    @Override
    final public User loadByUserName(String userName) throws KeyNotFoundException, PersistenceException {
        return loadByUserName(userName, null /* con */);
    }

    @Override
    final public User loadByUserName(String userName, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadByUserName(userName, con, false);
    }

    @Override
    final public User loadByUserName(String userName, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        // A null name is rejected up front as not found rather than being sent to the query.
        if (userName == null) {
            String errMsg = BundleManagerFactory.getInstance().getBundle("platform").getString("user.err.null.username");
            throw new KeyNotFoundException(errMsg);
        }

        User user;
        boolean cacheable = _userCache.isCacheable(_bbDatabase, con) && !bHeavy;
        if (cacheable) {
            // Check to see if this user has already been stashed into the
            // cache.
            user = _userCache.getByUserName(userName);
            if (isUserEnabled(user)) {
                return user; // The user is in the cache, don't hit the database
            }
        }

        // Not found in cache. Query the database.
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        // The database lookup uses the lower-cased name while the cache lookup above uses the name
        // as given, so a mixed-case name misses the cache and is then found in the database.
        query.addWhere("UserName", userName.toLowerCase());
        query.addWhere("RowStatus", 0);
        user = super.loadObject(query, con);

        if (bHeavy) {
            user = fillInTheRest(user, con);
        }

        if (cacheable) {
            _userCache.put(user);
        }

        return user;
    }

    @Override
    final public User loadByUserNameIgnoreRowStatus(String userName, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        // Unlike loadByUserName, this query matches the name exactly as given, without
        // lower-casing.
        query.addWhere("UserName", userName);
        return super.loadObject(query, con);
    }
    
    @Override
	public List<User> loadUsersList(List<String> userNames) throws PersistenceException, KeyNotFoundException {
    	// Batches are removed from this copy, so the caller's list is never modified.
    	List<String> usernameList = Lists.newArrayList(userNames);
		int fromIndex = 0;
		// The IN list is split so that no query exceeds the database's bind-parameter limit. With
		// a limit of 1000 and 2500 names the queries take 1000, 1000 and 500 names.
		int batchSize = BbDatabase.getDefaultInstance().getMaximumNumberOfBindingParameters();
		List<User> userList = new ArrayList<User>();
		while (usernameList.size() > 0) {
			SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
			Criteria c = query.getCriteria();
			if (usernameList.size() > batchSize) {
				// fromIndex stays 0, so each pass takes the first batchSize entries of what
				// remains, and the next line removes exactly those.
				c.add(c.in("UserName", usernameList.subList(fromIndex, batchSize).toArray()));
				usernameList.subList(fromIndex, batchSize).clear();
			} else {
				c.add(c.in("UserName", usernameList.toArray()));
				usernameList.clear();
			}
			// Results arrive in query order per batch, not in the order of userNames.
			query.run();
			BbList<User> users = query.getResults();
			for (User user : users) {
				// No RowStatus filter is applied here, so disabled users are returned and cached
				// too. Names with no row are simply absent from the result.
				_userCache.put(user);
				userList.add(user);
			}
		}
		return userList;
	}

    @Override
    public List<User> loadUsersByIdListIgnoreRowStatus(List<Id> userIds) throws PersistenceException, KeyNotFoundException {
        List<User> users = loadUsersByIds(userIds, true);
        users.forEach(u -> _userCache.put(u));
        return users;
    }

    private List<User> loadUsersByIds(List<Id> userIds, boolean ignoreRowStatus) throws PersistenceException, KeyNotFoundException {
        List<Id> userIdList = Lists.newArrayList(userIds);
        int fromIndex = 0;
        int batchSize = BbDatabase.getDefaultInstance().getMaximumNumberOfBindingParameters();
        List<User> userList = new ArrayList<User>();
        while (userIdList.size() > 0) {
            SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
            Criteria c = query.getCriteria();
            if (userIdList.size() > batchSize) {
                c.add(c.in("id", userIdList.subList(fromIndex, batchSize).toArray()));
                userIdList.subList(fromIndex, batchSize).clear();
            } else {
                c.add(c.in("id", userIdList.toArray()));
                userIdList.clear();
            }
            if (!ignoreRowStatus) {
                c.add(c.equal("RowStatus", Integer.valueOf(0)));
            }
            query.run();
            BbList<User> users = query.getResults();
            userList.addAll(users);
        }
        return userList;
    }

    /**
     * Only a RowStatus that is present and maps to Enabled counts; a null user or a missing
     * attribute is treated as not enabled, so the caller reloads it.
     */
    private boolean isUserEnabled(User user) {
        return
            user != null &&
            user.getBbAttributes().hasAttribute("RowStatus") &&
            RowStatus.fromExternalString(
                user.getBbAttributes().getSafeInteger("RowStatus").toString()
            ).equals(RowStatus.Enabled);
    }

    @Override
    public List<User> loadUsersByIdList(List<Id> userIds) throws PersistenceException, KeyNotFoundException {
        List<User> users;
        if (_userCache.isCacheable(_bbDatabase, null)) {
            // Ids are split by whether the cache holds an enabled user for them. Cached enabled
            // users are served from the cache. Ids that are missing from the cache, or whose
            // cached copy is disabled or lacks a RowStatus attribute, go to the database with the
            // RowStatus filter, so users disabled there drop out of the result.
            Map<Boolean, List<Id>> ids = userIds.stream().collect(
                Collectors.partitioningBy(id -> isUserEnabled(_userCache.getById(id)))
            );
            // getById is called a second time here, so a user evicted between the partition and
            // this line would come back as null.
            List<User> cachedUsers = ids.get(true).stream().map(_userCache::getById).collect(Collectors.toList());
            users = loadUsersByIds(ids.get(false), false);
            users.forEach(u -> _userCache.put(u));
            // Cached users are appended after the loaded ones, so a user found both ways keeps its
            // database copy in the merge below.
            users.addAll(cachedUsers);
        } else {
            users = loadUsersByIds(userIds, false);
        }

        // If there's duplicate ids in userIds then this will be cleaned up
        Map<Id, User> userMap = users.stream().collect(Collectors.toMap(BbObject::getId, Function.identity(), (first, second) -> first));
        // The output follows the order of userIds, not the query order. Ids with no enabled user
        // are silently dropped. An id repeated in the input yields the same User object repeated,
        // e.g. ids [A, B, A] give [a, b, a].
        return userIds.stream().map(id -> userMap.get(id)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public BbList<User> loadByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException {
        return loadByCourseId(courseId, null /* con */);
    }

    @Override
    public BbList<User> loadByCourseId(Id courseId, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadByCourseId(courseId, con, false);
    }

    @Override
    public BbList<User> loadByCourseId(Id courseId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true); // Only want User

        // Join CourseToUser with User
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                CourseMembershipDbMap.MAP,
                // Table alias
                "cu",
                // Column in left side of join condition
                "UserId",
                // Column in right side of join condition
                "id",
                // No DISTINCT keyword in SQL statement
                false);

        Criteria criteria = query.getCriteria();

        // Add condition to check CourseId
        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("CourseId", courseId));

        // Also add condition for row status
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        // Also add condition for row status
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));

        query.getOrderBy().descending("UserName");
        BbList<User> list = super.loadList(query, con);

        if (bHeavy) {
            return fillInTheRest(list, con);
        }

        return list;
    }

    @Override
    public List<UserEmailView> loadAvailableByCourseId(Id courseId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        return loadAvailableHelper(null, courseId, excludeByReceiveEmail);
    }

    @Override
    public UserEmailView loadAvailableByIdAndCourseId(Id id, Id courseId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        List<UserEmailView> users = loadAvailableHelper(id, courseId, excludeByReceiveEmail);
        // The first match is returned, or null when the user is not available in the course.
        if (users != null && users.size() > 0) {
            return users.get(0);
        } else {
            return null;
        }
    }

    private List<UserEmailView> loadAvailableHelper(Id id, Id courseId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        boolean isObserver = false;
        if (id != null) {
            // The id is resolved first to decide whether to follow observer associations. loadById
            // applies the RowStatus filter, so a missing or disabled user fails here before any
            // query.
            isObserver = ObserverUtil.isObserver(this.loadById(id));
        }

        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true); // Only want User

        // Observers have no memberships of their own. For them the course membership is reached
        // through the users they observe, and the row returned is the observer.
        if (!isObserver) {
            // Join CourseMembership with User
            query.addJoin(SimpleJoinQuery.JoinType.Inner,
                    // Join table
                    CourseMembershipDbMap.MAP,
                    // Table alias
                    "cu",
                    // Column in left side of join condition
                    "UserId",
                    // Column in right side of join condition
                    "id",
                    // No DISTINCT keyword in SQL statement
                    false);
        } else {
            // Join ObserverAssociation with User
            query.addJoin(SimpleJoinQuery.JoinType.Inner,
                    // Join table
                    ObserverAssociationDbMap.MAP,
                    // Table alias
                    "ou",
                    // Column in left side of join condition
                    "ObserverId",
                    // Column in right side of join condition
                    "id",
                    // No DISTINCT keyword in SQL statement
                    false);
            // double join Observer with CourseMembership
            query.addJoin(SimpleJoinQuery.JoinType.Inner,
                    // Join table
                    CourseMembershipDbMap.MAP,
                    // Table alias
                    "cu",
                    // Column in left side of join condition
                    "UserId",
                    // Table alias of right side of join condition
                    "ou",
                    // Column in right side of join condition
                    "UsersId",
                    // No DISTINCT keyword in SQL statement
                    false);
        }

        Criteria criteria = query.getCriteria();

        // Add condition to check CourseId
        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("CourseId", courseId));

        // Also add condition for row status
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));
        //check whether users is available in course to receive or not
        criteria.add(cuBuilder.equal("IsAvailable", Boolean.TRUE));

        //only include users who receive email in the course
        if (excludeByReceiveEmail) {
            criteria.add(cuBuilder.equal("ReceiveEmail", Boolean.TRUE));
        }

        if (isObserver) {
            // Also add condition for row status
            CriterionBuilder ouBuilder = criteria.createBuilder("ou");
            // Only active observer associations count, so a removed association hides the observer
            // even while the observed user is still enrolled.
            criteria.add(ouBuilder.equal("rowStatus", Integer.valueOf(0)));
        }

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        // Also add condition to exclude guest
        criteria.add(uBuilder.notEqual("UserName", GUEST_USERNAME));
        // Also add condition for row status
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));
        //check whether users is available or not
        criteria.add(uBuilder.equal("IsAvailable", Boolean.TRUE));

        if (id != null) {
            // With an id the query narrows to that single user; loadAvailableByIdAndCourseId
            // relies on this.
            criteria.add(uBuilder.equal("id", id));
        }

        query.getOrderBy().descending("UserName");
        // Pass real name UserEmailViewUnmarshaller to query
        query.setUnmarshaller(new UserEmailViewUnmarshaller("u"));
        return new QueryLoader<UserEmailView>().loadList(this, query, null);
    }

    @Override
    public List<UserEmailView> loadAvailableObserversByCourseId(Id courseId) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true); // Only want User

        // Join ObserverAssociation with User
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                ObserverAssociationDbMap.MAP,
                // Table alias
                "ou",
                // Column in left side of join condition
                "ObserverId",
                // Column in right side of join condition
                "id",
                // No DISTINCT keyword in SQL statement
                false);

        // double join Observer with CourseMembership
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                CourseMembershipDbMap.MAP,
                // Table alias
                "cu",
                // Column in left side of join condition
                "UserId",
                // Table alias of right side of join condition
                "ou",
                // Column in right side of join condition
                "UsersId",
                // No DISTINCT keyword in SQL statement
                false);

        Criteria criteria = query.getCriteria();

        // Add condition to check CourseId
        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("CourseId", courseId));

        // Also add condition for row status
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));
        //check whether users is available in course to receive or not
        criteria.add(cuBuilder.equal("IsAvailable", Boolean.TRUE));

        CriterionBuilder ouBuilder = criteria.createBuilder("ou");
        // Also add condition for row status
        criteria.add(ouBuilder.equal("rowStatus", Integer.valueOf(0)));

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        // Also add condition to exclude guest
        criteria.add(uBuilder.notEqual("UserName", GUEST_USERNAME));
        // Also add condition for row status
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));
        //check whether users is available or not
        criteria.add(uBuilder.equal("IsAvailable", Boolean.TRUE));

        query.getOrderBy().descending("UserName");
        // Pass real name UserEmailViewUnmarshaller to query
        query.setUnmarshaller(new UserEmailViewUnmarshaller("u"));
        return new QueryLoader<UserEmailView>().loadList(this, query, null);
    }

    @Override
    public List<UserEmailView> loadAvailableByCourseIdAndRole(Id courseId, CourseMembership.Role role, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true); // Only want User

        // Join CourseMembership with User
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                CourseMembershipDbMap.MAP,
                // Table alias
                "cu",
                // Column in left side of join condition
                "UserId",
                // Column in right side of join condition
                "id",
                // No DISTINCT keyword in SQL statement
                false);

        Criteria criteria = query.getCriteria();

        // Add condition to check CourseId
        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("CourseId", courseId));

        // Also add condition for row status
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));
        //check whether users is available in course to receive or not
        criteria.add(cuBuilder.equal("IsAvailable", Boolean.TRUE));
        // The role is compared by its identifier as stored in the membership row.
        criteria.add(cuBuilder.equal("Role", role.getIdentifier()));
        //only include users who receive email in the course
        if (excludeByReceiveEmail) {
            criteria.add(cuBuilder.equal("ReceiveEmail", Boolean.TRUE));
        }

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        // Also add condition to exclude guest
        criteria.add(uBuilder.notEqual("UserName", GUEST_USERNAME));
        // Also add condition for row status
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));
        //check whether users is available or not
        criteria.add(uBuilder.equal("IsAvailable", Boolean.TRUE));

        query.getOrderBy().descending("UserName");
        // Pass real name UserEmailViewUnmarshaller to query
        query.setUnmarshaller(new UserEmailViewUnmarshaller("u"));
        return new QueryLoader<UserEmailView>().loadList(this, query, null);
    }

    @Override
    public BbList<User> loadByGroupId(Id groupId) throws KeyNotFoundException, PersistenceException {
        return loadByGroupId(groupId, null /* con */);
    }

    @Override
    public BbList<User> loadByGroupId(Id groupId, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadByGroupId(groupId, con, false);
    }

    @Override
    public BbList<User> loadByGroupId(Id groupId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true); // Only want User

        // Join CourseMembership with User
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                CourseMembershipDbMap.MAP,
                // Table alias
                "cu",
                // Column in left side of join condition
                "UserId",
                // Column in right side of join condition
                "id",
                // No DISTINCT keyword in SQL statement
                false);

        // Join GroupMembership with CourseMembership
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                GroupMembershipDbMap.MAP,
                // Table alias
                "gu",
                // Column in left side of join condition
                "courseMembershipId",
                // Table alias of right side of join condition
                "cu",
                // Column in right side of join condition
                "id",
                // No DISTINCT keyword in SQL statement
                false);

        Criteria criteria = query.getCriteria();

        // Add condition for row status
        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        // Also add condition for row status
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));

        // Also add condition to check GroupId
        CriterionBuilder guBuilder = criteria.createBuilder("gu");
        // The group condition sits on the group membership table; course membership and user must
        // both be active as well.
        criteria.add(guBuilder.equal("groupId", groupId));

        query.getOrderBy().descending("UserName");
        BbList<User> list = super.loadList(query, con);

        if (bHeavy) {
            return fillInTheRest(list, con);
        }

        return list;
    }

    @Override
    public List<UserEmailView> loadAvailableForEmailByGroupId(Id groupId, boolean excludeByReceiveEmail) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true); // Only want User

        // Join CourseMembership with User
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                CourseMembershipDbMap.MAP,
                // Table alias
                "cu",
                // Column in left side of join condition
                "UserId",
                // Column in right side of join condition
                "id",
                // No DISTINCT keyword in SQL statement
                false);

        // Join GroupMembership with CourseMembership
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                GroupMembershipDbMap.MAP,
                // Table alias
                "gu",
                // Column in left side of join condition
                "courseMembershipId",
                // Table alias of right side of join condition
                "cu",
                // Column in right side of join condition
                "id",
                // No DISTINCT keyword in SQL statement
                false);

        // Join GroupMembership with CourseGroup
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                GroupDbMap.MAP,
                // Table alias
                "g",
                // Column in left side of join condition
                "id",
                // Table alias of right side of join condition
                "gu",
                // Column in right side of join condition
                "groupId",
                // No DISTINCT keyword in SQL statement
                false);


        Criteria criteria = query.getCriteria();

        // Add condition for row status
        CriterionBuilder cuBuilder = criteria.createBuilder("cu");
        criteria.add(cuBuilder.equal("RowStatus", Integer.valueOf(0)));
        //check whether users is available or not
        criteria.add(cuBuilder.equal("IsAvailable", Boolean.TRUE));
        //only include users who receive email in the course
        if (excludeByReceiveEmail) {
            criteria.add(cuBuilder.equal("ReceiveEmail", Boolean.TRUE));
        }

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        // Also add condition to exclude guest
        criteria.add(uBuilder.notEqual("UserName", GUEST_USERNAME));
        // Also add condition for row status
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));
        //check whether users is available or not
        criteria.add(uBuilder.equal("IsAvailable", Boolean.TRUE));

        // Also add condition to check GroupId
        CriterionBuilder guBuilder = criteria.createBuilder("gu");
        // Users must be available both in the course membership and as users, and the guest
        // account is always excluded.
        criteria.add(guBuilder.equal("groupId", groupId));

        query.getOrderBy().descending("UserName");
        // Pass real name UserEmailViewUnmarshaller to query
        query.setUnmarshaller(new UserEmailViewUnmarshaller("u"));
        return new QueryLoader<UserEmailView>().loadList(this, query, null);
    }

    @Override
    public User loadByBatchUid(String batchUid) throws KeyNotFoundException, PersistenceException {
        return loadByBatchUid(batchUid, null /* con */);
    }

    @Override
    public User loadByBatchUid(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadByBatchUid(batchUid, con, false);
    }

    @Override
    public User loadByBatchUid(String batchUid, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        User user;
        boolean cacheable = _userCache.isCacheable(_bbDatabase, con) && !bHeavy;
        if (cacheable) {
            // Check to see if this user has already been stashed into the
            // cache.
            user = _userCache.getByBatchUid(batchUid);
            if (isUserEnabled(user)) {
                return user; // The user is in the cache, don't hit the database
            }
        }

        // Not found in cache. Query the database.
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("BatchUid", batchUid);
        query.addWhere("RowStatus", 0);
        user = super.loadObject(query, con);

        if (bHeavy) {
            user = fillInTheRest(user, con);
        }

        if (cacheable) {
            _userCache.put(user);
        }

        return user;
    }

    @Override
    public User loadByBatchUidIgnoreRowStatus(String batchUid) throws KeyNotFoundException, PersistenceException {
        return loadByBatchUidIgnoreRowStatus(batchUid, null /* con */);
    }

    @Override
    public User loadByBatchUidIgnoreRowStatus(String batchUid, Connection con) throws KeyNotFoundException, PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("BatchUid", batchUid);
        return super.loadObject(query, con);
    }

    @Override
    public BbList<User> loadObservedByObserverId(Id observerId) throws KeyNotFoundException, PersistenceException {
        return loadObservedByObserverId(observerId, null /* con */);
    }

    @Override
    public BbList<User> loadObservedByObserverId(Id observerId, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadObservedByObserverId(observerId, con, false);
    }

    @Override
    public BbList<User> loadObservedByObserverId(Id observerId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.setSingleObject(true); // Only want User

        // Join ObserverAssociation with User
        query.addJoin(SimpleJoinQuery.JoinType.Inner,
                // Join table
                ObserverAssociationDbMap.MAP,
                // Table alias
                "ou",
                // Column in left side of join condition
                "UsersId",
                // Column in right side of join condition
                "id",
                // No DISTINCT keyword in SQL statement
                false);

        Criteria criteria = query.getCriteria();

        // Add condition to check ObserverId
        CriterionBuilder ouBuilder = criteria.createBuilder("ou");
        // Observed users come through the association's UsersId column. Only the user's RowStatus
        // is checked, not that of the association.
        criteria.add(ouBuilder.equal("ObserverId", observerId));

        CriterionBuilder uBuilder = criteria.createBuilder("u");
        // Also add condition for row status
        criteria.add(uBuilder.equal("RowStatus", Integer.valueOf(0)));

        // Results are ordered by family name, descending.
        query.getOrderBy().descending("FamilyName");
        BbList<User> list = super.loadList(query, con);

        if (bHeavy) {
            return fillInTheRest(list, con);
        }

        return list;
    }

    @Override
    public BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId) throws KeyNotFoundException, PersistenceException {
        return loadByPrimaryPortalRoleId(portalRoleId, null /* con */);
    }

    @Override
    public BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId, Connection con) throws KeyNotFoundException, PersistenceException {
        return loadByPrimaryPortalRoleId(portalRoleId, con, false);
    }

    @Override
    public BbList<User> loadByPrimaryPortalRoleId(Id portalRoleId, Connection con, boolean bHeavy) throws KeyNotFoundException, PersistenceException {
        // No RowStatus condition is added here, so disabled users with this primary role are
        // returned as well.
        SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("PortalRoleId", portalRoleId);
        BbList<User> list = super.loadList(query, con);

        if (bHeavy) {
            return fillInTheRest(list, con);
        }

        return list;
    }

    @Override
    public List<User> loadByPortalRoleId(Id portalRoleId) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.addJoin(SimpleJoinQuery.JoinType.Inner, UserRoleDbMap.MAP, "ur", "UserId", "id", false);
        // Add condition to check PortalRoleId
        query.getCriteria().add(query.getCriteria().equal("PortalRoleId", portalRoleId));
        query.setSingleObject(true);
        return super.loadList(query, null);
    }

    @Override
    public User loadUserByUserRole(Id userPortalRoleId) throws KeyNotFoundException, PersistenceException {
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        SimpleJoinQuery.Join uRJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, UserRoleDbMap.MAP, "ur", "UserId", "id", false);
        uRJoin.getCriteria().add(uRJoin.getCriteria().equal("id", userPortalRoleId));
        query.setSingleObject(true);
        return super.loadObject(query, null);
    }

    /**
     * Loads the user joined to the given course membership.
     *
     * @param courseMembershipId {@link blackboard.persist.PkId} courseMembershipId
     * @return the {@link User} of the course membership
     * @throws blackboard.persist.KeyNotFoundException
     * @throws blackboard.persist.PersistenceException
     */
    @Override
    public User loadUserByCourseMembership(Id courseMembershipId) throws KeyNotFoundException, PersistenceException {
        // generate query and join User with CourseMembership
        SimpleJoinQuery query = new SimpleJoinQuery(UserDbMap.MAP, "u");
        query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "UserId", "id", false);
        SimpleJoinQuery.Join uCJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "ur", "UserId", "id", false);
        uCJoin.getCriteria().add(uCJoin.getCriteria().equal("id", courseMembershipId));
        query.setSingleObject(true);
        // run query and receive returned object
        return super.loadObject(query, null);
    }

    /**
     * Retrieves a list of <code>User</code> objects based on specified <code>UserSearch.SearchParameter</code> information.
     *
     * @param map {@link DbObjectMap} mapping data for DB
     * @param searchParam {@link UserSearch.SearchParameter} parameter to use in loading
     * @return              {@link List<User>}        list of User obtained from DB
     * @throws blackboard.persist.PersistenceException
     */
    @Override
    public List<User> loadUsersForUserDirectory(DbObjectMap map, UserSearch.SearchParameter searchParam) throws PersistenceException {
        return loadUsersForUserDirectory(map, searchParam, null);
    }

    /**
     * Retrieves a list of <code>User</code> objects based on specified <code>UserSearch.SearchParameter</code> information.
     *
     * @param map {@link DbObjectMap} mapping data for DB
     * @param searchParam {@link UserSearch.SearchParameter} parameter to use in loading
     * @param con {@link Connection} DB connection to use in loading
     * @return            {@link List<User>}          list of User obtained from DB
     * @throws blackboard.persist.PersistenceException
     */
    @Override
    public List<User> loadUsersForUserDirectory(DbObjectMap map, UserSearch.SearchParameter searchParam, Connection con) throws PersistenceException {
        SimpleSelectQuery query = new SimpleSelectQuery(map);
        // Only users who are public, available and active are ever returned, whatever the search
        // parameter.
        query.addWhere("IsInfoPublic", Boolean.TRUE);
        query.addWhere("IsAvailable", Boolean.TRUE);
        query.addWhere("RowStatus", 0);

        // The field defaults to UserName for any search key not listed below.
        String field = "UserName";
        switch (searchParam.getSearchKey()) {
            case GivenName:
                field = "GivenName";
                break;
            case FamilyName:
                field = "FamilyName";
                break;
            case UserName:
                field = "UserName";
                break;
            case Email:
                field = "Email";
                break;
            default:
                break;
        }
        // check if searching for NotBlank
        if (searchParam.getSearchOperator() == SearchOperator.NotBlank) {
            query.addNotNullWhere(field);
        } else {
            // For every operator except NotBlank the value is formatted into a LIKE pattern. An
            // empty pattern becomes "%", which matches every non-null value of the field.
            String value = (String) searchParam.getValue();
            String formattedValue = searchParam.getSearchOperator().formatValue(value);
            if (StringUtil.isEmpty(formattedValue)) {
                formattedValue = "%";
            }
            query.addCaseInsensitiveLikeWhere(field, formattedValue);
        }

        return super.loadList(query, con);
    }

    /**
     * Retrieves list of <code>User</code> based on user search. The loader does not set ucs and membership to the users.
     *
     * @param us
     * @return list of users
     * @throws PersistenceException
     */
    @Override
    public List<User> loadByUserSearch(UserSearch us) throws PersistenceException {
        return super.loadList(us.getQuery(), null);
    }

    /**
     * Load the guest user.
     *
     * @return the guest user.
     * @throws PersistenceException
     */
    @Override
    public final User loadGuestUser() throws PersistenceException {
        // The guest user is loaded heavy once per loader instance and then reused, so later
        // database changes to the guest are not seen through this method.
        if (_guestUser == null) {
            _guestUser = loadByUserName(GUEST_USERNAME, null, /* heavy */true);
        }
        return _guestUser;
    }

    /**
     * Makes the user persistent heavy.
     * That is, make the user load its Registry and primary portal role.
     *
     * @param user User
     * @param con Connection
     * @return heavy user object
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    private User fillInTheRest(User user, Connection con) throws KeyNotFoundException, PersistenceException {
        // Get user's registry
        UserRegistryEntryDbLoader loader = (UserRegistryEntryDbLoader) getLoader("UserRegistryEntryDbLoader");
        // The registry is loaded on the caller's connection, while the portal role is loaded
        // through the default loader without it.
        Registry registry = loader.loadRegistryByUserId(user.getId(), con);
        user.setRegistry(registry);
        // Get the user's primary role
        PortalRole role = PortalRoleDbLoader.Default.getInstance().loadById(user.getPortalRoleId());
        user.setPortalRole(role);
        return user;
    }

    /**
     * Makes users in the list persistent heavy.
     * That is, make each user load its Registry and primary portal role.
     *
     * @param list List
     * @param con Connection
     * @return (@link BbList} of {@link User} objects.
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    private BbList<User> fillInTheRest(BbList<User> list, Connection con) throws KeyNotFoundException, PersistenceException {
        // Users are filled in place, so the returned list is the same list that was passed in.
        Iterator<User> i = list.iterator();
        while (i.hasNext()) {
            fillInTheRest(i.next(), con);
        }
        return list;
    }

    /**
     * Load the given user.
     *
     * @param uuid uuid
     * @return the corresponding User object
     */
    @Override
    public User loadByUuid(String uuid) throws KeyNotFoundException, PersistenceException {
        return loadByUuid(uuid, null);
    }

    /**
     * Load the given user.
     *
     * @param uuid uuid
     * @param connection database connection
     * @return the corresponding User object
     */
    @Override
    public User loadByUuid(String uuid, Connection connection) throws KeyNotFoundException, PersistenceException {
        return loadByUuid(uuid, connection, false);
    }

    /**
     * Load the user with the given uuid ignoring the row status.
     *
     * @param uuid the user uuid
     * @return the corresponding user object
     * @throws PersistenceException
     */
    @Override
    public User loadByUuidIgnoreRowStatus(String uuid) throws KeyNotFoundException, PersistenceException {
        // Ignoring row status lets a cache hit be returned whatever its status.
        return loadByUuid(uuid, null /* connection */, false /* bHeavy */, true /* ignoreRowStatus */);
    }

    /**
     * Load the given user.
     *
     * @param uuid uuid
     * @param connection database connection
     * @param bHeavy heavy
     * @return the corresponding User object
     */
    @Override
    public User loadByUuid(String uuid, Connection connection, boolean bHeavy) throws PersistenceException {
        return loadByUuid(uuid, connection, bHeavy, false /* ignoreRowStatus */);
    }

    /**
     * Load the user with the given uuid.
     * @param uuid the uuid of the user
     * @param connection database connection
     * @param bHeavy heavy
     * @param ignoreRowStatus whether to ignore row status or not
     * @return the corresponding User object
     * @throws PersistenceException
     */
    private User loadByUuid(String uuid, Connection connection, boolean bHeavy, boolean ignoreRowStatus) throws PersistenceException {
        User user = null;
        final boolean cacheable = _userCache.isCacheable(_bbDatabase, connection) && !bHeavy;
        if (cacheable) {
            // Check to see if the user is in the cache
            user = _userCache.getByUuid(uuid);
            // The cache can hold disabled users, for example ones put there by
            // loadUsersByIdListIgnoreRowStatus, so a hit is only trusted when it is active or row
            // status is being ignored. Otherwise the lookup falls through to the database.
            if (user != null &&
                    (ignoreRowStatus || user.getBbAttributes().getSafeInteger("RowStatus").intValue() == 0)) {
                return user; // The user is in the cache, don't hit the database
            }
        }

        // Make sure the user obeys the RowStatus.
        final SimpleSelectQuery query = new SimpleSelectQuery(UserDbMap.MAP);
        query.addWhere("Uuid", uuid);
        // Without this filter a disabled user can be loaded and, on the light path, cached; the
        // check above keeps later normal lookups from returning it.
        if (!ignoreRowStatus) {
            query.addWhere("RowStatus", 0);
        }
        user = super.loadObject(query, connection);

        // Heavy users are never cached; only light loads on a cacheable connection are stored.
        if (bHeavy) {
            user = fillInTheRest(user, connection);
        } else if (cacheable) {
            // Put the User in the cache
            _userCache.put(user);
        }

        return user;
    }

    @Override
    public Calendar loadLastLoginDateByIdIgnoreRowStatus(Id userId) throws KeyNotFoundException, PersistenceException {
        // The assertion only runs when assertions are enabled; otherwise a null id goes to the
        // query.
        assert userId != null;

        final String getLastLoginDateSql = "select u.last_login_date from users u where u.pk1 = ?";

        JdbcQueryHelper getLastLoginDateQuery = null;

        Calendar lastLoginDate = null;
        try {
            getLastLoginDateQuery = new JdbcQueryHelper(getLastLoginDateSql);
            getLastLoginDateQuery.setId(1, userId);
            getLastLoginDateQuery.executeQuery();
            // Null is returned when no row matches or the stored date is null. No RowStatus check
            // is made, so disabled users are included.
            if (getLastLoginDateQuery.next()) {
                lastLoginDate = getLastLoginDateQuery.getCalendar(1);
            }
        } finally {
            // The helper is closed even when execution throws, releasing its statement and result
            // set.
            if (getLastLoginDateQuery != null) {
                getLastLoginDateQuery.close();
            }
        }

        return lastLoginDate;
    }

    @Override
    public User loadByUserNameFromDB(String username) throws KeyNotFoundException, PersistenceException {
        // The cached entry is flushed first so the following load goes to the database and
        // re-caches the current row.
        _userCache.flushByUserName(username);
        return loadByUserName(username);
    }
}
