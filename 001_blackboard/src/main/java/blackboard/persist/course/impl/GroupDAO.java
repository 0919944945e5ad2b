package blackboard.persist.course.impl;

import blackboard.data.UniversallyIdentifiableUtil;
import blackboard.data.course.Group;
import blackboard.db.BbDatabase;
import blackboard.db.DbType;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.dao.UniversallyIdentifiableDAO;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.dao.impl.UniversallyIdentifiableDAOImpl;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.InsertProcedureQuery;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.external.ExternalModificationQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.CountMapping;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.persist.user.impl.UserDbMap;
import blackboard.platform.coursecontent.impl.GroupAssignmentDAO;
import blackboard.platform.gradebook2.GroupAttemptManagerFactory;
import blackboard.platform.plugin.ContentHandlerInfo;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.Criterion;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GroupDAO extends SimpleDAO<Group> implements UniversallyIdentifiableDAO<Group>
{

  /*
   * Alias for table name that refers group sets, used in queries
   */
  private static final String GROUP_SETS_ALIAS = "s";

  /*
   * Alias for table name that refers groups, used in queries
   */
  private static final String GROUPS_ALIAS = "g";

  /*
   * Alias for table name that refers group users, used in queries
   */
  private static final String GROUP_USERS_ALIAS = "gu";

  /*
   * Alias for table name that refers course users, used in queries
   */
  private static final String COURSE_USERS_ALIAS = "cu";

  /*
   * Alias for table name that refers users, used in queries
   */
  private static final String USERS_ALIAS = "u";

  private static final String COUNT_DISTINCT_FORMAT = "count(distinct %s)";

  private DAOSupport<Group> groupLiteUpdateDAOSupport;

  private GroupDAO()
  {
    super(Group.class, "Group");
  }        

  public static GroupDAO get()
  {
    return new GroupDAO();
  }
  
  /**
   * Load a group using the batch uid defined as part of data upload/bulk processing files.
   * 
   * @param batchUid
   *    The batch unique id value defined in the data files.
   *    
   * @return
   *    The group with the provided batch unique id.
   *  
   * @throws KeyNotFoundException
   *    If there is no group with the provided batch unique id.
   */
  public Group loadByBatchUid(String batchUid)
      throws KeyNotFoundException, PersistenceRuntimeException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("batchUid", batchUid);
    return getDAOSupport().load(query);
  }
  
  /**
   * Load groups by course id.
   * 
   * @param courseId
   *    The course
   *    
   * @param withGroupSets
   *    true to include group sets in the group list
   *    
   * @return
   *    a list of groups for the specified parameters
   */
  public List<Group> loadByCourseId(Id courseId, boolean withGroupSets)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("courseId", courseId);
    if(!withGroupSets)
    {
      query.addWhere("isGroupSet", false);
    }
    query.addOrderBy("title");
    return getDAOSupport().loadList(query);
  }

  /**
   * Load groups by course id, excluding group sets.
   * 
   * @param courseId
   *    The course
   *    
   * @return
   *    a list of groups for the specified parameters
   */
  public List<Group> loadByCourseId(Id courseId)
  {
    return loadByCourseId(courseId, false);
  }

  /**
   * Load groups by group set id.
   * 
   * @param groupSetId
   * 
   * @return
   *    a list of groups for the specified parameters
   */
  public List<Group> loadGroupSetList(Id groupSetId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("setId", groupSetId);
    query.addOrderBy("title");
    return getDAOSupport().loadList(query);
  }

  /**
   * Load primary groups available for signup by course id.
   * 
   * @param courseId
   * 
   * @return
   *    a list of primary groups for the specified parameters
   */
  public List<Group> loadPrimaryAvailableForSignUp(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();
    crit.add(criterionBuilder.equal("courseId", courseId));
    crit.add(criterionBuilder.equal("selfEnrolledAllowed", true));
    crit.add(criterionBuilder.equal("showSignUp", true));
    // A group inside a set is excluded, but a set row (isGroupSet true) and a standalone group
    // both pass this negation.
    Criterion isInGroupSet = criterionBuilder.and(criterionBuilder.isNotNull("setId"), criterionBuilder.equal("isGroupSet", false));
    // Groups that are unavailable but marked sign-up only are still listed so students can join
    // them.
    Criterion showForSignUp = criterionBuilder.or(criterionBuilder.equal("isAvailable", true),
        criterionBuilder.equal("isSignUpOnly", true));
    crit.add(criterionBuilder.not(isInGroupSet));
    crit.add(showForSignUp);
    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));
    return getDAOSupport().loadList(query);
  }

  /**
   * Load primary groups and group sets by course id.
   * 
   * @param courseId
   * 
   * @return
   *    a list of groups for the specified parameters
   */
  public List<Group> loadPrimaryGroups(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();
    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    crit.add(courseIdCriterion);

    // Both branches require a null setId, so the result is every top-level row, whether a single
    // group or a group set, and never a member of a set.
    Criterion isSingle = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet", false));
    Criterion isGroupSet = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet", true));
    Criterion criterionOr = criterionBuilder.or(isSingle, isGroupSet);

    crit.add(criterionOr);
    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));
    return getDAOSupport().loadList(query);
  }

  /**
   * Load single groups (no groups in groups sets) by course id.
   * 
   * @param courseId
   * 
   * @return
   *    a list of groups for the specified parameters
   */
  public List<Group> loadSingleGroupsOnly(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();
    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    crit.add(courseIdCriterion);

    Criterion isSingle = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet", false));
    crit.add(isSingle);

    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));
    return getDAOSupport().loadList(query);
  }

  /**
   * Load group sets by course id.
   * 
   * @param courseId
   * 
   * @return
   *    a list of group sets for the specified parameters
   */
  public List<Group> loadGroupSetsOnly(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();
    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    crit.add(courseIdCriterion);

    Criterion isGroupSet = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet", true));
    crit.add(isGroupSet);

    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));
    return getDAOSupport().loadList(query);
  }

  /**
   * Load single groups and groups which part of a group set, excluding actual group sets
   * 
   * @param courseId
   * 
   * @return
   *    a list of groups for the specified parameters
   */
  public List<Group> loadSingleAndGroupsWithinGroupSet(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    Criteria crit = query.getCriteria();
    CriterionBuilder criterionBuilder = crit.createBuilder();
    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    crit.add(courseIdCriterion);

    Criterion isSingle = criterionBuilder.and(criterionBuilder.isNull("setId"), criterionBuilder.equal("isGroupSet", false));
    Criterion withinGroupSet = criterionBuilder.and(criterionBuilder.isNotNull("setId"), criterionBuilder.equal("isGroupSet", false));
    Criterion criterionOr = criterionBuilder.or(isSingle, withinGroupSet);

    crit.add(criterionOr);
    OrderBy ob = query.getOrderBy();
    ob.add(ob.ascending("title"));

    return getDAOSupport().loadList(query);
  }

  /**
   * Count the groups within the given group set, excluding group sets themselves.
   */
  public int getGroupSetSize(Id groupId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select count(1) from groups where set_pk1=? and set_ind ='N'");
    query.setId(1, groupId);

    try
    {
      query.executeQuery();
      // A count query always returns one row, so next() is not checked.
      query.next();
      return query.getInt(1);
    }
    finally
    {
      query.close();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void persist(final Group group)
  {
    persist(group, false);
  }

  /**
   * Saves a non-group set group with the course forum, if specified.
   * 
   * @param group
   * @param createWithForum
   */
  public void persist(final Group group, boolean createWithForum)
  {
    // Defaults and the uuid are set before the branch, so both the update and the insert paths get
    // them.
    group.setDefaultValues();
    UniversallyIdentifiableUtil.prePersist(group, Group.UUID_PERSISTER);

    // Group sets and groups that already have a valid id go through the generic persist. Only a
    // new, non-set group uses the insert procedure, so the forum flag only has effect on first
    // save.
    if (group.isGroupSet() || Id.isValidPkId(group.getId()))
    {
      super.persist(group);
      // Keep the group name stored with assignments and attempts in sync with the group title
      GroupAssignmentDAO.get().syncGroupName(group.getId(), group.getTitle());
      GroupAttemptManagerFactory.getInstance().syncGroupName(group.getId(), group.getTitle());
    }
    else
    {
      DbObjectMap map = getDAOSupport().getMap();

      if (createWithForum)
      {
        // The shared map is cloned before the input-only forum mapping is added, so other callers
        // of getDAOSupport() never see the extra column.
        map = (DbObjectMap) map.clone();
        map.addMapping(new BooleanMapping("withForum", "with_forum", Mapping.Use.INPUT,
            Mapping.Use.INPUT, false));

        // Must be set true so the added mapping passes true to the insert procedure.
        group.setWithForum(true);
      }

      InsertProcedureQuery insertQuery = new InsertProcedureQuery(map, group);
      getDAOSupport().execute(insertQuery);
    }
  }

  /**
   * Load the available groups for the course. This will exclude group sets.
   * 
   * @param courseId
   *          course we want the groups for
   * @return List of available groups for the course. If no groups exist for the course an
   *         empty list is returned.
   */
  public List<Group> loadAvailableByCourseId(Id courseId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("courseId", courseId);
    query.addWhere("isAvailable", true);
    query.addWhere("isGroupSet", false);
    query.addOrderBy("title");
    return getDAOSupport().loadList(query);
  }

  /**
   * Update the group name of the given group id
   * 
   * @param groupId
   *          group id of the group to update
   * @param groupName
   *          group name to update with
   */
  public void updateGroupName(Id groupId, String groupName)
  {
    JdbcQueryHelper updateName = new JdbcQueryHelper("update groups set group_name = ? where pk1 = ?");
    // setNString is used so the group name is bound as a national character string.
    updateName.setNString(1, groupName);
    updateName.setId(2, groupId);
    updateName.executeUpdate();
  }

  /**
   * Determines if the provided group is enabled or not
   * 
   * @param groupId
   *          group id of the group to check
   * @return boolean
   */
  public boolean isGroupEnabled(Id groupId)
  {
    JdbcQueryHelper isEnabledQuery = new JdbcQueryHelper(
        "select pk1 from groups where pk1 = ? and available_ind = 'Y' and signup_ind='N'");
    try
    {
      isEnabledQuery.setId(1, groupId);
      isEnabledQuery.executeQuery();

      return isEnabledQuery.next();
    }
    finally
    {
      isEnabledQuery.close();
    }
  }

  /**
   * Verify whether a given list of group ids are identical to the set of actual group ids
   * associated with a group set
   * 
   * @param groupSetId
   *          Group Set to verify the membership of groups
   * @param incomingGroupIds
   *          list of group ids to verify the membership of the group set
   * @return boolean
   */
  public boolean checkGroupSetIdsEquality(Id groupSetId, List<Id> incomingGroupIds)
  {
    JdbcQueryHelper getGroupIds = new JdbcQueryHelper("select pk1 from groups where set_pk1 = ?");

    try
    {
      // Get group ids associated with the group set
      getGroupIds.setId(1, groupSetId);
      getGroupIds.executeQuery();
      Id dbGroupId;
      while (getGroupIds.next())
      {
        dbGroupId = getGroupIds.getId(1, Group.DATA_TYPE);
        // Check if associated group Id is present in the incoming list
        // Remove it from incoming group id list if it exists
        // Return false if it is not found (i.e given list is not same as actual list)
        if (!incomingGroupIds.remove(dbGroupId))
        {
          return false;
        }
      }
    }
    finally
    {
      getGroupIds.close();
    }
    // Any entry left over means the caller named ids that are not in the set. An empty incoming
    // list with an empty set gives true.
    return incomingGroupIds.isEmpty();
  }

  /**
   * True if a group is full (enrollments equal max enrollment). If a group's max enrollment is 0, the
   * group has unlimited enrollment, and false will be returned.
   * 
   * @param groupId
   *          group id to check
   * @return
   *         True if max enrollment has been reached, otherwise false.
   */
  public boolean isMaxEnrollmentReached(Id groupId)
  {    
    Group group = null;
    try
    {
      group = get().loadById(groupId);
    }
    // still throw exception if a bad id was provided. Persistence exceptions would be thrown if the db is not available. 
    catch (KeyNotFoundException | PersistenceRuntimeException e)
    {
      // The original cause is not attached to this exception.
      throw new RuntimeException(); 
    }

    // A maximum of 0 means unlimited, so such a group is never full. The >= check also counts a
    // group enrolled beyond its maximum as full.
    return group.getMaximumEnrollment() != 0 && 
        GroupMembershipDAO.get().getEnrollmentsByGroup(groupId) >= group.getMaximumEnrollment();
  }

  /**
   * Returns a list of groups/group sets for the course that a user participates in.
   * May also be used to check if a user is enrolled in a group/group set, regardless of course roles.
   * 
   * @param userId
   *   The user's id
   * 
   * @param courseId
   *   The course we want to find the user's groups/group sets for
   *     
   * @return
   *   A list of groups (can be group sets) found for the user.
   */  
  public List<Group> loadEnrolledByUserId(Id userId, Id courseId)
  {
    return loadEnrolledByUserId(userId, courseId, false);
  }

  /**
   * Returns a list of groups/group sets for the course that a user participates in.
   * May also be used to check if a user is enrolled in a group/group set, regardless of course roles.
   * 
   * @param userId
   *   The user's id
   * 
   * @param courseId
   *   The course we want to find the user's groups/group sets for
   *     
   * @param availableOnly
   *   True to return available groups/group sets.
   * 
   * @return
   *   A list of groups (can be group sets) found for the user.
   */  
  public List<Group> loadEnrolledByUserId(Id userId, Id courseId, boolean availableOnly)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GROUPS_ALIAS);      
    // The inner joins keep only groups the user has a membership row in. setSingleObject below is
    // needed because the selected columns come only from the groups map.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gm", "groupId", "id", false);
    SimpleJoinQuery.Join cMJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "id", "gm", "courseMembershipId", false);
    // The user filter is placed on the course-membership join, so membership in any role counts.
    cMJoin.getCriteria().add(cMJoin.getCriteria().equal("UserId", userId));
    query.getCriteria().add(query.getCriteria().equal("courseId", courseId));
    if (availableOnly)
    {
      query.getCriteria().add(query.getCriteria().equal("isAvailable", true));
    }

    OrderBy order = query.getOrderBy();
    order.add(order.ascending("title"));
    query.setSingleObject(true);
 
    return getDAOSupport().loadList(query);
  }

  /**
   * Returns a list of groups for the course that a user participates in a specific group set.
   * May also be used to check if a user is enrolled in a group, regardless of course roles.
   * 
   * @param groupSetId
   *   The group set ID.
   * 
   * @param userId
   *   The user's id
   * 
   * @param courseId
   *   The course we want to find the user's groups/group sets for
   *     
   * @return
   *   A list of groups found for the user.
   */  
  public List<Group> loadEnrolledByGroupSetAndUserId(Id groupSetId, Id userId, Id courseId)
  {

    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), GROUPS_ALIAS);      
    query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gm", "groupId", "id", false);
    SimpleJoinQuery.Join cMJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "id", "gm", "courseMembershipId", false);
    cMJoin.getCriteria().add(cMJoin.getCriteria().equal("UserId", userId));

    CriterionBuilder criterionBuilder = query.getCriteria().createBuilder();
    Criterion courseIdCriterion = criterionBuilder.equal("courseId", courseId);
    // Only groups inside the given set match. The set row itself has no setId, so it is never
    // returned here.
    Criterion setIdCriterion = criterionBuilder.equal("setId", groupSetId);
    Criterion criterionAnd = criterionBuilder.and(courseIdCriterion, setIdCriterion);

    query.getCriteria().add(criterionAnd);
    OrderBy order = query.getOrderBy();
    order.add(order.ascending("title"));
    query.setSingleObject(true);
    
    return getDAOSupport().loadList(query);
  }

  /**
   * Update functional properties of a group
   * 
   * @param group
   */
  public void partialUpdate(Group group)
  {
    // The lite support is only used to update an existing row, so an unsaved group is rejected.
    if (!Id.isValidPkId(group.getId()))
    {
      throw new IllegalArgumentException("group set does not have a valid ID ");
    }
    getGroupLiteUpdateDAOSupport().persist(group);
  }

  /**
   * @return group lite update DAO support
   */
  public DAOSupport<Group> getGroupLiteUpdateDAOSupport()
  {
    // Built lazily once per instance. Since get() always returns a new DAO, this cache does not
    // carry over between get() calls.
    if (groupLiteUpdateDAOSupport != null)
    {
      return groupLiteUpdateDAOSupport;
    }

    // Create a persistence of a group without the description
    DbObjectMap map = (DbObjectMap) getDAOSupport().getMap().clone();
    map.removeMapping("description");
    groupLiteUpdateDAOSupport = new DAOSupport<Group>(map);

    return groupLiteUpdateDAOSupport;
  }

  /**
   * Synchronize each Group in a GroupSet with all of the shared attributes of the GroupSet.
   * 
   * @param setId
   */
  public void syncGroupsToGroupSet(Id setId)
  {
    // Existing tool rows of member groups are removed first, so the copy below leaves exactly the
    // set's tools on each group rather than adding to old ones.
    JdbcQueryHelper deleteAllToolsRelationship = new JdbcQueryHelper(
        "DELETE FROM group_application WHERE groups_pk1 in ( select pk1 from groups where set_pk1=? )");
    deleteAllToolsRelationship.setId(1, setId);
    deleteAllToolsRelationship.executeUpdate();

    DbType dbType = BbDatabase.getDefaultInstance().getType();
    final boolean autoIncrementPk1 = dbType.getProperties().usesAutoIncrementPrimaryKeys();
    // Derived from the database type: when the database fills pk1 itself, pk1 must be left out of
    // both the column list and the select list below, so the two conditional blocks must stay
    // paired.
    StringBuilder insertGroupAppSql = new StringBuilder("insert into group_application (");

    if (!autoIncrementPk1)
    {
      insertGroupAppSql.append(" pk1,");
    }
    // The select is built to line up column for column with the insert list: optional sequence
    // value, then application, then groups_pk1.
    insertGroupAppSql.append(" application, groups_pk1) (select");
    if (!autoIncrementPk1)
    {
      insertGroupAppSql.append(" ");
      insertGroupAppSql.append(dbType.getDML().sequenceNextVal("group_application"));
      insertGroupAppSql.append(",");
    }
    // Copies every tool row attached to the group set onto each group in the set. For a set with 3
    // tools and 4 groups, this inserts 12 rows.
    insertGroupAppSql.append(" ga.application, g.pk1 groups_pk1 from group_application ga, groups g");
    // Both placeholders take the set id: the first selects the member groups, the second selects
    // the set's own tool rows.
    insertGroupAppSql.append(" where g.set_pk1=? and ga.groups_pk1=?)");

    final JdbcQueryHelper duplicateToolsRelationship = new JdbcQueryHelper(
        insertGroupAppSql.toString());
    duplicateToolsRelationship.setId(1, setId);
    duplicateToolsRelationship.setId(2, setId);
    duplicateToolsRelationship.executeUpdate();

    // Runs after the tool rows are copied; the remaining shared attributes are synced by this
    // externally defined statement.
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
        "group/group_db_specific/group.sync");
    query.setValue("groupSetId", setId);
    getDAOSupport().execute(query);
  }

  /**
   * Sync Group and its GroupSet's availability
   * @param setId
   */
  public void syncGroupsToGroupSetAvailabiltiy(Id setId)
  {
    ExternalModificationQuery query = ExternalQueryFactory.getInstance().loadModify(
    "group/group_db_specific/group.availability.sync");
    query.setValue("groupSetId", setId);
    getDAOSupport().execute(query);
  }

  /**
   * Delete a group and all group membership for the group
   */
  @Override
  public void deleteById(Id id)
  {
    // Memberships are deleted before the group row, so no membership rows are left pointing at a
    // deleted group.
    GroupMembershipDAO.get().deleteByGroupId(id);

    //now delete it
    DbObjectMap map = getDAOSupport().getMap();
    DeleteProcedureQuery query = new DeleteProcedureQuery(map);

    query.addParameter("id", id);
    getDAOSupport().execute(query);
  }

  /**
   * Check if a user belongs to a specific group by user id
   * 
   * @param groupId
   * @param userId
   * @return true if user in the group.
   */
  public boolean belongsToGroup(Id groupId, Id userId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select gu.pk1 from group_users gu " +
        "          join course_users cu on cu.pk1 = gu.course_users_pk1 " +
        "           where gu.groups_pk1=? and cu.users_pk1=?");
    query.setId(1, groupId);
    query.setId(2, userId);

    try
    {
      query.executeQuery();
      if (query.next())
      {
        return true;
      }
    }
    finally
    {
      query.close();
    }
    return false;
  }
  
  /**
   * Check if a user belongs to a specific group by coursemembership id
   * 
   * @param groupId
   * @param courseUserId
   * @return true if user in the group.
   */
  public boolean belongsToCourseGroup(Id groupId, Id courseUserId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper(
        "select gu.pk1 from group_users gu " +
        "where gu.groups_pk1=? and gu.course_users_pk1=?");

    query.setId(1, groupId);
    query.setId(2, courseUserId);

    try
    {
      query.executeQuery();
      if (query.next())
      {
        return true;
      }
    }
    finally
    {
      query.close();
    }
    return false;
  }
  
  /**
   * Return the name of the group set based on the group set id
   * 
   * @param groupId  the group set id
   * 
   * @return set name
   */
  public String getSetName(Id groupId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select group_name from groups where pk1=? ");
    query.setId(1, groupId);

    try
    {
      query.executeQuery();
      // If no row has this pk1, next() returns false and the read below may fail. The caller must
      // pass an existing id.
      query.next();
      return query.getString(1);
    }
    finally
    {
      query.close();
    }
  }

  public boolean isGroupAssociatedWithUltraAssignmentAndHasAttempt(Id groupId)
  {
    // True only when the group has at least one attempt on content whose handler is an Ultra
    // assignment.
    String sql = "SELECT 1 FROM course_content_group ccg INNER JOIN course_contents cc ON cc.pk1 = ccg.course_contents_pk1 AND cc.cnthndlr_handle = ? INNER JOIN group_attempt ga ON ccg.pk1 = ga.course_content_group_pk1 WHERE ccg.groups_pk1 = ?";

    JdbcQueryHelper query = new JdbcQueryHelper(sql);
    query.setString(1, ContentHandlerInfo.UltraAssignment.getHandle());
    query.setId(2, groupId);

    try
    {
      query.executeQuery();
      return query.next();
    }
    finally
    {
      query.close();
    }
  }
  
  /**
   * Check if a group has attempt(s).
   * 
   * @param groupId The group ID.
   * @return true if the group has attempt(s), otherwise returns false.
   */
  public boolean hasGroupAttempts(Id groupId)
  {
    JdbcQueryHelper query = new JdbcQueryHelper("select count(1) from group_attempt where groups_pk1 = ?");
    query.setId(1, groupId);

    try
    {
      query.executeQuery();
      query.next();
      return query.getInt(1) > 0;
    }
    finally
    {
      query.close();
    }
  }

  @Override
  public boolean existsWithUuid(String uuid)
  {
    return getUiDao().existsWithUuid(uuid);
  }

  @Override
  public Group loadByUuid(String uuid) throws KeyNotFoundException
  {
    return getUiDao().loadByUuid(uuid);
  }

  private UniversallyIdentifiableDAO<Group> getUiDao()
  {
    // Created lazily on first use and reused for the uuid lookups in this instance.
    if (_uiDAO == null)
      _uiDAO = UniversallyIdentifiableDAOImpl.create("uuid", getDAOSupport());
    return _uiDAO;
  }

  private UniversallyIdentifiableDAO<Group> _uiDAO;

  public Map<Id, Integer> loadGroupCountForGroupSets(List<Id> groupSetIds) throws PersistenceException
  {
    // The group-set side selects only the id column (the filter keeps just "id"), so the result is
    // id in column 1 and the count in column 2, which is the layout queryRunAndProcessResult
    // reads.
    SimpleJoinQuery query = new SimpleJoinQuery(new FilteredDbObjectMap(GroupDbMap.MAP, false, "id"), GROUP_SETS_ALIAS);

    // The left outer join keeps sets with no groups, and their count is 0. The anonymous map makes
    // the joined side select only count(g.id).
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, new FilteredDbObjectMap(GroupDbMap.MAP, false, "id")
    {
      @Override
      public ArrayList<Mapping> getMappingList()
      {
        ArrayList<Mapping> mappings = new ArrayList<>();
        mappings.add(new CountMapping("g", GroupDbMap.MAP.getMapping("id")));
        return mappings;
      }
    }, "g", "setId", "id", true);

    Criteria mainQueryCriteria = query.getCriteria();
    // Group sets that are not in the given list are not counted. An id in the list that matches no
    // row is missing from the returned map, not mapped to 0.
    mainQueryCriteria.add(mainQueryCriteria.in("id", groupSetIds.toArray()));
    query.getGroupBy().add("id");
    return queryRunAndProcessResult(query);
  }

  public Map<Id, Integer> loadStudentCountForGroupSets(List<Id> groupSetIds) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(new FilteredDbObjectMap(GroupDbMap.MAP, false, "id"), GROUP_SETS_ALIAS);
    // The chain of left joins runs from set to groups, to memberships, to course users, to users.
    // Outer joins keep sets that have no students in the result with a count of 0.
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, GroupDbMap.MAP, "g", "setId", "id", false);
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, GroupMembershipDbMap.MAP, "gu", "groupId", "g", "id", false);

    joinCourseUserAndUserWithStudentCount(query);

    Criteria mainQueryCriteria = query.getCriteria();
    mainQueryCriteria.add(mainQueryCriteria.in("id", groupSetIds.toArray()));
    query.getGroupBy().add("id");
    return queryRunAndProcessResult(query);
  }

  public Map<Id, Integer> loadStudentCountForGroups(List<Id> groupIds) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(new FilteredDbObjectMap(GroupDbMap.MAP, false, "id"), GROUPS_ALIAS);
    query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, GroupMembershipDbMap.MAP, "gu", "groupId", "id", false);

    joinCourseUserAndUserWithStudentCount(query);

    Criteria mainQueryCriteria = query.getCriteria();
    mainQueryCriteria.add(mainQueryCriteria.in("id", groupIds.toArray()));
    query.getGroupBy().add("id");
    return queryRunAndProcessResult(query);
  }

  /**
   * Joins course memberships with the student role and available users, selecting the distinct user count.
   */
  private void joinCourseUserAndUserWithStudentCount(SimpleJoinQuery query)
  {
    // The role and row-status filters are in the join condition, not in the WHERE clause, so
    // non-student rows drop out of the join but the group row still stays.
    SimpleJoinQuery.Join joinedCourseMembership = query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, CourseMembershipDbMap.MAP, COURSE_USERS_ALIAS, "id", GROUP_USERS_ALIAS,
        "courseMembershipId", false);
    Criteria courseMembershipCriteria = joinedCourseMembership.getCriteria();
    courseMembershipCriteria.add(courseMembershipCriteria.equal("Role", "S"));
    courseMembershipCriteria.add(courseMembershipCriteria.equal("RowStatus", 0));

    SimpleJoinQuery.Join joinedUser = query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, new FilteredDbObjectMap(UserDbMap.MAP, false, "id")
    {
      @Override
      public ArrayList<Mapping> getMappingList()
      {
        ArrayList<Mapping> mappings = new ArrayList<>();
        Mapping userIdMapping = UserDbMap.MAP.getMapping("id");
        mappings.add(new CountMapping(USERS_ALIAS, userIdMapping)
        {
          @Override
          public String[] getColumns()
          {
            // count(distinct u.id) is used instead of a plain count, so a user in two groups of
            // the same set is counted once for that set.
            return new String[] { String.format(COUNT_DISTINCT_FORMAT, MappingUtils.getSelectColumnSql(USERS_ALIAS, userIdMapping.getColumns()[0], false)) };
          }
        });
        return mappings;
      }
    }, USERS_ALIAS, "id", COURSE_USERS_ALIAS, "UserId", true);
    Criteria userCriteria = joinedUser.getCriteria();
    // Only available users whose row status is 0 are counted.
    userCriteria.add(userCriteria.equal("IsAvailable", true));
    userCriteria.add(userCriteria.equal("RowStatus", 0));
  }

  /**
   * Runs the query and maps the group id in the first column to the count in the second.
   */
  private Map<Id, Integer> queryRunAndProcessResult(SimpleJoinQuery query) throws PersistenceException
  {
    Map<Id, Integer> rstmap = new HashMap<>();

    try
    {
      query.setResultHandler((selectQuery, result) -> {
        while (result.next())
        {
          // Column 1 holds the group or set id and column 2 holds the count. A repeated id would
          // overwrite the earlier entry, but grouping by id keeps ids unique.
          rstmap.put(Id.generateId(Group.DATA_TYPE, result.getString(1)), result.getInt(2));
        }
        // Rows are collected into rstmap as a side effect, so the list returned to the query is
        // not used.
        return Collections.emptyList();
      });
      query.run();
    }
    finally
    {
      if (query != null)
      {
        query.close();
      }
    }
    return rstmap;
  }
}
