package blackboard.data.category;

import blackboard.data.BbObject;
import blackboard.data.role.PortalRole;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * Restricts an administrative category to one portal role: a restricted category is shown only
 * to users holding one of its associated roles.
 */
public class CategoryRoleAssociation extends BbObject
{
  private static final long serialVersionUID = -6203571104852276941L;

  /** Type tag of the association; getDataType always returns it. */
  public static final DataType DATA_TYPE = new DataType(CategoryRoleAssociation.class);

  /**
   * Creates an association with no category and no role.
   */
  public CategoryRoleAssociation()
  {
    // All three keys start unset, so a new association names no category and no role until the
    // setters run.
    _bbAttributes.setId("categoryId", Id.UNSET_ID);
    _bbAttributes.setObject("portalRole", null);
    _bbAttributes.setId("portalRoleId", Id.UNSET_ID);
  }

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  /**
   * Returns the id of the category that is restricted.
   */
  public Id getCategoryId()
  {
    return _bbAttributes.getSafeId("categoryId");
  }

  public void setCategoryId(Id categoryId)
  {
    _bbAttributes.setId("categoryId", categoryId);
  }

  /**
   * Returns the role the category is restricted to; loaders fill it from the role's own table.
   */
  public PortalRole getPortalRole()
  {
    return (PortalRole) _bbAttributes.getObject("portalRole");
  }

  public void setPortalRole(PortalRole portalRole)
  {
    // The id is kept beside the role: it is the column that is saved.
    _bbAttributes.setObject("portalRole", portalRole);
    // A null role resets the id to UNSET_ID, so no earlier role's id is left behind.
    _bbAttributes.setId("portalRoleId", portalRole == null ? Id.UNSET_ID : portalRole.getId());
  }

  /**
   * Returns the id of the role the category is restricted to.
   */
  public Id getPortalRoleId()
  {
    // There is no setter for the id alone, so it changes only through setPortalRole and always
    // matches the role given last.
    return _bbAttributes.getSafeId("portalRoleId");
  }
}
