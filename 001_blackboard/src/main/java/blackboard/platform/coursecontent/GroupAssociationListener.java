package blackboard.platform.coursecontent;

/**
 * Extension (point "blackboard.platform.groupAssociationListener") told when content is newly
 * assigned to a course group.
 */
public interface GroupAssociationListener
{
  /**
   * Called after a new group assignment has been stored.
   *
   * @param groupAssignment the stored assignment
   */
  void groupAssociationCreated(GroupAssignment groupAssignment);
}
