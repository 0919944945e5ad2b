package blackboard.platform.institutionalhierarchy.service;

import blackboard.platform.institutionalhierarchy.service.impl.NodeHierarchyManagerImpl;

/**
 * Hands out the managers of the institutional hierarchy.
 */
public class NodeManagerFactory
{
  /**
   * Created when the class loads; every call returns this same object.
   */
  private static final NodeHierarchyManager HIERARCHY_MANAGER = new NodeHierarchyManagerImpl();

  private NodeManagerFactory()
  {
  }

  /**
   * @return the manager of the tree of nodes
   */
  public static NodeHierarchyManager getHierarchyManager()
  {
    return HIERARCHY_MANAGER;
  }
}
