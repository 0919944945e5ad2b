package blackboard.platform.security;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One system role that a user holds within a domain (table domain_admin). The roles a user holds
 * in the default domain are his secondary system roles.
 */
public class DomainAdmin extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType(DomainAdmin.class);

  /**
   * Ids start unset and both role fields null, so a new row is tied to no domain, user or role
   * yet.
   */
  public DomainAdmin()
  {
    _bbAttributes.setId("domainId", Id.UNSET_ID);
    _bbAttributes.setId("userId", Id.UNSET_ID);
    _bbAttributes.setString("roleId", null);
    _bbAttributes.setBbObject("systemRole", null);
  }

  public Id getDomainId()
  {
    return _bbAttributes.getSafeId("domainId");
  }

  public void setDomainId(Id domainId)
  {
    _bbAttributes.setId("domainId", domainId);
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId("userId");
  }

  public void setUserId(Id userId)
  {
    _bbAttributes.setId("userId", userId);
  }

  /**
   * @return the identifier of the system role (as in users.system_role)
   */
  public String getRoleId()
  {
    return _bbAttributes.getSafeString("roleId");
  }

  public void setRoleId(String roleId)
  {
    // The role identifier and the loaded role are stored separately; setting one does not update
    // the other.
    _bbAttributes.setString("roleId", roleId);
  }

  /**
   * @return the system role, when it was loaded with the row; otherwise null
   */
  public SystemRole getSystemRole()
  {
    // The cast holds because only setSystemRole and the constructor store a value under this key.
    return (SystemRole) _bbAttributes.getBbObject("systemRole");
  }

  public void setSystemRole(SystemRole role)
  {
    _bbAttributes.setBbObject("systemRole", role);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }
}
