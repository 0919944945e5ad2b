package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * The affiliate manager with saving and the node lock override operations.
 *
 * @param <T> the affiliate type
 */
public interface NodeAffiliateManagerEx<T extends NodeAffiliate> extends NodeAffiliateManager<T>
{
  /**
   * Like {@link #loadContextualizedAffiliate(Id, String, AssociatedObjectType)}, ignoring the locks
   * of ancestors: the nearest value applies.
   */
  ContextualizedNodeAffiliate<T> loadContextualizedAffiliateLockInsensitive(Id nodeId, String affiliateIdentifier,
                                                                            AssociatedObjectType objectType)
    throws PersistenceException;

  /**
   * Stores the affiliate's value at the node.
   *
   * @param affiliate the affiliate with its value
   * @param lockProfile whether the value locks the affiliate for the node's descendants
   * @param nodeId the node
   * @param isLockOverride true to make the value a node lock override of the ancestors' locks
   * @throws InstitutionalHierarchyException when the node is the root, or an ancestor locked the
   *           affiliate and neither is this a lock override nor does the node lie under one
   * @throws PersistenceException if a persistence-related error occurs
   */
  void save(T affiliate, NodeAffiliateContext.LockProfile lockProfile, Id nodeId, boolean isLockOverride)
    throws InstitutionalHierarchyException, PersistenceException;

  /**
   * Removes the node lock overrides of the affiliate held by the nodes below the node (and by the
   * node itself when includeNode is true), together with the marks of the values under them.
   *
   * @throws PersistenceException if a persistence-related error occurs
   */
  void clearNodeLockOverrideInNodeHierarchy(Id nodeId, String affiliateIdentifier, AssociatedObjectType objectType,
                                            boolean includeNode)
    throws PersistenceException;

  /**
   * Removes the node lock override of the affiliate held by the node, together with the marks of the
   * values under it. Nothing happens when the node's value is no override.
   *
   * @throws PersistenceException if a persistence-related error occurs
   */
  void clearNodeLockOverride(Id nodeId, String affiliateIdentifier, AssociatedObjectType objectType)
    throws PersistenceException;

  /**
   * @param nodeId the node
   * @return true when the node or a node below it holds a value of this kind of affiliate that is
   *         or lies under a node lock override
   * @throws PersistenceException if a persistence-related error occurs
   */
  boolean nodeHasNodeLockOverrideInBranch(Id nodeId) throws PersistenceException;
}
