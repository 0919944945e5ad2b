package blackboard.platform.institutionalhierarchy;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.security.Domain;

/**
 * A node of the institutional hierarchy as stored (a row of mi_node). The root node has no
 * parent. Each node owns an administrative domain, through which courses, organizations and users
 * are associated with it.
 */
@Table("mi_node")
public class NodeInternal extends AbstractIdentifiable
{
  /** Node ids have the data type of {@link Node}. */
  public static final DataType DATA_TYPE = Node.DATA_TYPE;

  /**
   * Null for the root node.
   */
  @Column("parent_pk1")
  @RefersTo(Node.class)
  private Id _parentId;

  /**
   * Courses, organizations and users are associated with the node through this domain.
   */
  @Column("domain_pk1")
  @RefersTo(Domain.class)
  private Id _domainId;

  @Column(value = "name", multiByte = true)
  private String _name;

  @Column(value = "description", multiByte = true)
  private String _description;

  @Column("batch_uid")
  private String _batchUid;

  public Id getParentId()
  {
    return _parentId;
  }

  public void setParentId(Id parentId)
  {
    _parentId = parentId;
  }

  public Id getDomainId()
  {
    return _domainId;
  }

  public void setDomainId(Id domainId)
  {
    _domainId = domainId;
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

  public String getBatchUid()
  {
    return _batchUid;
  }

  public void setBatchUid(String batchUid)
  {
    _batchUid = batchUid;
  }

  /**
   * @param nodeInternal a loaded NodeInternal (the object is typed loosely because row transformers
   *          hand over plain objects)
   * @return the public view of the node
   * @throws IllegalArgumentException when the object is not a NodeInternal
   */
  public static Node parseNodeBean(Object nodeInternal)
  {
    // instanceof is false for null, so null also raises IllegalArgumentException rather than
    // NullPointerException.
    if (!(nodeInternal instanceof NodeInternal))
    {
      throw new IllegalArgumentException("Not a node: " + nodeInternal);
    }
    NodeInternal n = (NodeInternal) nodeInternal;
    // The domain id is not carried over, because Node has no field for it.
    Node node = new Node();
    node.setNodeId(n.getId());
    node.setParentId(n.getParentId());
    node.setName(n.getName());
    node.setDescription(n.getDescription());
    // Node exposes the batch uid under the name identifier.
    node.setIdentifier(n.getBatchUid());
    return node;
  }
}
