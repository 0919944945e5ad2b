package blackboard.persist.course.impl;

import blackboard.data.course.GroupMembership;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;

/**
 * The map of {@link GroupMembership}, read from the annotations of the class, as
 * GroupMembershipDAO uses it.
 */
public class GroupMembershipDbMap
{
  /** The group membership map (property names as declared: id, groupId, courseMembershipId). */
  public static final DbObjectMap MAP = AnnotationMappingFactory.getMap(GroupMembership.class);
}
