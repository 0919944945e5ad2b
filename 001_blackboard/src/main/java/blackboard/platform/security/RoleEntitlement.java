package blackboard.platform.security;

import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.security.impl.EntitlementDelegate;

/**
 * An entitlement tied to a role identifier and a persisted id.
 */
public class RoleEntitlement implements IEntitlement 
{

  public static final DataType DATA_TYPE = new DataType(RoleEntitlement.class);
  
  private String _roleIdentifier;
  /**
   * The delegate stays null until a uid is set, so the default methods and getEntitlementUid fail
   * on an instance built with the no-arg constructor.
   */
  private EntitlementDelegate _delegate = null;
  private Id _id;

  public RoleEntitlement()
  {
  }

  public RoleEntitlement(String uid)
  {
    this();
    setEntitlementUid(uid);
  }

  @Override
  public EntitlementDelegate getDelegate() 
  {
    return _delegate;
  }

  /**
   * @param uid the entitlement uid to set
   */
  public final void setEntitlementUid(String uid)
  {
    // Every call replaces the delegate; this delegate is never registered with SecurityUtil.
    _delegate = new EntitlementDelegate(uid);
  }

  /**
   * The Entitlement's uid
   * @return entitlement uid string
   */
  @Override
  public String getEntitlementUid() 
  {
    return _delegate.getEntitlementUid();
  }

  /**
   * @return the id
   */
  public Id getId()
  {
    return _id;
  }

  /**
   * @param id the id to set
   */
  public void setId(Id id)
  {
    this._id = id;
  }

  /**
   * @return the role identifier
   */
  public String getRoleIdentifier()
  {
    return _roleIdentifier;
  }

  /**
   * @param roleIdentifier the role identifier to set
   */
  public void setRoleIdentifier(String roleIdentifier)
  {
    this._roleIdentifier = roleIdentifier;
  }

  /**
   * Returns the dataType of this object.
   *
   * @return The dataType value
   */
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
