/*
 * Loads availability rules for content items from the rule table described by
 * AvailabilityRuleDbMap, optionally with their criteria attached. Most entry points come as
 * overloads: the shorter forms pass a null connection and default flags, and the longest form
 * builds a query and hands it to the base loadObject or loadList. When bHeavy is set, criteria are
 * attached in one of two ways. Usually fillInTheRest runs one extra criteria load per rule; the
 * id-array variant instead uses a single left outer join whose rows are regrouped into rules.
 * Primary-rule lookups share createContentACLQuery and then join it to user or group predicate
 * tables.
 */
package blackboard.persist.content.avlrule.impl;

import blackboard.data.BbObject;
import blackboard.data.content.Content;
import blackboard.data.content.avlrule.AvailabilityCriteria;
import blackboard.data.content.avlrule.AvailabilityRule;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Container;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.avlrule.AvailabilityCriteriaDbLoader;
import blackboard.persist.content.avlrule.AvailabilityRuleDbLoader;
import blackboard.persist.content.impl.ContentDbMap;
import blackboard.persist.course.impl.GroupDbMap;
import blackboard.persist.course.impl.GroupMembershipDbMap;
import blackboard.persist.impl.Bb5Util;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.QueryLoader;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UnionQuery;
import blackboard.persist.impl.UnmarshallSelectQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMapDelegate;
import blackboard.persist.impl.mapping.MappingUtils;
import blackboard.platform.query.Criteria;
import blackboard.platform.query.CriterionBuilder;
import blackboard.platform.query.OrderBy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

public class AvailabilityRuleDbLoaderImpl extends NewBaseDbLoader<AvailabilityRule> implements AvailabilityRuleDbLoader
{
  @Override
  public AvailabilityRule loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public AvailabilityRule loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMap.MAP);
    query.addWhere("id", id);
    return super.loadObject(query, con);
  }

  @Override
  public AvailabilityRule loadById(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Criteria are fetched in a second call on the same connection after the rule itself is
    // loaded.
    AvailabilityRule result = loadById(id, con);
    if (bHeavy)
      fillInTheRest(result, con);
    return result;
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id id) throws KeyNotFoundException, PersistenceException
  {
    // Goes through the four-argument form with includeSystemTypes false, which filters RuleType
    // equal to USER, while the two-argument form below filters RuleType not equal to PRIMARY; the
    // two overloads therefore apply different filters.
    return loadByContentId(id, false, false, null);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMap.MAP);
    Criteria c = query.getCriteria();
    c.add(c.equal("ContentId", id)).add(c.notEqual("RuleType", AvailabilityRule.Type.PRIMARY));
    query.addOrderBy("id");
    return super.loadList(query, con);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException
  {
    List<AvailabilityRule> results = loadByContentId(id, con);
    if (bHeavy)
      fillInTheRest(results, con);
    return results;
  }

  @Override
  public List<AvailabilityRule> loadByCourseId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadByCourseId(id, null);
  }

  @Override
  public List<AvailabilityRule> loadByCourseId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    // Uses handwritten SQL that returns every rule type for the course's content, with no
    // ordering.
    LoadByCourseIdQuery query = new LoadByCourseIdQuery(id);
    return super.loadList(query, con);
  }

  @Override
  public List<AvailabilityRule> loadByCourseId(Id id, boolean bHeavy, Connection con) throws KeyNotFoundException, PersistenceException
  {
    List<AvailabilityRule> results = loadByCourseId(id, con);
    if (bHeavy)
      fillInTheRest(results, con);
    return results;
  }

  @Override
  public List<Id> loadContentIdsWithRulesByParentId(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadContentIdsWithRulesByParentId(id, null);
  }

  @Override
  public List<Id> loadContentIdsWithRulesByParentId(Id id, Connection con) throws KeyNotFoundException, PersistenceException
  {
    LookupContentIdWithRulesByFolderIdQuery query = new LookupContentIdWithRulesByFolderIdQuery(id);

    // Returns content ids rather than rules; each row is turned into an id by the query's
    // processRow.
    return new QueryLoader<>()
      .loadList(this, query, con);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id[] ids, final boolean bHeavy) throws PersistenceException
  {
    // An empty array returns at once, so no query with an empty IN list is built.
    if (ids.length == 0) {
      return Collections.emptyList();
    }

    // With the criteria join, one rule spans several rows, and transformRow folds them back
    // together. That relies on the ascending id order set below, which keeps all rows of one rule
    // consecutive. Example: rule 7 with criteria A and B gives rows (7,A) and (7,B). The first row
    // returns rule 7 and adds A; the second returns null and adds B to the same rule.
    SimpleJoinQuery query = new SimpleJoinQuery(AvailabilityRuleDbMap.MAP, "r")
    {
      // Holds the rule of the previous row across calls, so this query object carries state for
      // the whole result set.
      private AvailabilityRule rule;

      @Override
      protected Object transformRow(List<Object> objects)
      {
        Object ret = null;

        AvailabilityRule nextRule = (AvailabilityRule)objects.get(0);

        if ((this.rule == null) || (!this.rule.getId().equals(nextRule.getId()))) {
          this.rule = nextRule;

          ret = this.rule;
        }

        // Only in heavy mode does the join exist, so objects.get(1) is read only here.
        if (bHeavy)
        {
          // The list is created once and stored on the rule, so later rows of the same rule append
          // to it; a rule that already has a list keeps it.
          List<AvailabilityCriteria> criterias = (List)Optional.ofNullable(this.rule.getAvailabilityCriteria()).orElseGet(() -> {
            List<AvailabilityCriteria> list = new LinkedList<>();
            this.rule.setAvailabilityCriteria(list);
            return list;
          });

          AvailabilityCriteria criteria = (AvailabilityCriteria)objects.get(1);

          // The wrapping unmarshaller returns null for a rule with no criteria, so such a rule
          // ends with an empty list rather than a list holding null.
          if (criteria != null)
            criterias.add(criteria);
        }
        return ret;
      }
    };
    if (bHeavy)
    {
      // A left outer join on crit.RuleId = r.id keeps rules that have no criteria in the result.
      query.addJoin(SimpleJoinQuery.JoinType.LeftOuter, new DbObjectMapDelegate(AvailabilityCriteriaDbMap.MAP)
      {
        @Override
        public DbUnmarshaller getUnmarshaller(String tableAlias)
        {
          DbUnmarshaller criteriaUnmarshaller = super.getUnmarshaller(tableAlias);

          return new DbUnmarshaller()
          {
            private ResultSet resultSet;

            @Override
            public void init(Container container, ResultSet rst)
            {
              // Forwards to the wrapped criteria unmarshaller and keeps the result set for the
              // null check; init must precede unmarshall, or resultSet is still null.
              criteriaUnmarshaller.init(container, rst);
              this.resultSet = rst;
            }

            @Override
            public Object unmarshall() throws SQLException, PersistenceException
            {
              // A rule without criteria yields a null key from the outer join
              this.resultSet.getObject(MappingUtils.buildColumnAlias(tableAlias, "pk1"));

              // wasNull refers to the getObject call just above; its value is discarded and only
              // the null check matters.
              if (this.resultSet.wasNull()) {
                return null;
              }

              return criteriaUnmarshaller.unmarshall();
            }
          };
        } }
      , "crit", "RuleId", "id", true);
    }

    Criteria c = query.getCriteria();
    CriterionBuilder cb = c.createBuilder();

    c.add(cb.in("ContentId", (Object[])ids));

    OrderBy or = query.getOrderBy();
    or.add(or.ascending("id"));

    // No connection parameter exists on this overload, so null is always passed.
    return super.loadList(query, null);
  }

  /**
   * Builds a select on the given map restricted to the named property being in ids.
   */
  private SimpleSelectQuery createGetCriteriaItemQuery(DbObjectMap map, String name, Id[] ids)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(map);
    Criteria c = query.getCriteria();
    CriterionBuilder cb = c.createBuilder();
    c.add(cb.in(name, (Object[])ids));
    return query;
  }

  @Override
  public List<BbObject> getAllACLCriteriaItems(Id... ids) throws PersistenceException
  {
    // An empty argument list returns at once instead of building three IN queries with no values.
    if (ids.length == 0) {
      return Collections.emptyList();
    }
    SimpleSelectQuery portalRolePredicateQuery = createGetCriteriaItemQuery(ACLPortalRolePredicateDbMap.MAP, "CriteriaId", ids);
    SimpleSelectQuery userPredicateQuery = createGetCriteriaItemQuery(ACLUserPredicateDbMap.MAP, "CriteriaId", ids);
    SimpleSelectQuery groupPredicate = createGetCriteriaItemQuery(ACLGroupPredicateDbMap.MAP, "CriteriaId", ids);

    // The union mixes three predicate kinds, portal role, user and group, so the returned
    // BbObjects are of different classes; run must be called before getResults.
    UnionQuery uq = new UnionQuery(portalRolePredicateQuery, userPredicateQuery, groupPredicate);
    uq.run();

    return uq.getResults();
  }

  private static class LookupContentIdWithRulesByFolderIdQuery extends SelectQuery
  {
    Id _parentId = null;

    public LookupContentIdWithRulesByFolderIdQuery(Id parentId)
    {
      this._parentId = parentId;
    }

    @Override
    protected void processRow(ResultSet rst) throws SQLException
    {
      // Column 1 is cc.pk1 from the SQL below, read as a Content id.
      addResult(Bb5Util.unmarshallId(rst, 1, Content.DATA_TYPE, this._container));
    }

    @Override
    protected Statement prepareStatement(Connection con)
      throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      // DISTINCT is needed because one content item can have several matching avl_rule rows and
      // should appear once.
      sql.append("SELECT distinct cc.pk1");
      sql.append(" FROM course_contents cc, avl_rule ar ");
      sql.append(" WHERE cc.pk1 = ar.course_contents_pk1 ");
      sql.append("       AND cc.parent_pk1=? and ar.rule_type='U'");

      this._parentId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, this._parentId);

      return stmt;
    }
  }

  private void fillInTheRest(AvailabilityRule rule, Connection con) throws PersistenceException
  {
    // The criteria loader is looked up on every call, and each rule costs one query. For example,
    // a heavy load of 5 rules makes 1 query for the rules plus 5 for criteria.
    AvailabilityCriteriaDbLoader critLoader = (AvailabilityCriteriaDbLoader)this._pm.getLoader("AvailabilityCriteriaDbLoader");

    List<AvailabilityCriteria> critList = critLoader.loadByRuleId(rule.getId(), true, con);

    rule.setAvailabilityCriteria(critList);
  }

  /**
   * Rules are filled in list order; if one load throws, the exception propagates and earlier rules
   * keep their criteria while later ones have none.
   */
  private void fillInTheRest(List<AvailabilityRule> rules, Connection con) throws PersistenceException {
    Iterator<AvailabilityRule> itr = rules.iterator();
    while (itr.hasNext()) {
      AvailabilityRule ar = itr.next();
      fillInTheRest(ar, con);
    }
  }

  /**
   * Joins the content table to the rule table on the content key and filters content by course.
   */
  private static class LoadByCourseIdQuery extends UnmarshallSelectQuery
  {
    static final String TABLE_ALIAS = "ar";
    Id _courseId = Id.UNSET_ID;

    LoadByCourseIdQuery(Id courseId)
    {
      this._courseId = courseId;
    }

    @Override
    protected DbUnmarshaller createUnmarshaller()
    {
      // The alias "ar" must match the alias used in the select column list below, or the
      // unmarshaller cannot find its columns.
      return new DbBbObjectMapUnmarshaller(AvailabilityRuleDbMap.MAP, "ar");
    }

    @Override
    protected Statement prepareStatement(Connection con) throws KeyNotFoundException, SQLException
    {
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT " + AvailabilityRuleDbMap.MAP.getSelectColumnListSql("ar"));
      sql.append(" FROM ");
      sql.append(AvailabilityRuleDbMap.MAP.getTableName() + " " + "ar" + ", ");
      sql.append(ContentDbMap.MAP.getTableName() + " " + "cc");
      sql.append(" WHERE cc.crsmain_pk1 = ?");
      sql.append(" AND cc.pk1 = ar.course_contents_pk1");

      this._courseId.assertIsSet();

      PreparedStatement stmt = con.prepareStatement(sql.toString());
      Bb5Util.setId(stmt, 1, this._courseId);

      return stmt;
    }
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id id, boolean includeSystemTypes, boolean bHeavy)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByContentId(id, includeSystemTypes, bHeavy, null);
  }

  @Override
  public List<AvailabilityRule> loadByContentId(Id id, boolean includeSystemTypes, boolean bHeavy, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMap.MAP);
    query.addWhere("ContentId", id);
    query.addOrderBy("id");
    // With includeSystemTypes true, no type filter is added and all rule types for the content are
    // returned.
    if (!includeSystemTypes)
      query.addWhere("RuleType", AvailabilityRule.Type.USER);
    List<AvailabilityRule> results = super.loadList(query, con);
    if (bHeavy)
      fillInTheRest(results, con);
    return results;
  }

  @Override
  public List<AvailabilityRule> loadByContentIdAndType(Id id, AvailabilityRule.Type type, boolean bHeavy)
    throws KeyNotFoundException, PersistenceException
  {
    return loadByContentIdAndType(id, type, bHeavy, null);
  }

  @Override
  public List<AvailabilityRule> loadByContentIdAndType(Id id, AvailabilityRule.Type type, boolean bHeavy, Connection con)
    throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(AvailabilityRuleDbMap.MAP);
    query.addWhere("ContentId", id);
    query.addOrderBy("id");
    // A null type adds no type filter, so every rule of the content item is returned.
    if (null != type) {
      query.addWhere("RuleType", type);
    }
    List<AvailabilityRule> results = super.loadList(query, con);
    if (bHeavy) {
      fillInTheRest(results, con);
    }
    return results;
  }

  @Override
  public AvailabilityRule loadPrimaryRuleByMembership(Id contentId, boolean isGroupContent, boolean bHeavy, CourseMembership ms, Connection con)
    throws PersistenceException
  {
    SimpleJoinQuery query = createContentACLQuery(contentId);
    // For group content the chain is criteria c, group predicate g on g.CriteriaId = c.id, group
    // gp on gp.id = g.GroupId, then membership gu on gu.groupId = gp.id. Only rows whose
    // membership is the given course membership survive.
    if (isGroupContent) {
      query.addJoin(SimpleJoinQuery.JoinType.Inner, ACLGroupPredicateDbMap.MAP, "g", "CriteriaId", "c", "id", false);

      query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupDbMap.MAP, "gp", "id", "g", "GroupId", false);

      Criteria groupUserCrit = query.addJoin(SimpleJoinQuery.JoinType.Inner, GroupMembershipDbMap.MAP, "gu", "groupId", "gp", "id", false).getCriteria();

      query.getCriteria().add(groupUserCrit.equal("courseMembershipId", ms.getId()));
    }
    else
    {
      // For other content, the user predicate must name the membership's user id.
      Criteria aclUserCrit = query.addJoin(SimpleJoinQuery.JoinType.Inner, ACLUserPredicateDbMap.MAP, "u", "CriteriaId", "c", "id", false).getCriteria();

      query.getCriteria().add(aclUserCrit.equal("UserId", ms.getUserId()));
    }

    List<AvailabilityRule> results = super.loadList(query, con);
    if (bHeavy) {
      fillInTheRest(results, con);
    }
    // Only the first matching rule is returned, or null when none match; this path adds no
    // ordering, so with several matches the query does not fix which comes first.
    return CollectionUtils.isEmpty(results) ? null : results.get(0);
  }

  @Override
  public List<AvailabilityRule> loadPrimaryRuleByCourseIdAndUserId(Id courseId, Id userId)
    throws PersistenceException
  {
    String contentAlias = "cc";

    // A null content id leaves out the content filter; the content join below restricts by course
    // instead.
    SimpleJoinQuery query = createContentACLQuery(null);

    // The join matches cc.id to the rule's ContentId, and its criterion keeps only content of the
    // given course.
    Criteria contentCriteria = query.addJoin(SimpleJoinQuery.JoinType.Inner, ContentDbMap.MAP, "cc", "id", "ContentId", false).getCriteria();

    contentCriteria.add(contentCriteria.equal("CourseId", courseId));

    Criteria aclUserCrit = query.addJoin(SimpleJoinQuery.JoinType.Inner, ACLUserPredicateDbMap.MAP, "u", "CriteriaId", "c", "id", false).getCriteria();

    query.getCriteria().add(aclUserCrit.equal("UserId", userId));

    // Unlike the membership lookup, every matching primary rule is returned and no criteria are
    // attached.
    return super.loadList(query, null);
  }

  private SimpleJoinQuery createContentACLQuery(Id contentId)
  {
    // Builds the shared base query used by both primary-rule lookups.
    SimpleJoinQuery query = new SimpleJoinQuery(AvailabilityRuleDbMap.MAP, "ru");
    query.setSingleObject(true);

    Criteria ruleCrit = query.getCriteria();

    if (contentId != null) {
      ruleCrit.add(ruleCrit.equal("ContentId", contentId));
    }

    ruleCrit.add(ruleCrit.equal("RuleType", AvailabilityRule.Type.PRIMARY));

    // An inner join, so rules without a matching criterion row are dropped entirely.
    Criteria critCrit = query.addJoin(SimpleJoinQuery.JoinType.Inner, AvailabilityCriteriaDbMap.MAP, "c", "RuleId", "id", false).getCriteria();

    // Only non-negated ACL criteria qualify; these are added to the rule query's criteria, so both
    // conditions apply to the joined row.
    ruleCrit.add(critCrit.equal("RuleType", AvailabilityCriteria.RuleType.ACL)).add(critCrit.equal("Negate", Boolean.FALSE));

    return query;
  }
}
