package blackboard.platform.context;

import blackboard.data.course.Group;
import blackboard.data.course.GroupMembership;
import blackboard.persist.Id;

/**
 * The course group a context is about.
 */
public interface GroupContext
{
  /** @return the id of the group, or {@link Id#UNSET_ID} */
  Id getGroupId();

  /** @return the group, or null when the context has none */
  Group getGroup();

  /** @return the context user's membership in the group, or null */
  GroupMembership getGroupMembership();
}
