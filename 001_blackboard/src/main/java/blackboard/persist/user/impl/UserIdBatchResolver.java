/*
 * Maps batches of group membership, attempt or grade ids to the user ids that own them, using one
 * join query per batch. Each public loader hands loadByEntityIds a QueryPrepare lambda that joins
 * from the users table (alias usr) through course memberships (crm) to the entity table, which
 * must use the ext alias. loadByEntityIds then filters ext.id by the batch, reads the two pk1
 * columns from each row and fills a map keyed by entity id. Because every join is inner, entities
 * without a full chain to a user are absent from the map.
 */
package blackboard.persist.user.impl;

import blackboard.data.course.GroupMembership;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.course.impl.CourseMembershipDbMap;
import blackboard.persist.dao.impl.DAOSupport;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.mapping.FilteredDbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.query.Criteria;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Given a batch of entity Ids, load the user Id each entity belongs to
 *
 */
public class UserIdBatchResolver
{
  /**
   * Every preparer must give the entity table this alias, since the row handler reads ext__pk1 and
   * the IN filter targets it.
   */
  private static final String EXT_ALIAS = "ext";
  private static final String COURSE_MEMBERSHIP_ALIAS = "crm";
  private static final String USER_ALIAS = "usr";

  private UserInternalDAO _dao = new UserInternalDAO();

  public UserIdBatchResolver()
  {
  }

  /**
   * load a map of group membership id to user id
   * @param groupMembershipIds
   * @return map of group membership id to user id
   */
  public Map<Id, Id> loadByGroupMembership(List<Id> groupMembershipIds)
  {
    return loadByEntityIds(groupMembershipIds, joinQuery -> {
      // Course memberships are joined on their UserId. The group membership table is then joined
      // on courseMembershipId, and only its courseMembershipId and id fields are mapped.
      joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, COURSE_MEMBERSHIP_ALIAS, "UserId", "id", false);
      joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner,
          new FilteredDbObjectMap(AnnotationMappingFactory.getMap(GroupMembership.class),
              new String[]{"courseMembershipId", "id"}),
          EXT_ALIAS, "courseMembershipId", COURSE_MEMBERSHIP_ALIAS, "id", true);
    });
  }

  /**
   * load a map of attempt id to user id
   * @param attemptIds
   * @return map of attempt id to user id
   */
  public Map<Id, Id> loadByAttempt(List<Id> attemptIds)
  {
    return loadByAttempt(attemptIds, false);
  }

  /**
   * load a map of attempt id to user id
   * @param attemptIds
   * @param excludeUnavailableUsers
   * @return map of attempt id to user id
   */
  public Map<Id, Id> loadByAttempt(List<Id> attemptIds, boolean excludeUnavailableUsers)
  {
    final String aliasGradeDetail = "gdd";
    final String fieldGradeId = "gradeId";
    return loadByEntityIds(attemptIds, joinQuery -> {
      joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, COURSE_MEMBERSHIP_ALIAS, "UserId", "id", false);
      // The chain runs from user to course membership, then to grade detail via courseUserId, then
      // to attempt via gradeId, so each attempt resolves to the member who owns its grade.
      joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner, AnnotationMappingFactory.getMap(GradeDetail.class), aliasGradeDetail, "courseUserId", COURSE_MEMBERSHIP_ALIAS, "id", false);
      joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner,
          new FilteredDbObjectMap(AnnotationMappingFactory.getMap(AttemptDetail.class),
              new String[]{"id", fieldGradeId}),
          EXT_ALIAS, fieldGradeId, aliasGradeDetail, "id", true);
      Criteria c = joinQuery.getCriteria();
      // RowStatus 0 is required on both the membership and user rows in every case; the
      // availability checks are added only when requested.
      c.add(c.createBuilder(COURSE_MEMBERSHIP_ALIAS).equal("RowStatus", 0));
      c.add(c.createBuilder(USER_ALIAS).equal("RowStatus", 0));
      if (excludeUnavailableUsers)
      {
        c.add(c.createBuilder(COURSE_MEMBERSHIP_ALIAS).equal("IsAvailable", true));
        c.add(c.createBuilder(USER_ALIAS).equal("IsAvailable", true));
      }
    });
  }

  /**
   * load a map of gradebook grade id to user id
   * @param gradeIds
   * @return map of gradebook grade id to user id
   */
  public Map<Id, Id> loadByGradebookGrade(List<Id> gradeIds)
  {
    return loadByEntityIds(gradeIds, joinQuery -> {
      joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, COURSE_MEMBERSHIP_ALIAS, "UserId", "id", false);
      // Here the grade detail table itself is the ext entity, joined directly to the membership
      // via courseUserId.
      joinQuery.addJoin(SimpleJoinQuery.JoinType.Inner,
          new FilteredDbObjectMap(AnnotationMappingFactory.getMap(GradeDetail.class),
              new String[]{"id", "courseUserId"}),
          EXT_ALIAS, "courseUserId", COURSE_MEMBERSHIP_ALIAS, "id", true);
    });
  }

  /**
   * All ids must share one data type, which is taken from the first, because every key is built
   * with it. An empty list returns an immutable empty map without querying.
   */
  public Map<Id, Id> loadByEntityIds(List<Id> ids, QueryPrepare preparer)
  {
    if (ids.size() == 0)
    {
      return Collections.emptyMap();
    }
    String userAlias = USER_ALIAS;

    final DataType keyIdDataType = ids.get(0).getDataType();
    // The root map is the user map filtered to id, so usr__pk1 is the value the handler reads from
    // the users table.
    final SimpleJoinQuery selectQuery = new SimpleJoinQuery(_dao.getDAOSupport().getMap(), userAlias);
    final Map<Id, Id> results = new HashMap<>();
    preparer.prepare(selectQuery);
    selectQuery.setRowHandler((query, rst) -> {
      // Column labels follow the alias__pk1 pattern. If a key repeats across rows, the later row's
      // user replaces the earlier one.
      results.put(Id.generateId(keyIdDataType, rst.getLong(EXT_ALIAS + "__pk1")),
          Id.generateId(User.DATA_TYPE, rst.getLong(userAlias + "__pk1")));
      return null;
    });
    Criteria c = selectQuery.getCriteria();
    // The whole batch goes into a single IN clause on ext.id.
    c.add(c.createBuilder(EXT_ALIAS).in("id", (Object[]) ids.toArray(new Id[]{})));
    _dao.getDAOSupport().execute(selectQuery);
    return results;
  }

  private interface QueryPrepare
  {
    public void prepare(SimpleJoinQuery query);
  }

  private static class UserInternalDAO extends SimpleDAO<User>
  {
    public UserInternalDAO()
    {
      // Restricts the user mapping to the id field alone.
      super(new FilteredDbObjectMap(UserDbMap.MAP, new String[]{"id"}));
    }

    @Override
    public DAOSupport<User> getDAOSupport()
    {
      return super.getDAOSupport();
    }
  }
}
