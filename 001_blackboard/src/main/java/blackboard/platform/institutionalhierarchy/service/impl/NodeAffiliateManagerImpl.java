/*
 * Reads and stores the values of one kind of affiliate at nodes, and decides which value applies
 * at a node by loading the path from that node up to the root and the value each node on the path
 * holds. The load methods build a list of values indexed like the path, and resolve picks one
 * entry from it. save and introduceAffiliate copy override marks from ancestors before storing a
 * value. The two clear methods walk a node's descendants and remove marks. Storage goes through a
 * DAO whose runtime persistence failures are rethrown as checked PersistenceException.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.institutionalhierarchy.ContextualizedNodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliate;
import blackboard.platform.institutionalhierarchy.NodeAffiliateContext;
import blackboard.platform.institutionalhierarchy.NodeAffiliateModule;
import blackboard.platform.institutionalhierarchy.service.InstitutionalHierarchyException;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeAffiliateManagerEx;
import blackboard.platform.institutionalhierarchy.service.NodeHierarchyManager;
import blackboard.platform.institutionalhierarchy.service.NodeManagerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Affiliate manager over the values stored in mi_node_affiliate (through
 * {@link NodeAffiliateContextDAO}). The rules of inheritance, locks and node lock overrides are
 * applied here by walking the path from a node up to the root.
 *
 * @param <T> the affiliate type
 */
public class NodeAffiliateManagerImpl<T extends NodeAffiliate> implements NodeAffiliateManagerEx<T>
{
  /**
   * Supplies the affiliate group id, the conversion between affiliate and stored value, and the
   * default lock profile; every DAO query is scoped to its group id.
   */
  private final NodeAffiliateModule<T> _module;

  public NodeAffiliateManagerImpl(NodeAffiliateModule<T> module)
  {
    _module = Objects.requireNonNull(module, "module");
  }

  private NodeHierarchyManager hierarchy()
  {
    // Looked up on each call; the factory hands out one shared instance.
    return NodeManagerFactory.getHierarchyManager();
  }

  private NodeAffiliateContextDAO dao()
  {
    // A new DAO on each access; this class keeps no state between calls besides the module.
    return new NodeAffiliateContextDAO();
  }

  @Override
  public ContextualizedNodeAffiliate<T> loadContextualizedAffiliate(Id nodeId, String affiliateIdentifier,
                                                                    AssociatedObjectType objectType)
    throws PersistenceException
  {
    return load(nodeId, affiliateIdentifier, objectType, true);
  }

  @Override
  public ContextualizedNodeAffiliate<T> loadContextualizedAffiliateLockInsensitive(Id nodeId,
                                                                                   String affiliateIdentifier,
                                                                                   AssociatedObjectType objectType)
    throws PersistenceException
  {
    // Returns the nearest value even when an ancestor above it holds a locked value.
    return load(nodeId, affiliateIdentifier, objectType, false);
  }

  private ContextualizedNodeAffiliate<T> load(Id nodeId, String affiliateIdentifier, AssociatedObjectType objectType,
                                              boolean lockSensitive)
    throws PersistenceException
  {
    List<Node> path = hierarchy().loadPathToRoot(nodeId);
    // Entry i is the value held by path node i, or null; resolve relies on this alignment to
    // return path.get(applies) as the holder.
    List<NodeAffiliateContext> chain = new ArrayList<NodeAffiliateContext>(path.size());
    for (Node node : path)
    {
      chain.add(loadAtNode(node.getNodeId(), affiliateIdentifier, objectType));
    }
    return resolve(path, chain, lockSensitive);
  }

  /**
   * Picks the value that applies at the first node of the path.
   *
   * @param path the node and its ancestors, up to the root
   * @param chain the values each node of the path holds (null where none)
   */
  private ContextualizedNodeAffiliate<T> resolve(List<Node> path, List<NodeAffiliateContext> chain,
                                                 boolean lockSensitive)
  {
    // The first non-null entry is the value closest to the node, since the path starts at the node
    // itself.
    int nearest = -1;
    for (int i = 0; i < chain.size(); i++)
    {
      if (chain.get(i) != null)
      {
        nearest = i;
        break;
      }
    }
    if (nearest < 0)
    {
      // No node up to the root holds a value.
      return null;
    }
    int applies = nearest;
    // Example: path [dept, college, root] with values [v0, v1 locked, v2 locked] and v0 without
    // override mark: the loop starts at the root and gives applies = 2. If v0 carries an override
    // mark, applies stays 0.
    if (lockSensitive && !Id.isValid(chain.get(nearest).getNodeLockOverrideId()))
    {
      // the highest locking ancestor wins over the nearer values
      for (int i = chain.size() - 1; i > nearest; i--)
      {
        NodeAffiliateContext c = chain.get(i);
        if (c != null && c.isNodeLocked())
        {
          applies = i;
          break;
        }
      }
    }
    NodeAffiliateContext context = chain.get(applies);
    // The holder node is the one whose value applies, which may be an ancestor of the requested
    // node.
    return new ContextualizedNodeAffiliate<T>(_module.createAffiliate(context), context, path.get(applies));
  }

  @Override
  public List<ContextualizedNodeAffiliate<T>> loadContextualizedAffiliates(Id nodeId, AssociatedObjectType objectType)
    throws PersistenceException
  {
    List<Node> path = hierarchy().loadPathToRoot(nodeId);
    // the values along the path by affiliate (identifier and object type), each indexed like path
    Map<String, List<NodeAffiliateContext>> byAffiliate = new LinkedHashMap<String, List<NodeAffiliateContext>>();
    for (int i = 0; i < path.size(); i++)
    {
      for (NodeAffiliateContext c : loadGroupAtNode(path.get(i).getNodeId(), objectType))
      {
        // Identifier and object type together form the key, so one identifier stored for two
        // object types is resolved as two affiliates; a null type is part of the key as the text
        // null.
        String key = c.getAffiliateIdentifier() + "::" + c.getAssociatedObjectType();
        List<NodeAffiliateContext> chain = byAffiliate.get(key);
        if (chain == null)
        {
          chain = new ArrayList<NodeAffiliateContext>();
          // Filled with nulls up to the path length so that set(i) keeps the alignment resolve
          // needs.
          for (int j = 0; j < path.size(); j++)
          {
            chain.add(null);
          }
          byAffiliate.put(key, chain);
        }
        chain.set(i, c);
      }
    }
    List<ContextualizedNodeAffiliate<T>> result = new ArrayList<ContextualizedNodeAffiliate<T>>();
    // LinkedHashMap keeps first-seen order: affiliates held at the node come first, then those
    // first found higher up.
    for (List<NodeAffiliateContext> chain : byAffiliate.values())
    {
      ContextualizedNodeAffiliate<T> ca = resolve(path, chain, true);
      if (ca != null)
      {
        result.add(ca);
      }
    }
    return result;
  }

  @Override
  public List<ContextualizedNodeAffiliate<T>> loadHeavyContextualizedAffiliates(Id nodeId,
                                                                                AssociatedObjectType objectType)
    throws PersistenceException
  {
    // the results always carry the full node that holds each value
    return loadContextualizedAffiliates(nodeId, objectType);
  }

  @Override
  public void introduceAffiliate(T affiliate, Id nodeId) throws PersistenceException
  {
    String affiliateId = affiliate.getAffiliateIdentifier();
    AssociatedObjectType type = affiliate.getApplicableNodeObjectType();
    // A node that already holds a value keeps it unchanged, even when the given affiliate carries
    // a different value.
    if (loadAtNode(nodeId, affiliateId, type) != null)
    {
      return;
    }
    NodeAffiliateContext context = newContext(affiliate, nodeId);
    // The lock comes from the module's default, not from any caller.
    context.setLockProfile(_module.getDefaultLockProfile(affiliate));
    // The new value lies under the same override as the nearest ancestor value, if any.
    context.setNodeLockOverrideId(inheritedOverrideId(nodeId, affiliateId, type));
    persist(context);
  }

  @Override
  public void save(T affiliate, NodeAffiliateContext.LockProfile lockProfile, Id nodeId, boolean isLockOverride)
    throws InstitutionalHierarchyException, PersistenceException
  {
    // The root is rejected before anything is loaded.
    if (hierarchy().isRootNode(nodeId))
    {
      throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.InvalidUseOfRootNode);
    }
    String affiliateId = affiliate.getAffiliateIdentifier();
    AssociatedObjectType type = affiliate.getApplicableNodeObjectType();
    NodeAffiliateContext own = loadAtNode(nodeId, affiliateId, type);
    // An existing value keeps its own mark; a new one takes the nearest ancestor's mark.
    Id overrideId = (own != null) ? own.getNodeLockOverrideId() : inheritedOverrideId(nodeId, affiliateId, type);
    boolean underOverride = Id.isValid(overrideId);
    // Example: college locked, no override mark at or above dept, isLockOverride false gives
    // AffiliateLocked; with isLockOverride true the value is stored.
    if (!isLockOverride && !underOverride && isLockedAbove(nodeId, affiliateId, type))
    {
      throw new InstitutionalHierarchyException(InstitutionalHierarchyException.ErrorKey.AffiliateLocked,
                                                affiliateId);
    }
    // An existing row is updated in place, so a node holds at most one value per affiliate and
    // type.
    NodeAffiliateContext context = own;
    if (context == null)
    {
      context = newContext(affiliate, nodeId);
      context.setNodeLockOverrideId(overrideId);
    }
    context.setAffiliateValue(_module.getAffiliateValue(affiliate));
    context.setLockProfile(lockProfile);
    // context.getId() is read only after this first persist, which for a new value is where its id
    // is set.
    persist(context);
    if (isLockOverride)
    {
      // A value whose mark equals its own id is an own override; isOwnOverride tests exactly this.
      context.setNodeLockOverrideId(context.getId());
      persist(context);
      // the values below the override lie under it
      for (Node child : hierarchy().loadAllChildren(nodeId))
      {
        // Each descendant value gets this mark, replacing whatever mark it had, including an
        // override of its own.
        NodeAffiliateContext c = loadAtNode(child.getNodeId(), affiliateId, type);
        if (c != null)
        {
          c.setNodeLockOverrideId(context.getId());
          persist(c);
        }
      }
    }
  }

  /**
   * @return the node lock override that the nearest ancestor's value of the affiliate is or lies
   *         under (a new value at the node lies under it too), or null
   */
  private Id inheritedOverrideId(Id nodeId, String affiliateId, AssociatedObjectType type) throws PersistenceException
  {
    List<Node> path = hierarchy().loadPathToRoot(nodeId);
    // Starts at 1 to skip the node itself, the first entry of the path.
    for (int i = 1; i < path.size(); i++)
    {
      NodeAffiliateContext c = loadAtNode(path.get(i).getNodeId(), affiliateId, type);
      if (c != null)
      {
        return c.getNodeLockOverrideId();
      }
    }
    return null;
  }

  /**
   * @return true when an ancestor of the node (not the node) holds a locked value of the affiliate
   */
  private boolean isLockedAbove(Id nodeId, String affiliateId, AssociatedObjectType type) throws PersistenceException
  {
    List<Node> path = hierarchy().loadPathToRoot(nodeId);
    // Any locked ancestor counts, not just the nearest one holding a value.
    for (int i = 1; i < path.size(); i++)
    {
      NodeAffiliateContext c = loadAtNode(path.get(i).getNodeId(), affiliateId, type);
      if (c != null && c.isNodeLocked())
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public void clearNodeLockOverrideInNodeHierarchy(Id nodeId, String affiliateIdentifier,
                                                   AssociatedObjectType objectType, boolean includeNode)
    throws PersistenceException
  {
    List<NodeAffiliateContext> branch = new ArrayList<NodeAffiliateContext>();
    NodeAffiliateContext atNode = loadAtNode(nodeId, affiliateIdentifier, objectType);
    for (Node child : hierarchy().loadAllChildren(nodeId))
    {
      NodeAffiliateContext c = loadAtNode(child.getNodeId(), affiliateIdentifier, objectType);
      if (c != null)
      {
        branch.add(c);
      }
    }
    // Override ids are collected first and marks cleared afterwards, so a descendant is cleared
    // whatever its position relative to the override it lies under.
    List<Id> overridesToClear = new ArrayList<Id>();
    if (includeNode && atNode != null && isOwnOverride(atNode))
    {
      overridesToClear.add(atNode.getId());
    }
    for (NodeAffiliateContext c : branch)
    {
      if (isOwnOverride(c))
      {
        overridesToClear.add(c.getId());
      }
    }
    // The node's value is added only after collection, so it is cleared when its mark points to
    // one of the collected overrides.
    if (includeNode && atNode != null)
    {
      branch.add(atNode);
    }
    for (NodeAffiliateContext c : branch)
    {
      // Example: node A holds own override 7 and child B holds mark 7; with includeNode both marks
      // become null, without it 7 is not collected and B keeps its mark. Marks pointing to
      // overrides above the node are kept either way.
      if (Id.isValid(c.getNodeLockOverrideId()) && overridesToClear.contains(c.getNodeLockOverrideId()))
      {
        c.setNodeLockOverrideId(null);
        persist(c);
      }
    }
  }

  @Override
  public void clearNodeLockOverride(Id nodeId, String affiliateIdentifier, AssociatedObjectType objectType)
    throws PersistenceException
  {
    NodeAffiliateContext atNode = loadAtNode(nodeId, affiliateIdentifier, objectType);
    // Acts only when the node's value is its own override.
    if (atNode == null || !isOwnOverride(atNode))
    {
      return;
    }
    // Captured before the mark is removed, to match descendants against it.
    Id overrideId = atNode.getId();
    atNode.setNodeLockOverrideId(null);
    persist(atNode);
    for (Node child : hierarchy().loadAllChildren(nodeId))
    {
      NodeAffiliateContext c = loadAtNode(child.getNodeId(), affiliateIdentifier, objectType);
      // Only values marked with this override are cleared; those under a deeper override keep
      // their mark.
      if (c != null && overrideId.equals(c.getNodeLockOverrideId()))
      {
        c.setNodeLockOverrideId(null);
        persist(c);
      }
    }
  }

  @Override
  public boolean nodeHasNodeLockOverrideInBranch(Id nodeId) throws PersistenceException
  {
    List<Id> branch = new ArrayList<Id>();
    branch.add(nodeId);
    for (Node child : hierarchy().loadAllChildren(nodeId))
    {
      branch.add(child.getNodeId());
    }
    for (Id id : branch)
    {
      // Returns at the first value with any override mark, own or inherited.
      for (NodeAffiliateContext c : loadGroupAtNode(id, null))
      {
        if (Id.isValid(c.getNodeLockOverrideId()))
        {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isOwnOverride(NodeAffiliateContext c)
  {
    return Id.isValid(c.getNodeLockOverrideId()) && c.getNodeLockOverrideId().equals(c.getId());
  }

  /**
   * Lock profile and override mark are left to the caller to set.
   */
  private NodeAffiliateContext newContext(T affiliate, Id nodeId)
  {
    NodeAffiliateContext context = new NodeAffiliateContext();
    context.setNodeId(nodeId);
    context.setAffiliateGroupId(_module.getAffiliateGroupId());
    context.setAffiliateIdentifier(affiliate.getAffiliateIdentifier());
    context.setAssociatedObjectType(affiliate.getApplicableNodeObjectType());
    context.setAffiliateValue(_module.getAffiliateValue(affiliate));
    return context;
  }

  /**
   * @return the node's own value of the affiliate, or null
   */
  private NodeAffiliateContext loadAtNode(Id nodeId, String affiliateId, AssociatedObjectType type)
    throws PersistenceException
  {
    try
    {
      NodeAffiliateContext c = dao().loadAffiliateContextByNode(_module.getAffiliateGroupId(), affiliateId, nodeId, type);
      // without a type, only a value stored without a type is the node's own
      if (c != null && type == null && c.getAssociatedObjectType() != null)
      {
        // Example: asked without a type while the node holds only a Course-typed value, the scan
        // finds no untyped candidate and null is returned.
        for (NodeAffiliateContext candidate : loadGroupAtNode(nodeId, null))
        {
          if (affiliateId.equals(candidate.getAffiliateIdentifier()) && candidate.getAssociatedObjectType() == null)
          {
            return candidate;
          }
        }
        return null;
      }
      return c;
    }
    catch (PersistenceRuntimeException e)
    {
      // Rethrown as the checked type the interface declares; loadGroupAtNode and persist do the
      // same.
      throw new PersistenceException(e);
    }
  }

  private List<NodeAffiliateContext> loadGroupAtNode(Id nodeId, AssociatedObjectType type) throws PersistenceException
  {
    try
    {
      return dao().loadAffiliateGroupContext(_module.getAffiliateGroupId(), nodeId, type);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }

  private void persist(NodeAffiliateContext context) throws PersistenceException
  {
    try
    {
      dao().persist(context);
    }
    catch (PersistenceRuntimeException e)
    {
      throw new PersistenceException(e);
    }
  }
}
