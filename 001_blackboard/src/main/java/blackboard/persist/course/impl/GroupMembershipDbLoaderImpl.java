/*
 * Lookups by group select on the group membership map alone. Lookups by role inner-join each group
 * membership to its course_users row and filter on that row's role and status.
 */
package blackboard.persist.course.impl;

import blackboard.data.course.CourseMembership;
import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.GroupMembershipDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleJoinQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.platform.query.Criteria;

import java.util.List;

/**
 * Loads group memberships; the role filter joins the course membership (course_users) that each
 * group membership points to.
 */
public class GroupMembershipDbLoaderImpl extends NewBaseDbLoader<GroupMembership> implements GroupMembershipDbLoader
{
  @Override
  public List<GroupMembership> loadByGroupId(Id groupId) throws PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(GroupMembershipDbMap.MAP);
    query.addWhere("groupId", groupId);
    // The query's single criterion is the group id; the null second argument is passed on to the
    // base loader as it stands.
    return loadList(query, null);
  }

  @Override
  public List<GroupMembership> loadByGroupAndRole(Id groupId, CourseMembership.Role role) throws PersistenceException
  {
    SimpleJoinQuery query = new SimpleJoinQuery(GroupMembershipDbMap.MAP, "gm");
    query.setSingleObject(true);
    // The join matches course_users' "id" to the group membership's "courseMembershipId", so a
    // group membership whose course membership row is gone drops out of the result.
    query.addJoin(SimpleJoinQuery.JoinType.Inner, CourseMembershipDbMap.MAP, "cu", "id", "courseMembershipId", false);
    Criteria criteria = query.getCriteria();
    criteria.add(criteria.createBuilder("gm").equal("groupId", groupId));
    // The role must be non-null, because getIdentifier() is called on it. The identifier string is
    // the same form the Role column holds, as mapped in CourseMembershipDbMap.
    criteria.add(criteria.createBuilder("cu").equal("Role", role.getIdentifier()));
    // only enabled course memberships count as members
    criteria.add(criteria.createBuilder("cu").equal("RowStatus", Integer.valueOf(0)));
    return loadList(query, null);
  }
}
