/*
 * Answers questions about the node hierarchy from the stored nodes. loadRootNode caches the root
 * in a volatile field using double-checked locking, and creates and persists a root node when no
 * stored node lacks a valid parent. The other walks read every node through dao() and match parent
 * ids in memory. loadAllChildren walks breadth first, and loadPathToRoot climbs parent links.
 */
package blackboard.platform.institutionalhierarchy.service.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.institutionalhierarchy.NodeInternal;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.NodeHierarchyManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the nodes from mi_node. The tree is small, so the walks load the nodes and follow the
 * parent links in memory. The root node is remembered once read; when the table has none, one is
 * created.
 */
public class NodeHierarchyManagerImpl implements NodeHierarchyManager
{
  private static final String COUNT_NODES = "SELECT count(*) FROM mi_node";

  private static final String ROOT_BATCH_UID = "root";

  private static final String ROOT_NAME = "Institution";

  /**
   * Written only inside the synchronized block; volatile lets callers that skip the lock see the
   * fully set node.
   */
  private volatile Node _root;

  private SimpleDAO<NodeInternal> dao()
  {
    return new SimpleDAO<NodeInternal>(NodeInternal.class);
  }

  @Override
  public Node loadRootNode()
  {
    Node root = _root;
    if (root == null)
    {
      synchronized (this)
      {
        // Re-read under the lock so two threads that both saw null find or create the root only
        // once.
        root = _root;
        if (root == null)
        {
          root = findOrCreateRoot();
          _root = root;
        }
      }
    }
    return root;
  }

  private Node findOrCreateRoot()
  {
    // The first node in loadAll order whose parent id is invalid counts as the root.
    for (NodeInternal n : dao().loadAll())
    {
      if (!Id.isValid(n.getParentId()))
      {
        return NodeInternal.parseNodeBean(n);
      }
    }
    NodeInternal root = new NodeInternal();
    root.setName(ROOT_NAME);
    root.setBatchUid(ROOT_BATCH_UID);
    dao().persist(root);
    return NodeInternal.parseNodeBean(root);
  }

  @Override
  public boolean isRootNode(Id nodeId)
  {
    // loadRootNode may persist a root on first use, even when called from here.
    return nodeId != null && loadRootNode().getNodeId().equals(nodeId);
  }

  @Override
  public boolean isInstitutionalHierarchyAvailable()
  {
    Long count = new JdbcQueryHelper(COUNT_NODES).getFirstLong(0L);
    // Only the root stored (count 1) means no hierarchy; a root plus one child gives 2 and true.
    return count != null && count > 1;
  }

  @Override
  public Node loadNodeById(Id nodeId) throws KeyNotFoundException, PersistenceException
  {
    return NodeInternal.parseNodeBean(dao().loadById(nodeId));
  }

  @Override
  public List<Node> loadChildren(Id nodeId) throws PersistenceException
  {
    List<Node> children = new ArrayList<Node>();
    for (NodeInternal n : dao().loadAll())
    {
      // nodeId must not be null, or this equals call throws.
      if (nodeId.equals(n.getParentId()))
      {
        children.add(NodeInternal.parseNodeBean(n));
      }
    }
    // Sorted by name, with null names last.
    children.sort(Comparator.comparing(Node::getName, Comparator.nullsLast(Comparator.naturalOrder())));
    return children;
  }

  @Override
  public List<Node> loadAllChildren(Id nodeId) throws PersistenceException
  {
    List<NodeInternal> all = dao().loadAll();
    List<Node> result = new ArrayList<Node>();
    List<Id> level = new ArrayList<Id>();
    level.add(nodeId);
    // breadth first, so parents come before their children; the visited check stops on a cycle
    while (!level.isEmpty())
    {
      List<Id> next = new ArrayList<Id>();
      for (NodeInternal n : all)
      {
        // A node joins when its parent is in the current level, it is not listed yet and it is not
        // the start node. Example: start A, B under A, C under B gives level [A] → B, [B] → C, [C]
        // → none.
        if (Id.isValid(n.getParentId()) && level.contains(n.getParentId()) && !contains(result, n.getId())
            && !n.getId().equals(nodeId))
        {
          result.add(NodeInternal.parseNodeBean(n));
          next.add(n.getId());
        }
      }
      level = next;
    }
    return result;
  }

  private static boolean contains(List<Node> nodes, Id id)
  {
    for (Node node : nodes)
    {
      if (node.getNodeId().equals(id))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<Node> loadPathToRoot(Id nodeId) throws KeyNotFoundException, PersistenceException
  {
    List<NodeInternal> all = dao().loadAll();
    List<Node> path = new ArrayList<Node>();
    Id current = nodeId;
    // The walk ends past the root, whose parent id is invalid.
    while (Id.isValid(current))
    {
      NodeInternal found = null;
      for (NodeInternal n : all)
      {
        if (n.getId().equals(current))
        {
          found = n;
          break;
        }
      }
      if (found == null)
      {
        // An unknown start id throws; an unknown ancestor just ends the path there.
        if (path.isEmpty())
        {
          throw new KeyNotFoundException("No node with id " + nodeId);
        }
        break;
      }
      Node node = NodeInternal.parseNodeBean(found);
      if (contains(path, node.getNodeId()))
      {
        // A repeated node means a parent cycle, so the walk stops instead of looping.
        break;
      }
      path.add(node);
      current = found.getParentId();
    }
    // The path runs from the given node up to the root.
    return path;
  }
}
