/*
 * Defines the hierarchy permissions as enum constants, each bound to one entitlement UID string
 * covering node management, node associations for admins, courses, organizations, users, tabs and
 * modules, and node tools. Each constant builds its delegate from that UID in its constructor and
 * returns it through getDelegate. isEntitled asks SecurityUtil whether the current user holds the
 * entitlement within a given node's context.
 */
package blackboard.platform.institutionalhierarchy;

import blackboard.persist.Id;
import blackboard.platform.security.EntitlementDelegateFactory;
import blackboard.platform.security.IEntitlement;
import blackboard.platform.security.SecurityUtil;
import blackboard.platform.security.impl.EntitlementDelegate;

public enum InstitutionalHierarchyEntitlement implements IEntitlement
{
  // hierarchy manager
  HierarchyMgrView("system.multiinst.hierarchy.manager.VIEW"),
  HierarchyMgrCreateNode("system.multiinst.hierarchy.manager.CREATE"),
  HierarchyMgrModifyNode("system.multiinst.hierarchy.manager.MODIFY"),
  HierarchyMgrDeleteNode("system.multiinst.hierarchy.manager.DELETE"),
  HierarchyMgrMoveNode("system.multiinst.hierarchy.manager.MOVE"),

  // admin association manager
  NodeAdminAssociationView("system.multiinst.node.admin.association.VIEW"),
  NodeAdminAssociationCreate("system.multiinst.node.admin.association.all.roles.CREATE"),
  /**
   * Creating admin associations has two entitlements whose UIDs differ only in "all.roles" versus
   * "shared.roles", so either can be granted without the other.
   */
  NodeAdminAssociationCreateSharedRole("system.multiinst.node.admin.association.shared.roles.CREATE"),
  NodeAdminAssociationDelete("system.multiinst.node.admin.association.DELETE"),

  // course association manager
  NodeCourseAssociationView("system.multiinst.node.course.association.VIEW"),
  NodeCourseAssociationCreate("system.multiinst.node.course.association.CREATE"),
  NodeCourseAssociationDelete("system.multiinst.node.course.association.DELETE"),

  // organization association manager
  NodeOrgAssociationView("system.multiinst.node.org.association.VIEW"),
  NodeOrgAssociationCreate("system.multiinst.node.org.association.CREATE"),
  NodeOrgAssociationDelete("system.multiinst.node.org.association.DELETE"),

  // user association
  NodeUserAssociationView("system.multiinst.node.user.association.VIEW"),
  NodeUserAssociationCreate("system.multiinst.node.user.association.CREATE"),
  NodeUserAssociationDelete("system.multiinst.node.user.association.DELETE"),

  // tab association manager
  NodeTabAssociationView("system.multiinst.node.tab.association.VIEW"),
  NodeTabAssociationCreate("system.multiinst.node.tab.association.CREATE"),
  NodeTabAssociationDelete("system.multiinst.node.tab.association.DELETE"),

  // module association manager
  NodeModuleAssociationView("system.multiinst.node.module.association.VIEW"),
  NodeModuleAssociationCreate("system.multiinst.node.module.association.CREATE"),
  NodeModuleAssociationDelete("system.multiinst.node.module.association.DELETE"),

  // management of node tools
  ManageNodeTools("system.multiinst.node.tools.MODIFY"),
  /**
   * Overriding tool locks has its own UID, separate from ManageNodeTools, so holding one does not
   * grant the other.
   */
  NodeToolsLockOverride("system.multiinst.node.tools.lock.override.MODIFY");

  /**
   * Each constant holds its own delegate, and the field is final, so it is set once and never
   * replaced.
   */
  private final EntitlementDelegate _delegate;

  private InstitutionalHierarchyEntitlement(String entitlementUid)
  {
    // Runs once per constant when the enum class is initialized, so the factory is called once for
    // each of the UIDs listed above.
    _delegate = EntitlementDelegateFactory.createDelegate(entitlementUid);
  }

  @Override
  public EntitlementDelegate getDelegate()
  {
    return _delegate;
  }

  /**
   * Check if current user has this entitlement in the context of the specified node.
   *
   * @param nodeId Node to use as context.
   * @return True if user has entitlement in the context of specified node, false otherwise.
   */
  public boolean isEntitled(Id nodeId)
  {
    // The node ID is passed as the context, so the same user can get different answers for
    // different nodes.
    return SecurityUtil.userHasEntitlementInContext(getEntitlement(), nodeId);
  }
}
