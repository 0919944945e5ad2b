/*
 * Loads availability criteria, and counts or looks them up by rule, by content, by reviewed
 * content, and by the users or groups an ACL criteria names. Plain loads go through map-driven
 * select queries and return criteria without their predicates; the heavy variants then call
 * fillInTheRest, which fetches group, user and portal-role predicates for ACL criteria through
 * loaders obtained from _pm. Each count method builds a private SelectQuery subclass with
 * hand-written SQL, runs it with _pm.runDbQuery and reads the count back from the query object.
 * The ACL lookups share one rule-to-criteria join built by createACLRuleQueryByContentId, then
 * load the criteria of the requested type for the rules that join finds.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.content.avlrule.ACLCriteria;
import blackboard.data.content.avlrule.ACLGroupPredicate;
import blackboard.data.content.avlrule.ACLPortalRolePredicate;
import blackboard.data.content.avlrule.ACLUserPredicate;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.content.avlrule.ACLGroupPredicateDbLoader;
import blackboard.persist.content.avlrule.ACLPortalRolePredicateDbLoader;
import blackboard.persist.content.avlrule.ACLUserPredicateDbLoader;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnionQuery;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.OrderBy;
import blackboard.util.CollectionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Availability Criteria Db Loader Implementation.
 */
public class AvailabilityCriteriaDbLoaderImpl extends NewBaseDbLoader<AvailabilityCriteria>
  implements AvailabilityCriteriaDbLoader
{
  /**
   * Alias of the rule table in the ACL join queries; those queries join criteria as "c" and user
   * or group predicates as "u" or "g", and join conditions refer to these aliases by name.
   */
  private static final String AVAILABILITY_RULE_ALIAS = "r";

  @Override
  public AvailabilityCriteria loadById(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, (Connection)null);
  }

  @Override
  public AvailabilityCriteria loadById(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityCriteriaDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  /**
   * Loads the plain criteria first, then, only when bHeavy is true, attaches ACL predicates on the
   * same connection; a criteria that is not an ACLCriteria comes back unchanged either way.
   */
  @Override
  public AvailabilityCriteria loadById(Id id, boolean bHeavy, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    AvailabilityCriteria ac = loadById(id, con);

    if(bHeavy)
    {
      fillInTheRest(ac, con);
    }

    return ac;
  }

  @Override
  public List<AvailabilityCriteria> loadByRuleId(Id id)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByRuleId(id, (Connection)null);
  }

  /**
   * Returns all criteria of the rule sorted by id, so repeated loads list them in the same order.
   */
  @Override
  public List<AvailabilityCriteria> loadByRuleId(Id id, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityCriteriaDbMap.MAP);
    query.addWhere("RuleId", id);
    query.addOrderBy("id");
    return (List<AvailabilityCriteria>) super.loadList(query, con);
  }

  /**
   * Same list as the light overload; with bHeavy each ACL element is filled in place before the
   * list is returned.
   */
  @Override
  public List<AvailabilityCriteria> loadByRuleId(Id id, boolean bHeavy, Connection con)
    throws PersistenceException
  {
    List<AvailabilityCriteria> results = loadByRuleId(id, con);

    if(bHeavy)
    {
      fillInTheRest(results, con);
    }

    return results;
  }


  /**
   * A null or empty ruleTypes list drops the type filter, so every criteria of the rule counts.
   * The value is read from the query object after runDbQuery has processed its row.
   */
  @Override
  public int loadCountByRuleIdAndTypes(Id ruleId, List<AvailabilityCriteria.RuleType> ruleTypes, Connection con) throws PersistenceException {
    LoadCountByRuleIdAndTypesQuery q =  new LoadCountByRuleIdAndTypesQuery(ruleId, ruleTypes);
    _pm.runDbQuery(q, con);
    return q.getCount();
  }
  /* (non-Javadoc)
   * @see blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader#loadCountByReviewedContentId(blackboard.persist.Id)
   */
  @Override
  public int loadCountByReviewedContentId(Id id) throws KeyNotFoundException,
      PersistenceException {
    return loadCountByReviewedContentId(id, (Connection)null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader#loadCountByReviewedContentId(blackboard.persist.Id, java.sql.Connection)
   */
  @Override
  public int loadCountByReviewedContentId(Id id, Connection con)
      throws KeyNotFoundException, PersistenceException {
    LoadCountByReviewedContentIdQuery q = new LoadCountByReviewedContentIdQuery(id);
    _pm.runDbQuery(q, con);
    return q.getCount();
  }

  /* (non-Javadoc)
   * @see blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader#loadCountByContentIdAndType(blackboard.persist.Id, blackboard.data.content.avlrule.AvailabilityCriteria.RuleType)
   */
  @Override
  public int loadCountByContentIdAndType(Id id,
      AvailabilityCriteria.RuleType ruleType) throws KeyNotFoundException, PersistenceException {
    return loadCountByContentIdAndType(id, ruleType, (Connection)null);
  }

  /* (non-Javadoc)
   * @see blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader#loadCountByContentIdAndType(blackboard.persist.Id, blackboard.data.content.avlrule.AvailabilityCriteria.RuleType, java.sql.Connection)
   */
  @Override
  public int loadCountByContentIdAndType(Id id, AvailabilityCriteria.RuleType ruleType,
      Connection con) throws PersistenceException {
    // getCount is only meaningful after runDbQuery; until a row is processed it still holds -1.
    LoadCountByContentIdAndTypeQuery q = new LoadCountByContentIdAndTypeQuery(id, ruleType);
    _pm.runDbQuery(q, con);
    return q.getCount();
  }


  /**
   * Only ACLCriteria gets predicates; the three predicate loaders are looked up by name from _pm,
   * and each is queried by the criteria's id on the caller's connection, so all the loads share
   * it.
   */
  private void fillInTheRest(AvailabilityCriteria obj, Connection con)
    throws PersistenceException
  {
    if (obj instanceof ACLCriteria)
    {
      ACLCriteria aclCrit = (ACLCriteria) obj;
      ACLGroupPredicateDbLoader groupACLLoader = (ACLGroupPredicateDbLoader) _pm.getLoader("ACLGroupPredicateDbLoader");
      List<ACLGroupPredicate> groupList = groupACLLoader.loadByCriteriaId(aclCrit.getId(), con);
      aclCrit.setGroupPredicates(groupList);

      ACLUserPredicateDbLoader userACLLoader = (ACLUserPredicateDbLoader) _pm.getLoader("ACLUserPredicateDbLoader");
      List<ACLUserPredicate> userList = userACLLoader.loadByCriteriaId(aclCrit.getId(), con);
      aclCrit.setUserPredicates(userList);

      ACLPortalRolePredicateDbLoader portalRoleACLLoader = 
        (ACLPortalRolePredicateDbLoader) _pm.getLoader("ACLPortalRolePredicateDbLoader");
      List<ACLPortalRolePredicate> portalRoleList = portalRoleACLLoader.loadByCriteriaId(aclCrit.getId(), con);
      aclCrit.setPortalRolePredicates(portalRoleList);
    }
  }


  /**
   * Fills each element in place; an empty list does nothing, and a non-ACL element is left
   * unchanged.
   */
  private void fillInTheRest(List<AvailabilityCriteria> rules, Connection con)
    throws PersistenceException
  {
    Iterator<AvailabilityCriteria> itr = rules.iterator();

    while(itr.hasNext())
    {
      AvailabilityCriteria ac = itr.next();
      fillInTheRest(ac, con);
    }
  }


  /**
   * Counts CONTENT_REVIEWED criteria whose reviewed content is the given id; the id is bound as
   * the statement's only parameter.
   */
  private static class LoadCountByReviewedContentIdQuery extends SelectQuery {

    private LoadCountByReviewedContentIdQuery(Id contentId)
    {
        _contentId = contentId;
        // -1 marks "no row processed yet"; processRow overwrites it with the count column.
        _count = -1;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
     */
    protected Statement prepareStatement(Connection con)
            throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(pk1) crit_count ");
        sql.append("from avl_crit  ");
        sql.append("where reviewed_content_pk1=? and crit_type='CONTENT_REVIEWED'");

        PreparedStatement stmt = con.prepareStatement(sql.toString());
        Bb5Util.setId(stmt, 1, _contentId);
        return stmt;
    }
    /* (non-Javadoc)
     * @see blackboard.persist.impl.SelectQuery#processRow(java.sql.ResultSet)
     */
    protected void processRow(ResultSet rst) throws SQLException {
        // The count is both kept in _count for getCount and passed to addResult as the query's
        // result.
        _count = DbUtil.getInteger(rst, "crit_count");
        addResult(_count);
    }

    protected int getCount()
    {
        return _count;
    }

    Id _contentId;
    int _count;
  }

  /**
   * Counts criteria of one type across the 'U' rules attached to one content item, joining each
   * criteria to its rule through avl_rule_pk1.
   */
  private static class LoadCountByContentIdAndTypeQuery extends SelectQuery {

    private LoadCountByContentIdAndTypeQuery(Id contentId, AvailabilityCriteria.RuleType ruleType)
    {
        _contentId = contentId;
        _ruleType = ruleType;
        _count = -1;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
     */
    protected Statement prepareStatement(Connection con)
            throws SQLException {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(ac.pk1) crit_count ");
        sql.append("from avl_crit ac, avl_rule ar  ");
        sql.append("where ac.avl_rule_pk1 = ar.pk1 and ar.course_contents_pk1=? and ac.crit_type=? and ar.rule_type='U' ");
        PreparedStatement stmt = con.prepareStatement(sql.toString());
        Bb5Util.setId(stmt, 1, _contentId);
        // Parameter 2 takes the stored string for the enum, produced by the same mapping the
        // criteria map uses, so it compares against crit_type as written.
        DbUtil.setString(stmt, 2, AvailabilityCriteriaDbMap.RULE_TYPE_MAPPING.enumToString(_ruleType));
        return stmt;
    }
    /* (non-Javadoc)
     * @see blackboard.persist.impl.SelectQuery#processRow(java.sql.ResultSet)
     */
    protected void processRow(ResultSet rst) throws SQLException {
        _count = DbUtil.getInteger(rst, "crit_count");
        addResult(_count);
    }

    protected int getCount()
    {
        return _count;
    }

    Id _contentId;
    int _count;
    AvailabilityCriteria.RuleType _ruleType;
  }

  /**
   * Counts criteria on a single 'U' rule, optionally restricted to a set of criteria types given
   * as an IN list.
   */
  private static class LoadCountByRuleIdAndTypesQuery extends SelectQuery {

    private LoadCountByRuleIdAndTypesQuery(Id ruleId, List<AvailabilityCriteria.RuleType> ruleTypes)
    {
      _ruleId = ruleId;
      _ruleTypes = ruleTypes;
      _count = -1;
    }

    /* (non-Javadoc)
     * @see blackboard.persist.impl.SelectQuery#prepareStatement(java.sql.Connection)
     */
    protected Statement prepareStatement(Connection con)
         throws SQLException {

      StringBuilder sql = new StringBuilder();
      sql.append(" select count(ac.pk1) crit_count ");
      sql.append(" from avl_crit ac, avl_rule ar  ");
      sql.append(" where ac.avl_rule_pk1 = ar.pk1 and ar.pk1=? ");
      // One placeholder is emitted per type; for three types the clause reads "in ( ? , ? , ? )",
      // and those placeholders become parameters 2, 3 and 4, after the rule id at 1.
      if(CollectionUtils.notEmpty(_ruleTypes)) {
        sql.append(" and ac.crit_type in ( ");
        for(int i  = 0; i < _ruleTypes.size(); i++) {
          if(i == 0) {
            sql.append(" ? ");
          } else {
            sql.append(" , ? ");
          }
        }
        sql.append(" ) ");
      }
      sql.append(" and ar.rule_type='U' ");
      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, _ruleId);
      // For an empty list this loop runs zero times, matching the clause left out above, so the
      // placeholders and the bound values always agree in number.
      if(_ruleTypes != null) {
        for(int i = 0; i < _ruleTypes.size(); i++) {
          DbUtil.setString(stmt, i + 2, AvailabilityCriteriaDbMap.RULE_TYPE_MAPPING.enumToString(_ruleTypes.get(i)));
        }
      }
      return stmt;
    }
    /* (non-Javadoc)
     * @see blackboard.persist.impl.SelectQuery#processRow(java.sql.ResultSet)
     */
    protected void processRow(ResultSet rst) throws SQLException {
        _count = DbUtil.getInteger(rst, "crit_count");
        addResult(_count);
    }

    protected int getCount()
    {
        return _count;
    }

    Id _ruleId;
    int _count;
    List<AvailabilityCriteria.RuleType> _ruleTypes;
  }

  /**
   * Returns rules of one content item in one course, each with its criteria attached; ruleId and
   * criteriaId are optional narrowing filters, and contentId and courseId are always applied.
   */
  @Override
  public List<AvailabilityRule> loadRuleData(final Id courseId,
      final Id contentId, final Id ruleId, final Id criteriaId)
      throws PersistenceException {
    final String criteriaAlias = "ac";
    final String ruleAlias = "ar";
    final String contentAlias = "cc";

    //The joined rows repeat each rule once per criteria; these collapse them into one rule object
    final DbUnmarshaller ruleUnmarshaller = new DbBbObjectMapUnmarshaller(AvailabilityRuleDbMap.MAP, ruleAlias);
    final DbUnmarshaller critUnmarshaller = new DbBbObjectMapUnmarshaller(AvailabilityCriteriaDbMap.MAP, criteriaAlias);

    // Holds only the rule currently being assembled; it is replaced whenever a row carries a
    // different rule id.
    final List<AvailabilityRule> temp = new ArrayList<AvailabilityRule>(1);

    //Returns a rule only on its first row and attaches each row's criteria to the current rule
    DbUnmarshaller marshaller = new DbUnmarshaller()
    {
      ResultSet rs;
      Container cont;

      public void init(Container container, ResultSet rst)
      {
        rs = rst;
        cont = container;
        ruleUnmarshaller.init(cont, rs);
        critUnmarshaller.init(cont, rs);
      }
      public AvailabilityRule unmarshall()
        throws SQLException, PersistenceException
      {
        boolean ret = false;
        Id id = DbUtil.getId(rs, MappingUtils.buildColumnAlias(ruleAlias, "pk1"), AvailabilityRule.DATA_TYPE);
        // A row starts a new rule when nothing is held yet or its rule id differs from the held
        // rule; for rows R1,R1,R2 the rule is unmarshalled on rows 1 and 3.
        if(temp.isEmpty() || !temp.get(0).getId().equals(id))
        {
          temp.clear();
          temp.add((AvailabilityRule)ruleUnmarshaller.unmarshall());
          ret = true;
        }

        Id critId = DbUtil.getId(rs, MappingUtils.buildColumnAlias(criteriaAlias, "pk1"),
                                  AvailabilityCriteria.DATA_TYPE);

        // Through the left outer join a rule without criteria yields a null criteria id, so no
        // criteria is unmarshalled and its list is not created here.
        if(critId != null)
        {
          AvailabilityCriteria crit = (AvailabilityCriteria)critUnmarshaller.unmarshall();
          if(temp.get(0).getAvailabilityCriteria() == null)
          {
            temp.get(0).setAvailabilityCriteria(new LinkedList<AvailabilityCriteria>());
          }
          temp.get(0).getAvailabilityCriteria().add(crit);
        }

        // A repeat row returns null, but its criteria is still appended to the rule object
        // returned earlier, so that object grows after it is handed back.
        return (ret) ? temp.get(0) : null;
      }
    };

    //build the query
    SimpleJoinQuery query = new SimpleJoinQuery(AvailabilityRuleDbMap.MAP, ruleAlias)
    {
      protected DbUnmarshaller createUnmarshaller()
      {
        return marshaller;
      }
    };

    // Left outer, so a rule with no criteria still produces a row and is returned.
    SimpleJoinQuery.Join critJoin = query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, AvailabilityCriteriaDbMap.MAP,
                      criteriaAlias, "RuleId", "id", true);

    // Inner join to content restricts results to rules whose content matches both the content id
    // and the course id filters below.
    SimpleJoinQuery.Join contentJoin = query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP,
            contentAlias, "id", "ContentId", false);

    Criteria ruleCriteria = query.getCriteria();
    Criteria critCriteria = critJoin.getCriteria();
    Criteria contentCriteria = contentJoin.getCriteria();

    if(criteriaId != null)
    {
      critCriteria.add(critCriteria.equal("id", criteriaId));
    }

    if(ruleId != null)
    {
      ruleCriteria.add(ruleCriteria.equal("id", ruleId));
    }

    contentCriteria.add(contentCriteria.equal("id", contentId));
    contentCriteria.add(contentCriteria.equal("CourseId", courseId));

    OrderBy order = query.getOrderBy();
    // Sorting by id keeps all rows of one rule adjacent, which the unmarshaller's comparison with
    // only the previous rule depends on.
    query.getOrderBy().add(order.ascending("id"));

    query.run();

    return query.getResults();
  }

  /**
   * Maps each user or group id to a criteria of the given type on an ACL rule of the content that
   * names that user or group. User and group ids share the key space of the one result map.
   */
  @Override
  public Map<Id, AvailabilityCriteria> loadByContentIdAndTypeAndUserIdsOrGroupIds(Id contentId,
          AvailabilityCriteria.RuleType type, List<Id> userIds, List<Id> groupIds) {
    SimpleJoinQuery userQuery = createACLRuleQueryByContentIdAndUserIds(contentId, userIds);
    SimpleJoinQuery groupQuery = createACLRuleQueryByContentIdAndGroupIds(contentId, groupIds);
    SelectQuery query;

    // Only groups given picks the group query, only users picks the user query; any other case,
    // including both lists empty, uses a union of the two.
    if ((userIds == null || userIds.isEmpty()) && groupIds != null && !groupIds.isEmpty()) {
      query = groupQuery;
    } else if (userIds != null && !userIds.isEmpty() && (groupIds == null || groupIds.isEmpty())) {
      query = userQuery;
    } else {
      // When both lists are empty neither branch query has an id filter, so the union returns
      // every user and group named by the content's non-negated ACL criteria.
      query = new UnionQuery(userQuery, groupQuery);
    }

    try {
      query.run();
      List<Map.Entry<Id, Id>> rulesAndUserGroup = query.getResults();
      // Keyed by rule id; a rule id that appears on several rows keeps the user or group id of
      // each row.
      Map<Id, List<Id>> ruleIdToUserGroupIdsMap = rulesAndUserGroup.stream().collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(Map.Entry::getValue, Collectors.toList())));
      // A rule id appears once per matching row, so this list can repeat ids; they only feed an IN
      // filter.
      List<Id> ruleIds = rulesAndUserGroup.stream().map(Map.Entry::getKey).collect(Collectors.toList());
      Map<Id, AvailabilityCriteria> userGroupIdToAvlCritMap = new HashMap<>();
      if (ruleIds.isEmpty()) {
        return userGroupIdToAvlCritMap;
      }
      // For rows (R1,U1), (R1,U2), (R2,G1), a criteria of rule R1 is stored under U1 and U2; if
      // several loaded criteria share a key, the last one put wins.
      List<AvailabilityCriteria> crits = loadByRuleIdsAndType(ruleIds, type);
      crits.forEach(item -> {
        for (Id userGorupId : ruleIdToUserGroupIdsMap.get(item.getRuleId())) {
          userGroupIdToAvlCritMap.put(userGorupId, item);
        }
      });
      return userGroupIdToAvlCritMap;
    } catch (PersistenceException e) {
      // The checked exception is logged and rethrown unchecked, since the method declares no
      // checked exceptions.
      LogServiceFactory.getInstance().logError("Error occurred while loading availability criteria", e);
      throw new PersistenceRuntimeException(e);
    }
  }

  /**
   * Finds the content's ACL rule whose non-negated ACL criteria names the user, then returns the
   * first criteria of the requested type on that rule, which need not be the ACL criteria itself.
   */
  @Override
  public AvailabilityCriteria loadByContentIdAndTypeAndUserId(Id contentId, AvailabilityCriteria.RuleType type, Id userId) {
    SimpleJoinQuery q = createACLRuleQueryByContentId(contentId, null);

    q.setSingleObject(true);

    // Joins user predicates to the ACL criteria alias "c"; the user filter is added to the rule
    // query's criteria.
    SimpleJoinQuery.Join userJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, ACLUserPredicateDbMap.MAP,
            "u", "CriteriaId", "c", "id", false);
    Criteria userCriteria = userJoin.getCriteria();
    Criteria query = q.getCriteria();
    query.add(userCriteria.equal("UserId", userId));

    try {
      q.run();
      AvailabilityRule rule = (AvailabilityRule)q.getResult();
      if (rule == null) {
        return null;
      }

      // The rule may hold several criteria of this type; only the first in the returned list is
      // used.
      List<AvailabilityCriteria> crits = loadByRuleIdsAndType(Arrays.asList(rule.getId()), type);

      return crits.isEmpty() ? null : crits.get(0);
    } catch (PersistenceException e) {
      // A PersistenceException is treated like no match and yields null.
      return null;
    }
  }

  /**
   * Same flow as the user variant, with group predicates joined as "g" and filtered on GroupId.
   */
  @Override
  public AvailabilityCriteria loadByContentIdAndTypeAndGroupId(Id contentId, AvailabilityCriteria.RuleType type, Id groupId) {
    SimpleJoinQuery q = createACLRuleQueryByContentId(contentId, null);

    q.setSingleObject(true);

    SimpleJoinQuery.Join groupJoin = q.addJoin(SimpleJoinQuery.JoinType.Inner, ACLGroupPredicateDbMap.MAP,
            "g", "CriteriaId", "c", "id", false);
    Criteria groupCriteria = groupJoin.getCriteria();
    Criteria query = q.getCriteria();
    query.add(groupCriteria.equal("GroupId", groupId));

    try {
      q.run();
      AvailabilityRule rule = (AvailabilityRule)q.getResult();

      if (rule == null) {
        return null;
      }

      List<AvailabilityCriteria> crits = loadByRuleIdsAndType(Arrays.asList(rule.getId()), type);

      return crits.isEmpty() ? null : crits.get(0);
    } catch (PersistenceException e) {
      return null;
    }
  }

  /**
   * Loads criteria of one type whose rule is any of the given ids; duplicate ids in the list do
   * not multiply results.
   */
  private List<AvailabilityCriteria> loadByRuleIdsAndType(List<Id> ruleIds, AvailabilityCriteria.RuleType type) throws PersistenceException {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityCriteriaDbMap.MAP);

    Criteria crit = query.getCriteria();

    crit.add(crit.in("RuleId", ruleIds.toArray()));
    crit.add(crit.equal("RuleType", type));

    query.run();

    return query.getResults();
  }

  /**
   * Builds the ACL rule query whose rows become entries of rule id to user id; the transformer
   * reads the rule at index 0 and the user predicate at index 1 of each row's objects.
   */
  private SimpleJoinQuery createACLRuleQueryByContentIdAndUserIds(Id contentId, List<Id> userIds) {
    final SimpleJoinQuery userQuery = createACLRuleQueryByContentId(contentId,
            objects -> new Map.Entry<Id, Id>() {
              @Override
              public Id getKey() {
                return ((AvailabilityRule) objects.get(0)).getId();
              }

              @Override
              public Id getValue() {
                return ((ACLUserPredicate) objects.get(1)).getUserId();
              }

              // Entries are read-only views of the row; setValue ignores its argument and returns
              // null.
              @Override
              public Id setValue(Id value) {
                return null;
              }
            });
    SimpleJoinQuery.Join userJoin = userQuery.addJoin(SimpleJoinQuery.JoinType.Inner, ACLUserPredicateDbMap.MAP,
            "u", "CriteriaId", "c", "id", true);

    // With a null or empty list no user filter is added, so every user predicate on the matching
    // criteria is returned.
    if (userIds != null && !userIds.isEmpty()) {
      Criteria userCriteria = userJoin.getCriteria();
      Criteria query = userQuery.getCriteria();
      query.add(userCriteria.in("UserId", userIds.toArray()));
    }

    return userQuery;
  }

  /**
   * Group counterpart of the user query: rows become rule id to group id entries, and a null or
   * empty list leaves the group filter off.
   */
  private SimpleJoinQuery createACLRuleQueryByContentIdAndGroupIds(Id contentId, List<Id> groupIds) {
    final SimpleJoinQuery groupQuery = createACLRuleQueryByContentId(contentId,
            objects -> new Map.Entry<Id, Id>() {
              @Override
              public Id getKey() {
                return ((AvailabilityRule) objects.get(0)).getId();
              }

              @Override
              public Id getValue() {
                return ((ACLGroupPredicate) objects.get(1)).getGroupId();
              }

              @Override
              public Id setValue(Id value) {
                return null;
              }
            });
    SimpleJoinQuery.Join groupJoin = groupQuery.addJoin(SimpleJoinQuery.JoinType.Inner, ACLGroupPredicateDbMap.MAP,
            "g", "CriteriaId", "c", "id", true);

    if (groupIds != null && !groupIds.isEmpty()) {
      Criteria groupCriteria = groupJoin.getCriteria();
      Criteria query = groupQuery.getCriteria();
      query.add(groupCriteria.in("GroupId", groupIds.toArray()));
    }

    return groupQuery;
  }

  /**
   * Base query over rules of the content joined to their ACL criteria; callers add a predicate
   * join and optionally a row transformer.
   */
  private SimpleJoinQuery createACLRuleQueryByContentId(Id contentId, final Function<List<Object>, Object> rowTransformer) {
    SimpleJoinQuery q = new SimpleJoinQuery(AvailabilityRuleDbMap.MAP, AVAILABILITY_RULE_ALIAS) {
      @Override
      protected Object transformRow(List<Object> objects) {
        // A null transformer keeps the default row conversion, which the single-user and
        // single-group lookups rely on to get the rule back as the result.
        if (rowTransformer == null) {
          return super.transformRow(objects);
        } else {
          return rowTransformer.apply(objects);
        }
      }
    };

    Criteria ruleCrit = q.getCriteria();
    SimpleJoinQuery.Join j = q.addJoin(SimpleJoinQuery.JoinType.Inner, AvailabilityCriteriaDbMap.MAP,
            "c", "RuleId", "id", false);
    Criteria critCrit = j.getCriteria();
    // All three filters go on the rule query, so only rules of this content that have a
    // non-negated ACL criteria survive the inner join.
    ruleCrit
      .add(ruleCrit.equal("ContentId", contentId))
      .add(critCrit.equal("RuleType", AvailabilityCriteria.RuleType.ACL))
      .add(critCrit.equal("Negate", false));

    return q;
  }
}
