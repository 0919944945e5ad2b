/*
 * Maps a row of user_roles_uid through field annotations: the batch uid column and a
 * user_roles_pk1 reference to a UserRole; its getters and setters store values with no checks.
 */
package blackboard.data.user;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The batch UID that data integration gave a secondary institution role of a user, kept in its
 * own table.
 */
@Table("user_roles_uid")
public class UserRoleUID extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(UserRoleUID.class);

  @Column("batch_uid")
  private String _batchUID;

  /**
   * Links this row to its UserRole by that role's Id; null until set.
   */
  @Column("user_roles_pk1")
  @RefersTo(UserRole.class)
  private Id _userRolesId;

  @Override
  public DataType getDataType()
  {
    return DATA_TYPE;
  }

  public String getBatchUID()
  {
    return _batchUID;
  }

  public void setBatchUID(String batchUID)
  {
    _batchUID = batchUID;
  }

  public Id getUserRolesId()
  {
    return _userRolesId;
  }

  public void setUserRolesId(Id userRolesId)
  {
    _userRolesId = userRolesId;
  }
}
