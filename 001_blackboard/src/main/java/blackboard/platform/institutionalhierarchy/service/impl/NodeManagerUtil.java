package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;

/**
 * Helpers of the hierarchy managers for the stored nodes (mi_node).
 */
final class NodeManagerUtil
{
  private NodeManagerUtil()
  {
  }

  /**
   * @param nullIfMissing true to get null for an unknown id instead of an exception
   * @return the stored node
   * @throws InstitutionalHierarchyException (NodeNotFound) for an unknown id, unless nullIfMissing
   */
  static NodeInternal getNode(Id nodeId, boolean nullIfMissing)
      throws PersistenceException, InstitutionalHierarchyException
  {
    // Only KeyNotFoundException is mapped. Other persistence errors propagate unchanged, and a
    // null id appears as "null" in the error.
    try
    {
      return new SimpleDAO<NodeInternal>(NodeInternal.class).loadById(nodeId);
    }
    catch (KeyNotFoundException e)
    {
      if (nullIfMissing)
      {
        return null;
      }
      throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.NodeNotFound,
                                                String.valueOf(nodeId));
    }
  }
}
