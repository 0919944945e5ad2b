package blackboard.platform.institutionalhierarchy.service;

/**
 * Associations of courses, organizations and users with the nodes of the institutional hierarchy.
 */
public interface NodeAssociationManager
{
  /**
   * How an object is associated with a node: directly, or inherited from a descendant node.
   */
  enum AssociationType
  {
    /**
     * DIRECT rows have domain_pk1 equal to parent_domain_pk1; see AssociatedObjectType.
     */
    DIRECT, INHERITED
  }
}
