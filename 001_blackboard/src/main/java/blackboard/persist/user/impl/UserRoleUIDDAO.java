package blackboard.persist.user.impl;

import blackboard.data.user.UserRoleUID;
import blackboard.persist.Id;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.persist.impl.DeleteQuery;
import blackboard.platform.query.Criteria;

/**
 * Reads and writes the batch UIDs of users' secondary institution roles.
 */
public class UserRoleUIDDAO extends SimpleDAO<UserRoleUID>
{
  public UserRoleUIDDAO()
  {
    super(UserRoleUID.class);
  }

  /**
   * Deletes the batch UID rows of the user role.
   *
   * @param userRolesId id of the user role
   */
  public void deleteByUserRolesId(Id userRolesId)
  {
    DeleteQuery query = new DeleteQuery(getDAOSupport().getMap());
    Criteria criteria = query.getCriteria();
    // userRolesId is the mapped attribute name, not the column. Every matching row is deleted;
    // when none match, nothing is.
    criteria.add(criteria.createBuilder().equal("userRolesId", userRolesId));
    getDAOSupport().delete(query);
  }
}
