package blackboard.persist.course.impl;

import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.SimpleDeleteQuery;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * Loads and removes group memberships. A group membership ties a course membership to a group.
 */
public final class GroupMembershipDAO extends SimpleDAO<GroupMembership>
{
  private static final GroupMembershipDAO INSTANCE = new GroupMembershipDAO();

  private GroupMembershipDAO()
  {
    super(GroupMembership.class, "GroupMembership");
  }

  public static GroupMembershipDAO get()
  {
    return INSTANCE;
  }

  /** @return the memberships of the group */
  public List<GroupMembership> loadByGroupId(Id groupId)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(getDAOSupport().getMap());
    query.addWhere("groupId", groupId);
    return getDAOSupport().loadList(query);
  }

  /** @return the number of enabled course memberships enrolled in the group */
  public int getEnrollmentsByGroup(Id groupId)
  {
    // The enrolled rows are loaded and counted in memory.
    return loadEnrolled(groupId, null).size();
  }

  /** @return true when the user's enabled course membership belongs to the group */
  public boolean isUserAMemberOfGroup(Id groupId, Id userId)
  {
    return !loadEnrolled(groupId, userId).isEmpty();
  }

  /** Deletes every membership of the group. */
  public void deleteByGroupId(Id groupId)
  {
    SimpleDeleteQuery query = new SimpleDeleteQuery(getDAOSupport().getMap());
    query.addWhere("groupId", groupId);
    getDAOSupport().execute(query);
  }

  /**
   * A null userId means all users of the group. Only course memberships with RowStatus 0 are
   * included.
   */
  private List<GroupMembership> loadEnrolled(Id groupId, Id userId)
  {
    SimpleJoinQuery query = new SimpleJoinQuery(getDAOSupport().getMap(), "gm");
    query.setSingleObject(true);
    // This joins course_users on cu.id = gm.courseMembershipId. Because the join is inner, group
    // memberships whose course membership row no longer exists are dropped.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "id", "courseMembershipId", false);
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.createBuilder("gm").equal("groupId", groupId));
    criteria.add(criteria.createBuilder("cu").equal("RowStatus", Integer.valueOf(0)));
    if (null != userId)
    {
      criteria.add(criteria.createBuilder("cu").equal("UserId", userId));
    }
    return getDAOSupport().loadList(query);
  }
}
