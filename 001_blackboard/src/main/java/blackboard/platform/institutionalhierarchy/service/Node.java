package blackboard.platform.institutionalhierarchy.service;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A node of the institutional hierarchy: a unit of the institution (college, department...)
 * under which courses, organizations and users are placed. Settings made at a node apply to its
 * descendants.
 */
public class Node
{
  /**
   * NodeInternal reuses this data type, so node ids have it whichever class loaded them.
   */
  public static final DataType DATA_TYPE = new DataType(Node.class);

  private Id _nodeId;
  private Id _parentId;
  private String _name;
  private String _description;
  private String _identifier;

  public Id getNodeId()
  {
    return _nodeId;
  }

  public void setNodeId(Id nodeId)
  {
    _nodeId = nodeId;
  }

  /**
   * @return the parent node's id, null for the root node
   */
  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  /**
   * @return the node's external identifier (batch uid)
   */
  public String getIdentifier()
  {
    return _identifier;
  }

  public void setIdentifier(String identifier)
  {
    _identifier = identifier;
  }

  /**
   * @return true for the root node, which has no parent
   */
  public boolean isRoot()
  {
    // Root is decided by the parent id alone, through Id.isValid; the node id plays no part.
    return !Id.isValid(_parentId);
  }

  @Override
  public String toString()
  {
    // Unset fields print as null; nothing here is checked.
    return _name + " (" + _nodeId + ")";
  }
}
