package blackboard.platform.institutionalhierarchy;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.institutionalhierarchy.service.Node;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * The value of one affiliate held by one node of the institutional hierarchy (a row of
 * mi_node_affiliate). A node-locked value cannot be changed by the node's descendants unless a
 * descendant holds a node lock override: then {@link #getNodeLockOverrideId()} is the id of the
 * overriding value, on that value itself and on the values below it.
 */
@Table("mi_node_affiliate")
public class NodeAffiliateContext extends AbstractIdentifiable
{
  /**
   * Identifies rows of this class to the persistence layer.
   */
  public static final DataType DATA_TYPE = new DataType(NodeAffiliateContext.class);

  /**
   * The node that holds this value, which is not always the node it applies at.
   */
  @Column("node_pk1")
  @RefersTo(Node.class)
  private Id _nodeId;

  @Column("affiliate_group_id")
  private String _affiliateGroupId;

  @Column("affiliate_id")
  private String _affiliateId;

  @Column("associated_object_type")
  private AssociatedObjectType _associatedObjectType;

  /**
   * Holds the text that the module's getAffiliateValue produced; createAffiliate reads it back.
   */
  @Column("affiliate_value")
  private String _affiliateValue;

  /**
   * The only lock state stored; LockProfile wraps this flag and nothing else.
   */
  @Column("node_locked_ind")
  private boolean _nodeLocked;

  /**
   * Points at another row of this same table.
   */
  @Column("context_override_pk1")
  @RefersTo(NodeAffiliateContext.class)
  private Id _contextOverrideId;

  /**
   * Also a row of this table; on the override itself it names that same row.
   */
  @Column("node_lock_override_pk1")
  @RefersTo(NodeAffiliateContext.class)
  private Id _nodeLockOverrideId;

  public Id getNodeId()
  {
    return _nodeId;
  }

  public void setNodeId(Id nodeId)
  {
    _nodeId = nodeId;
  }

  public String getAffiliateGroupId()
  {
    return _affiliateGroupId;
  }

  public void setAffiliateGroupId(String affiliateGroupId)
  {
    _affiliateGroupId = affiliateGroupId;
  }

  /**
   * Backed by the affiliate_id column, although the accessor names differ from the field.
   */
  public String getAffiliateIdentifier()
  {
    return _affiliateId;
  }

  public void setAffiliateIdentifier(String affiliateIdentifier)
  {
    _affiliateId = affiliateIdentifier;
  }

  public AssociatedObjectType getAssociatedObjectType()
  {
    return _associatedObjectType;
  }

  public void setAssociatedObjectType(AssociatedObjectType associatedObjectType)
  {
    _associatedObjectType = associatedObjectType;
  }

  public String getAffiliateValue()
  {
    return _affiliateValue;
  }

  public void setAffiliateValue(String affiliateValue)
  {
    _affiliateValue = affiliateValue;
  }

  /**
   * Builds a new profile from the stored flag on every call.
   */
  public LockProfile getLockProfile()
  {
    return new LockProfile(_nodeLocked);
  }

  /**
   * lockProfile must not be null; a null profile throws NullPointerException.
   */
  public void setLockProfile(LockProfile lockProfile)
  {
    _nodeLocked = lockProfile.nodeLocked;
  }

  public boolean isNodeLocked()
  {
    return _nodeLocked;
  }

  /**
   * @return id of the value this one stands in for when it was copied from an ancestor, or null
   */
  public Id getContextOverrideId()
  {
    return _contextOverrideId;
  }

  public void setContextOverrideId(Id contextOverrideId)
  {
    _contextOverrideId = contextOverrideId;
  }

  /**
   * @return id of the node lock override this value is or lies under, or null
   */
  public Id getNodeLockOverrideId()
  {
    return _nodeLockOverrideId;
  }

  public void setNodeLockOverrideId(Id nodeLockOverrideId)
  {
    _nodeLockOverrideId = nodeLockOverrideId;
  }

  /**
   * How a node's value restricts its descendants.
   */
  public static class LockProfile
  {
    /** True when descendants cannot change the value without a node lock override. */
    public final boolean nodeLocked;

    /**
     * Immutable: the flag is final, so a profile can be shared freely.
     */
    public LockProfile(boolean nodeLocked)
    {
      this.nodeLocked = nodeLocked;
    }
  }
}
