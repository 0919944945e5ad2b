package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Reads the tree of nodes of the institutional hierarchy.
 */
public interface NodeHierarchyManager
{
  /**
   * @return the root node; it always exists
   */
  Node loadRootNode();

  /**
   * @param nodeId a node id
   * @return true when the id is the root node's
   */
  boolean isRootNode(Id nodeId);

  /**
   * @return true when the hierarchy is in use: it has nodes below the root
   */
  boolean isInstitutionalHierarchyAvailable();

  /**
   * @param nodeId a node id
   * @return the node
   * @throws KeyNotFoundException when no node has the id
   * @throws PersistenceException if a persistence-related error occurs
   */
  Node loadNodeById(Id nodeId) throws KeyNotFoundException, PersistenceException;

  /**
   * @param nodeId a node id
   * @return the node's direct children, by name
   * @throws PersistenceException if a persistence-related error occurs
   */
  List<Node> loadChildren(Id nodeId) throws PersistenceException;

  /**
   * @param nodeId a node id
   * @return every node below the node (children, their children...), parents before children
   * @throws PersistenceException if a persistence-related error occurs
   */
  List<Node> loadAllChildren(Id nodeId) throws PersistenceException;

  /**
   * @param nodeId a node id
   * @return the node and its ancestors, from the node up to the root
   * @throws KeyNotFoundException when no node has the id
   * @throws PersistenceException if a persistence-related error occurs
   */
  List<Node> loadPathToRoot(Id nodeId) throws KeyNotFoundException, PersistenceException;
}
