/*
 * Loads UserRole rows from user_roles. Each method builds a SimpleSelectQuery over
 * UserRoleDbMap.MAP, adds equality conditions by mapping name, and hands the query to the
 * NewBaseDbLoader base, which returns one object or a list.
 */
package blackboard.persist.user.impl;

import blackboard.data.user.UserRole;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.user.UserRoleDbLoader;

import java.util.List;

/**
 * Loads secondary institution roles from user_roles through {@link UserRoleDbMap}.
 */
public class UserRoleDbLoaderImpl extends NewBaseDbLoader<UserRole> implements UserRoleDbLoader
{
  @Override
  public UserRole loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRoleDbMap.MAP);
    // Where names must match UserRoleDbMap's mapping names exactly, including case: "id", "UserId"
    // and "RowStatus".
    query.addWhere("id", id);
    return super.loadObject(query, null);
  }

  @Override
  public List<UserRole> loadByUserId(Id userId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserRoleDbMap.MAP);
    query.addWhere("UserId", userId);
    // Only rows with RowStatus 0 are listed, whereas loadById adds no status condition and can
    // return a row with any status.
    query.addWhere("RowStatus", Integer.valueOf(0));
    return super.loadList(query, null);
  }
}
